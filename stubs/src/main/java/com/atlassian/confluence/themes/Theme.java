// Stand-in for the host type com.atlassian.confluence.themes.Theme: a look of a space, given by a theme module.
package com.atlassian.confluence.themes;

public class Theme {
    private final String pluginKey;
    private final String moduleKey;
    private final boolean spaceSideBar;

    public Theme(String pluginKey, String moduleKey, boolean spaceSideBar) {
        this.pluginKey = pluginKey;
        this.moduleKey = moduleKey;
        this.spaceSideBar = spaceSideBar;
    }

    public String getPluginKey() { return pluginKey; }

    public String getModuleKey() { return moduleKey; }

    /** Whether the space shows the space sidebar (with its space tools), as Confluence's default theme does. */
    public boolean hasSpaceSideBar() { return spaceSideBar; }
}
