// Stand-in for the host type com.atlassian.confluence.themes.Theme: a look of a space, given by a theme module.
package com.atlassian.confluence.themes;

public class Theme {
    private final String pluginKey;
    private final String moduleKey;

    public Theme(String pluginKey, String moduleKey) {
        this.pluginKey = pluginKey;
        this.moduleKey = moduleKey;
    }

    public String getPluginKey() { return pluginKey; }

    public String getModuleKey() { return moduleKey; }
}
