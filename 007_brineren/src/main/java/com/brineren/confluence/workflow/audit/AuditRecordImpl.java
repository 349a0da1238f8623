/*
 * Mutable holder implementing AuditRecord, the input that AuditLogRecordConverter reads. Its three
 * constructors fill different subsets of fields: a single value without or with a content title,
 * or old/new value maps without a value. Any field not passed stays null. Setters exist for every
 * field except the two maps, so the maps can only be supplied through the last constructor.
 */
package com.brineren.confluence.workflow.audit;

import com.brineren.workflow.audit.AuditRecord;

import java.util.Date;
import java.util.Map;

public class AuditRecordImpl implements AuditRecord {

    protected Date date;

    protected String spaceKey;

    /**
     * The converter labels the affected object as a page only when this title is non-blank,
     * otherwise as a space.
     */
    protected String contentTitle;
    protected String userId;
    protected String eventType;
    /**
     * The converter shows this value as an associated object, cut to at most 255 characters, for
     * most event types.
     */
    protected String value;

    /**
     * Either map may be null. The converter treats a null old map as empty and reports no changes
     * when the new map is null.
     */
    protected Map<String, String> oldValues;
    protected Map<String, String> newValues;

    /**
     * Leaves every field null; the setters fill them afterwards, but they cannot set the two maps.
     */
    public AuditRecordImpl() {
    }

    public AuditRecordImpl(Date date, String spaceKey, String userId, String eventType, String value) {
        super();
        this.date = date;
        this.spaceKey = spaceKey;
        this.userId = userId;
        this.eventType = eventType;
        this.value = value;
    }

    public AuditRecordImpl(Date date, String spaceKey, String contentTitle, String userId, String eventType, String value) {
        super();
        this.date = date;
        this.spaceKey = spaceKey;
        this.contentTitle= contentTitle;
        this.userId = userId;
        this.eventType = eventType;
        this.value = value;
    }

    /**
     * The value and content title stay null here, so records built this way report changed values
     * rather than a single value.
     */
    public AuditRecordImpl(Date date, String spaceKey, String userId, String eventType, Map<String, String> oldValues, Map<String, String> newValues) {
        super();
        this.date = date;
        this.spaceKey = spaceKey;
        this.userId = userId;
        this.eventType = eventType;
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    /*
     * (non-Javadoc)
     * @see com.brineren.workflow.audit.AuditRecord#getDate()
     */
    public Date getDate() {
        return date;
    }

    /*
     * (non-Javadoc)
     * @see com.brineren.workflow.audit.AuditRecord#getSpaceKey()
     */
    public String getSpaceKey() {
        return spaceKey;
    }
    
    /**
     * @return the contentTitle
     */
    public String getContentTitle() {
        return contentTitle;
    }
    
    /*
     * (non-Javadoc)
     * @see com.brineren.workflow.audit.AuditRecord#getUserId()
     */
    public String getUserId() {
        return userId;
    }

    /*
     * (non-Javadoc)
     * @see com.brineren.workflow.audit.AuditRecord#getEventType()
     */
    public String getEventType() {
        return eventType;
    }

    /*
     * (non-Javadoc)
     * @see com.brineren.workflow.audit.AuditRecord#getValue()
     */
    public String getValue() {
        return value;
    }

    /**
     *
     * @return old values of the workflow object that has been changed
     * */
    @Override
    public Map<String, String> getOldValues() {
        return oldValues;
    }

    /**
     *
     * @return new values of the workflow object that has been changed
     * */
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
    

    @Override
    public String toString() {
        // The text omits the old and new value maps.
        return "AuditRecordImpl [date=" + getDate() + ", spaceKey=" + getSpaceKey() + ", contentTitle=" + getContentTitle() + ", userId=" + getUserId()
                + ", eventType=" + getEventType() + ", value=" + getValue() + "]";
    }
}
