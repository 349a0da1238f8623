/*
 * Declares text lookup by i18n key, with or without arguments for the message.
 */
package com.brineren.confluence.publishing.i18n;

import com.brineren.confluence.publishing.utils.PluginContainerManager;

public interface ComalaI18nBean {

    String getText(String i18nKey);

    String getText(String i18nKey, Object[] list);

    /**
     * Fetches the implementation from the plugin container by the bean name
     * comalaPublishingI18nBean and this interface type.
     */
    static ComalaI18nBean getComalaI18nBean() {
        return PluginContainerManager.getComponent("comalaPublishingI18nBean", ComalaI18nBean.class);
    }
}
