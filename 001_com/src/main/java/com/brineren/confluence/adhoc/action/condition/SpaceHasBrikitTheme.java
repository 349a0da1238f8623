/*
 * Shows a web item only in spaces whose theme is the one identified by BRIKIT_KEY.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;

public class SpaceHasBrikitTheme extends BaseConfluenceCondition {

    /**
     * Full theme module key in pluginKey:moduleKey form, compared against the space theme's plugin
     * and module keys joined the same way.
     */
    private static final String BRIKIT_KEY = "com.brikit.themepress:theme-base";
    private final ThemeManager themeManager;

    public SpaceHasBrikitTheme(final ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    @Override
    protected boolean shouldDisplay(final WebInterfaceContext context) {
        // Returns false when the context carries no space. Expects the space's theme to be set;
        // a null theme throws NullPointerException.
        final Space space = context.getSpace();
        if (space == null) {
            return false;
        }
        final Theme spaceTheme = themeManager.getSpaceTheme(space.getKey());

        // A theme with plugin key com.brikit.themepress and module key theme-base joins to exactly
        // this constant and matches; any other module of that plugin does not.
        return BRIKIT_KEY.equals(spaceTheme.getPluginKey() + ":" + spaceTheme.getModuleKey());
    }
}
