/*
 * Mutable holder for one workflow audit entry: who made it, when, a short summary, and optional
 * description, category, a main affected object, related objects and a list of changed values. The
 * constructor fills only the creation date, author and summary, so the other fields stay null
 * until their setters run and readers must allow for that. Getters hand back the stored references
 * as they are, so a set or list given to a setter is shared with the caller rather than copied
 * here.
 */
package com.brineren.confluence.workflow.audit.model;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public final class WorkflowAuditRecord {

    private ConfluenceUser author;
    private DateTime creationDate;
    private String summary;
    private String description;
    private String category;
    private WorkflowAffectedObject affectedObject;
    private Set<WorkflowAffectedObject> associatedObjects;
    private List<WorkflowChangedValue> changedValues;

    /**
     * Argument order is date, author, summary, unlike the field order, so callers must pass the
     * date first.
     */
    public WorkflowAuditRecord(DateTime creationDate, ConfluenceUser author, String summary) {
        this.creationDate = creationDate;
        this.author = author;
        this.summary = summary;
    }

    public ConfluenceUser getAuthor() {
        return author;
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public WorkflowAffectedObject getAffectedObject() {
        return affectedObject;
    }

    public List<WorkflowChangedValue> getChangedValues() {
        return changedValues;
    }

    public Set<WorkflowAffectedObject> getAssociatedObjects() {
        return associatedObjects;
    }

    public void setAuthor(ConfluenceUser author) {
        this.author = author;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAffectedObject(WorkflowAffectedObject affectedObject) {
        this.affectedObject = affectedObject;
    }

    public void setChangedValues(List<WorkflowChangedValue> changedValues) {
        this.changedValues = changedValues;
    }

    public void setAssociatedObjects(Set<WorkflowAffectedObject> associatedObjects) {
        this.associatedObjects = associatedObjects;
    }

}
