/*
 * Defines the text-lookup contract plus a static way to reach its implementation.
 */
package com.brineren.confluence.i18n;

import com.brineren.confluence.adhoclists.utils.PluginContainerManager;

public interface ComalaI18nBean {
    String getText(String i18nKey);
    String getText(String i18nKey, Object[] list);

    static ComalaI18nBean getComalaI18nBean() {
        // Looks the bean up by the name comalaBoardsI18nBean.
        return PluginContainerManager.getComponent("comalaBoardsI18nBean", ComalaI18nBean.class);
    }
}
