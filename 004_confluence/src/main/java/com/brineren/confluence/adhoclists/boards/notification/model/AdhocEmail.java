package com.brineren.confluence.adhoclists.boards.notification.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What a board notification e-mail is made of: the content it is about, its subject, its Velocity
 * template and the values the template reads.
 */
public class AdhocEmail {
    private long entityId;
    private String subject;
    private String templateLocation;
    private Map<String, Object> contextProperties = new HashMap<>();

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTemplateLocation() {
        return templateLocation;
    }

    public void setTemplateLocation(String templateLocation) {
        this.templateLocation = templateLocation;
    }

    public Map<String, Object> getContextProperties() {
        return contextProperties;
    }

    public void setContextProperties(Map<String, Object> contextProperties) {
        this.contextProperties = contextProperties;
    }
}
