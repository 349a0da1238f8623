/*
 * Holds one workflow audit entry: its creation date, user key and event name, plus either a
 * free-text description, old/new value maps, or both. WorkflowAuditMapper reads these getters to
 * build an AuditEvent.
 */
package com.brineren.confluence.workflow.audit.model;

import java.util.Date;
import java.util.Map;

public class AuditRecord {

    private Date created;
    private String userKey;
    private String eventName;
    private String description;
    private Map<String, String> oldValues;
    private Map<String, String> newValues;

    /**
     * Leaves description null, so the mapper adds no description attribute and relies on the maps
     * for changed values.
     */
    public AuditRecord(Date created, String userKey, String eventName, Map<String, String> oldValues, Map<String, String> newValues) {
        this.created = created;
        this.userKey = userKey;
        this.eventName = eventName;
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    /**
     * Leaves both maps null, so getChangedValues yields an empty list for records built this way.
     */
    public AuditRecord(Date created, String userKey, String eventName, String description) {
        this.created = created;
        this.userKey = userKey;
        this.eventName = eventName;
        this.description = description;
    }

    public Date getCreated() {
        return created;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getEventName() {
        return eventName;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getOldValues() {
        return oldValues;
    }

    public Map<String, String> getNewValues() {
        return newValues;
    }

    /**
     * Sets both the description and the maps, so the mapper can emit a description attribute and
     * changed values together.
     */
    public AuditRecord(Date created, String userKey, String eventName, String description, Map<String, String> oldValues, Map<String, String> newValues) {
        this.created = created;
        this.userKey = userKey;
        this.eventName = eventName;
        this.description = description;
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    /**
     * Leaves every field null, and with no setters they stay null.
     */
    public AuditRecord() {
    }
}
