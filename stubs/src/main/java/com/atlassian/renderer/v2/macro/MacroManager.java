// Stand-in for the host type com.atlassian.renderer.v2.macro.MacroManager: the wiki macros the plug-ins registered
// with the host's renderer, by name.
package com.atlassian.renderer.v2.macro;

import standin.HostService;
import standin.MarkupRenderer;

@HostService({"macroManager"})
public class MacroManager {
    private final MarkupRenderer renderer;

    public MacroManager(MarkupRenderer renderer) { this.renderer = renderer; }

    /** The macro of that name, or null when no enabled plug-in registers one. */
    public Macro getEnabledMacro(String name) { return renderer.getWikiMacro(name); }
}
