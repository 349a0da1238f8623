// Stand-in for the host type com.atlassian.confluence.util.GeneralUtil: the host's version and small text helpers.
package com.atlassian.confluence.util;

import standin.Settings;

public class GeneralUtil {
    public static String getVersionNumber() { return Settings.current().get("standin.version"); }

    public static String getBuildNumber() { return Settings.current().get("standin.buildNumber"); }

    public static String htmlEncode(String s) { return HtmlUtil.htmlEncode(s); }

    /** The site's global settings, from the settings manager. */
    public static com.atlassian.confluence.setup.settings.Settings getGlobalSettings() {
        com.atlassian.confluence.setup.settings.SettingsManager settingsManager =
                com.atlassian.sal.api.component.ComponentLocator.getComponent(com.atlassian.confluence.setup.settings.SettingsManager.class);
        return settingsManager != null ? settingsManager.getGlobalSettings() : new com.atlassian.confluence.setup.settings.Settings();
    }

    public static String urlEncode(String s) { return HtmlUtil.urlEncode(s); }

    public static String urlDecode(String s) { return HtmlUtil.urlDecode(s); }

    public static boolean isSafeTitleForFilesystem(String title) { return title != null && !title.matches(".*[\\\\/:*?\"<>|].*") && !title.startsWith("."); }

    /** An action support with the host's services set, for i18n and helpers outside an action. */
    public static com.atlassian.confluence.core.ConfluenceActionSupport newWiredConfluenceActionSupport() {
        com.atlassian.confluence.core.ConfluenceActionSupport action = new com.atlassian.confluence.core.ConfluenceActionSupport();
        com.atlassian.spring.container.ContainerManager.autowireComponent(action);
        return action;
    }
}
