/*
 * In-memory implementation of BaseReadAckRecord: one user's acknowledgement record for a page
 * version and page state, with its status, timestamps and assignment type. The full constructor
 * fills what is known when a record is created. The acknowledged and closed timestamps start null
 * and are set later through their setters. JAXB binds the fields directly.
 */
package com.brineren.confluence.readack.model;

import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReadAckRecordImpl implements BaseReadAckRecord {

    /**
     * id is excluded from XML and has no setter, so getId returns null for any object made by
     * either constructor here.
     */
    @XmlTransient
    private Long id;
    private String userKey;
    private Long pageId;
    private Integer pageVersion;
    private Integer pageStateId;
    /**
     * status has no adapter in this class, so JAXB writes it using the enum's XmlEnumValue names.
     * These are the same lowercase words the adapter produces.
     */
    private ReadAckStatusType.UserStatusType status;
    private Long dueDateTimestamp;
    private Long creationTimestamp;
    private Long acknowledgedTimestamp;
    private Long closedTimestamp;
    /**
     * Assignment type is kept in its string form, matching the String getter and setter this class
     * provides.
     */
    private String assignmentType;


    /**
     * Leaves every field null.
     */
    public ReadAckRecordImpl() {
    }

    public ReadAckRecordImpl(String userKey, Long pageId, Integer pageVersion, Integer pageStateId, ReadAckStatusType.UserStatusType status, Long dueDateTimestamp, Long creationTimestamp, BaseReadAckRecord.ReadAckAssignmentType assignmentType) {
        this.userKey = userKey;
        this.pageId = pageId;
        this.pageVersion = pageVersion;
        this.pageStateId = pageStateId;
        this.status = status;
        this.dueDateTimestamp = dueDateTimestamp;
        this.creationTimestamp = creationTimestamp;
        // assignmentType must not be null, because calling toString on null throws
        // NullPointerException. The other arguments may be null.
        this.assignmentType = assignmentType.toString();
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getUserKey() {
        return userKey;
    }

    @Override
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    @Override
    public Long getPageId() {
        return pageId;
    }

    @Override
    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    @Override
    public Integer getPageVersion() {
        return pageVersion;
    }

    @Override
    public void setPageVersion(Integer pageVersion) {
        this.pageVersion = pageVersion;
    }

    @Override
    public Integer getPageStateId() { return pageStateId; }

    @Override
    public void setPageStateId(final Integer pageStateId) {
        this.pageStateId = pageStateId;
    }

    @Override
    public ReadAckStatusType.UserStatusType getStatus() {
        return status;
    }

    @Override
    public void setStatus(ReadAckStatusType.UserStatusType status) {
        this.status = status;
    }

    @Override
    public Long getDueDateTimestamp() {
        return dueDateTimestamp;
    }

    @Override
    public void setDueDateTimestamp(Long dueDate) {
        this.dueDateTimestamp = dueDate;
    }

    @Override
    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    @Override
    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    @Override
    public Long getAcknowledgedTimestamp() {
        return acknowledgedTimestamp;
    }

    @Override
    public void setAcknowledgedTimestamp(Long acknowledgedDate) {
        this.acknowledgedTimestamp = acknowledgedDate;
    }

    @Override
    public Long getClosedTimestamp() {
        return closedTimestamp;
    }

    @Override
    public void setClosedTimestamp(Long closedTimestamp) {
        this.closedTimestamp = closedTimestamp;
    }

    @Override
    public String getAssignmentType() {
        return assignmentType;
    }

    @Override
    public void setAssignmentType(String assignmentType) {
        this.assignmentType = assignmentType;
    }
}
