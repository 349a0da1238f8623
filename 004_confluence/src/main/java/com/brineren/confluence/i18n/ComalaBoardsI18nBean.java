/*
 * Serves localized message text as a Spring component by passing each key to Confluence's
 * I18NBeanFactory. Neither method caches the I18N bean; both ask the factory for one on every
 * call.
 */
package com.brineren.confluence.i18n;

import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class ComalaBoardsI18nBean implements ComalaI18nBean {

    private final I18NBeanFactory i18NBeanFactory;

    public ComalaBoardsI18nBean(@ComponentImport I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    @Override
    public String getText(String i18nKey) {
        return i18NBeanFactory.getI18NBean().getText(i18nKey);
    }

    @Override
    public String getText(String i18nKey, Object[] list) {
        // Same lookup as above, with the array handed through as the message's arguments.
        return i18NBeanFactory.getI18NBean().getText(i18nKey, list);
    }
}
