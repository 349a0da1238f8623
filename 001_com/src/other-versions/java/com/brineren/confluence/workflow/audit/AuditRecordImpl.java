/*
 * A mutable holder for the plugin's audit record. Its two constructors fill either a single value
 * or an old/new map pair, and leave the other field null, which the converter and addRecord depend
 * on.
 */
package com.brineren.confluence.workflow.audit;

import com.brineren.workflow.audit.AuditRecord;

import java.util.Date;
import java.util.Map;

public class AuditRecordImpl implements AuditRecord {
    protected Date date;
    protected String spaceKey ;
    protected String userId;
    protected String eventType;
    protected String value;
    protected Map<String, String> oldValues;
    protected Map<String, String> newValues;

    /**
     * Every field starts null and is filled through the setters; the old and new maps have no
     * setters.
     */
    public AuditRecordImpl() {}

    /**
     * The maps stay null, so the converter produces no changed values and addRecord's blank-value
     * filter never applies.
     */
    public AuditRecordImpl(Date date, String spaceKey, String userId, String eventType, String value) {
        this.date = date;
        this.spaceKey = spaceKey;
        this.userId = userId;
        this.eventType = eventType;
        this.value = value;
    }
    
    /**
     * The value stays null, so the converter adds no value-based associated object.
     */
    public AuditRecordImpl(Date date, String spaceKey, String userId, String eventType, 
            Map<String, String> oldValues, Map<String, String> newValues) {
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

    /**
     * The old and new maps are left out of this text.
     */
    @Override
    public String toString() {
        return "AuditRecordImpl [date=" + date + ", spaceKey=" + spaceKey
                + ", userId=" + userId + ", eventType=" + eventType
                + ", value=" + value + "]";
    }

}
