/*
 * Interface for looking up localized text by key, with optional arguments. The static accessor
 * returns the implementation registered in the plugin container.
 */
package com.brineren.confluence.i18n;

import com.brineren.confluence.util.PluginContainerManager;

public interface ComalaI18nBean {
    String getText(String i18nKey);
    String getText(String i18nKey, Object[] list);

    static ComalaI18nBean getComalaI18nBean() {
        return PluginContainerManager.getComponent(ComalaI18nBean.class);
    }
}
