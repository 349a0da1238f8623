// Stand-in for the host type com.atlassian.confluence.macro.xhtml.MacroMigration: changes the definition of a macro
// written in wiki markup as it becomes storage format (module macro-migrator, one per macro name).
package com.atlassian.confluence.macro.xhtml;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

public interface MacroMigration {
    MacroDefinition migrate(MacroDefinition macro, ConversionContext context);
}
