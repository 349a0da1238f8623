// Stand-in for the host type com.atlassian.confluence.xhtml.api.MacroDefinitionHandler: called for each macro of a storage body.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {
    void handle(MacroDefinition macroDefinition);
}
