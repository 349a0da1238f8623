// Stand-in for the host service themeManager (com.atlassian.confluence.themes.ThemeManager): the theme chosen for a
// space (none unless set).
package com.atlassian.confluence.themes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@standin.HostService({"themeManager"})
public class ThemeManager {
    private final Map<String, Theme> spaceThemes = new ConcurrentHashMap<>();

    public Theme getSpaceTheme(String spaceKey) { return spaceThemes.get(spaceKey); }

    public void setSpaceTheme(String spaceKey, Theme theme) {
        if (theme == null) spaceThemes.remove(spaceKey); else spaceThemes.put(spaceKey, theme);
    }
}
