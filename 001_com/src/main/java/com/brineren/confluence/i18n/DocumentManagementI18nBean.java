/*
 * Spring component that implements ComalaI18nBean. It passes each lookup to the Confluence I18N
 * bean that its injected factory supplies.
 */
package com.brineren.confluence.i18n;

import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class DocumentManagementI18nBean implements ComalaI18nBean {

    private final I18NBeanFactory i18NBeanFactory;

    public DocumentManagementI18nBean(@ComponentImport I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    @Override
    public String getText(String i18nKey) {
        // The factory is asked for a bean on every call instead of holding one in a field. The
        // same applies to the overload below.
        return i18NBeanFactory.getI18NBean().getText(i18nKey);
    }

    @Override
    public String getText(String i18nKey, Object[] list) {
        return i18NBeanFactory.getI18NBean().getText(i18nKey, list);
    }
}
