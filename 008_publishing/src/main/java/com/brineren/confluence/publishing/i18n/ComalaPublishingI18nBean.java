/*
 * Implements the plugin's text lookup by handing each call to an I18N bean obtained from
 * Confluence's injected I18NBeanFactory.
 */
package com.brineren.confluence.publishing.i18n;

import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

/**
 * Keeps Comala specific i18n methods
 */
@Component
public class ComalaPublishingI18nBean implements ComalaI18nBean {

    private final I18NBeanFactory i18NBeanFactory;

    public ComalaPublishingI18nBean(@ComponentImport I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public String getText(String i18nKey) {
        // A bean is requested from the factory on every call rather than cached, so the text
        // follows whatever locale the factory resolves at that moment.
        return i18NBeanFactory.getI18NBean().getText(i18nKey);
    }

    public String getText(String i18nKey, Object[] list) {
        // The array supplies values for the message's placeholders, passed through unchanged.
        return i18NBeanFactory.getI18NBean().getText(i18nKey, list);
    }
}
