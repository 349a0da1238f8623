/*
 * Web-interface condition that shows its item only when the plugin with the key checked below is
 * enabled and the context space's theme reports a space sidebar.
 */
package com.brineren.confluence.publishing.action.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginAccessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpaceHasSidebarTheme extends BaseConfluenceCondition {

    private final PluginAccessor pluginAccessor;
    private final ThemeManager themeManager;

    public SpaceHasSidebarTheme(PluginAccessor pluginAccessor, ThemeManager themeManager) {
        this.pluginAccessor = pluginAccessor;
        this.themeManager = themeManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        Space space = webInterfaceContext.getSpace();
        boolean pluginEnabled = pluginAccessor.isPluginEnabled("com.atlassian.confluence.plugins.confluence-space-ia");
        // Without a space in the context the result is false and the theme manager is never asked.
        boolean correctSpaceTheme = space != null && hasSpaceSideBar(space);
        return correctSpaceTheme && pluginEnabled;
    }

    private boolean hasSpaceSideBar(Space space) {
        Theme spaceTheme = themeManager.getSpaceTheme(space.getKey());
        try {
            // The method is looked up by name on the theme's runtime class, so a theme class
            // without a public no-argument hasSpaceSideBar, or one whose call throws, counts as
            // having no sidebar.
            Method hasSpaceSideBarMethod = spaceTheme.getClass().getMethod("hasSpaceSideBar");
            return (Boolean)hasSpaceSideBarMethod.invoke(spaceTheme);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

}
