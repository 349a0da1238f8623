// Stand-in for the host service themeManager (com.atlassian.confluence.themes.ThemeManager): the theme of a space.
// No theme plug-in is installed in the host, so every space shows the site's own theme.
package com.atlassian.confluence.themes;

@standin.HostService({"themeManager"})
public class ThemeManager {
    private static final Theme SITE_THEME = new Theme("standin.host", "site-theme");

    public Theme getSpaceTheme(String spaceKey) { return SITE_THEME; }
}
