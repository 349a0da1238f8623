// Stand-in for the host type com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer: replaces each macro of a storage body by a string.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface MacroDefinitionReplacer {
    String replace(MacroDefinition macroDefinition) throws XhtmlException;
}
