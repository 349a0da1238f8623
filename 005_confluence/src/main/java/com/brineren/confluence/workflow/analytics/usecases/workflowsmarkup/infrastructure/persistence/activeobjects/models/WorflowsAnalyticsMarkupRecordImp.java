/*
 * Implements the record shape as a plain in-memory object, built from a timestamp and a markup
 * string and bound to XML through its fields.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.persistence.activeobjects.models;

import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.persistence.activeobjects.entity.BaseWorkflowsAnalitycsMarkupStorageRecord;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * With FIELD access, JAXB reads and writes the private fields directly instead of using the
 * getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WorflowsAnalyticsMarkupRecordImp implements BaseWorkflowsAnalitycsMarkupStorageRecord {

    /**
     * Nothing in this class assigns the id, so getId returns null, and XmlTransient keeps it out
     * of the XML.
     */
    @XmlTransient
    private Long id;

    /**
     * Because this is a primitive long, the timestamp is never null; getCreatedTimestamp boxes it
     * to Long.
     */
    private long createdTimeStamp;

    private String markupAnalytics;

    public WorflowsAnalyticsMarkupRecordImp(final long createdTimeStamp, final String markupAnalytics) {
        this.createdTimeStamp = createdTimeStamp;
        this.markupAnalytics = markupAnalytics;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public Long getCreatedTimestamp() {
        return this.createdTimeStamp;
    }

    @Override
    public void setCreatedTimestamp(final long createdTimestamp) {
        this.createdTimeStamp = createdTimestamp;
    }

    @Override
    public String getMarkupAnalytics() {
        return this.markupAnalytics;
    }

    @Override
    public void setMarkupAnalytics(String markupAnalytics) {
        this.markupAnalytics = markupAnalytics;
    }
}
