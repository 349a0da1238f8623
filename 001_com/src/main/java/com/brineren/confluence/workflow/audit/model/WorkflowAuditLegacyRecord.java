/*
 * Mutable implementation of AuditLegacyRecord with protected fields, so subclasses can assign them
 * directly. The constructors cover three shapes: a space-level value entry, the same entry with a
 * content title, and a space-level entry carrying old/new maps. Setters exist for every field
 * except the two maps, so the maps can only be supplied through the map constructor or by a
 * subclass.
 */
package com.brineren.confluence.workflow.audit.model;

import java.util.Date;
import java.util.Map;

public class WorkflowAuditLegacyRecord implements AuditLegacyRecord {

    protected Date date;
    protected String spaceKey;
    protected String contentTitle;
    protected String userId;
    protected String eventType;
    protected String value;
    protected Map<String, String> oldValues;
    protected Map<String, String> newValues;

    public WorkflowAuditLegacyRecord() {
    }

    /**
     * Leaves content title and both maps null.
     */
    public WorkflowAuditLegacyRecord(Date date, String spaceKey, String userId, String eventType, String value) {
        this.date = date;
        this.spaceKey = spaceKey;
        this.userId = userId;
        this.eventType = eventType;
        this.value = value;
    }

    /**
     * Same as the space-level form, with the content title added. The maps stay null.
     */
    public WorkflowAuditLegacyRecord(Date date, String spaceKey, String contentTitle, String userId, String eventType, String value) {
        this.date = date;
        this.spaceKey = spaceKey;
        this.contentTitle = contentTitle;
        this.userId = userId;
        this.eventType = eventType;
        this.value = value;
    }

    /**
     * Leaves content title and value null, recording the change only through the two maps.
     */
    public WorkflowAuditLegacyRecord(Date date, String spaceKey, String userId, String eventType, Map<String, String> oldValues, Map<String, String> newValues) {
        this.date = date;
        this.spaceKey = spaceKey;
        this.userId = userId;
        this.eventType = eventType;
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getSpaceKey() {
        return spaceKey;
    }

    @Override
    public String getContentTitle() {
        return contentTitle;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getEventType() {
        return eventType;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Map<String, String> getOldValues() {
        return oldValues;
    }

    @Override
    public Map<String, String> getNewValues() {
        return newValues;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    /**
     * Prints every scalar field through its getter but leaves out the old and new value maps.
     */
    @Override
    public String toString() {
        return "AuditRecordImpl [date=" + getDate() + ", spaceKey=" + getSpaceKey() + ", contentTitle=" + getContentTitle() + ", userId=" + getUserId()
                + ", eventType=" + getEventType() + ", value=" + getValue() + "]";
    }
}
