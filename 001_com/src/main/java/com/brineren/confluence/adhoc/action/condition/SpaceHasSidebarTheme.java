/*
 * Shows a web item only when the space-IA plugin is enabled and the space's theme reports a space
 * sidebar. The sidebar flag is read reflectively from the theme's runtime class. A missing space
 * or any reflective failure yields false.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginAccessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpaceHasSidebarTheme extends BaseConfluenceCondition {

    protected final PluginAccessor pluginAccessor;
    protected final ThemeManager themeManager;

    public SpaceHasSidebarTheme(PluginAccessor pluginAccessor, ThemeManager themeManager) {
        this.pluginAccessor = pluginAccessor;
        this.themeManager = themeManager;
    }

    @Override
    protected boolean shouldDisplay(final WebInterfaceContext webInterfaceContext) {
        final Space space = webInterfaceContext.getSpace();
        // Evaluated even when the space is null, unlike the theme check, which short-circuits on
        // it.
        boolean pluginEnabled = pluginAccessor.isPluginEnabled("com.atlassian.confluence.plugins.confluence-space-ia");
        boolean correctSpaceTheme = space != null && hasSpaceSideBar(space);
        return correctSpaceTheme && pluginEnabled;
    }

    private boolean hasSpaceSideBar(Space space) {
        final Theme spaceTheme = themeManager.getSpaceTheme(space.getKey());

        try {
            // getMethod finds only a public no-argument method, inherited ones included, so any
            // theme class declaring it qualifies.
            Method hasSpaceSideBarMethod = spaceTheme.getClass().getMethod("hasSpaceSideBar");
            return (boolean) hasSpaceSideBarMethod.invoke(spaceTheme);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Also reached when the theme's own method throws, since invoke wraps that exception
            // in InvocationTargetException.
            return false;
        }
    }
}
