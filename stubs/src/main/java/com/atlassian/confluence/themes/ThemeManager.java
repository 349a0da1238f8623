// Stand-in for the host service themeManager (com.atlassian.confluence.themes.ThemeManager): the theme of a space.
// No theme plug-in is installed in the host, so every space shows the site's own theme: Confluence's default theme,
// with the space sidebar.
package com.atlassian.confluence.themes;

@standin.HostService({"themeManager"})
public class ThemeManager {
    private static final Theme SITE_THEME = new Theme("standin.host", "site-theme", true);

    public Theme getSpaceTheme(String spaceKey) { return SITE_THEME; }
}
