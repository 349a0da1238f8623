// Stand-in for the host type com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater: rewrites each macro of a storage body.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionUpdater {
    MacroDefinition update(MacroDefinition macroDefinition);
}
