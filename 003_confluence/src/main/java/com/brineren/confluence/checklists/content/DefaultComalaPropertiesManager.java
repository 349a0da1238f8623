/*
 * Implements the property contract by passing each call, arguments unchanged, straight to the
 * host's ContentPropertyManager supplied through the constructor. No validation or caching happens
 * here, so null, missing-key and failure handling is whatever that manager does.
 */
package com.brineren.confluence.checklists.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DefaultComalaPropertiesManager implements ComalaPropertiesManager {

    private final ContentPropertyManager contentPropertyManager;

    public DefaultComalaPropertiesManager(@ComponentImport ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    @Override
    public void setProperty(ContentEntityObject content, String key, String data) {
        contentPropertyManager.setStringProperty(content, key, data);
    }

    @Override
    public String getProperty(ContentEntityObject content, String key) {
        return contentPropertyManager.getStringProperty(content, key);
    }

    @Override
    public void removeProperty(ContentEntityObject content, String key) {
        contentPropertyManager.removeProperty(content, key);
    }
}
