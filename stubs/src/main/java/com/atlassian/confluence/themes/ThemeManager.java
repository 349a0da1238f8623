// Stand-in for the host service themeManager (com.atlassian.confluence.themes.ThemeManager): the theme chosen for a
// space; a space without one shows the site's theme.
package com.atlassian.confluence.themes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"themeManager"})
public class ThemeManager {
    private final Map<String, Theme> spaceThemes = new ConcurrentHashMap<>();

    private static final Theme SITE_THEME = new Theme("standin.host", "site-theme");

    public Theme getSpaceTheme(String spaceKey) { return spaceThemes.getOrDefault(spaceKey, SITE_THEME); }

}
