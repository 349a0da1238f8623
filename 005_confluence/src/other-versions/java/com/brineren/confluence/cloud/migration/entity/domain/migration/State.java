/*
 * Mutable holder for one page's workflow state as exported for migration. It groups the state's
 * identity and display data, its approvals with their approvers, and its activity history.
 * StateMapper fills it entirely through the setters, which do no validation, so every reference
 * field except activities starts as null until it is set.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.serializer.StateActivitySerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

public class State {
    private String name;
    private String comment;
    private Actor user;
    /**
     * Kept as text: StateMapper stores the last expiry update here, already formatted with the
     * pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    private String expires;
    /**
     * The version of the content targeted by the activity that defined this state.
     */
    private Integer contentVersion;
    private String contentId;

    private String colour;

    /**
     * Set by parsing the activity's IS_PUBLISHED detail with Boolean.parseBoolean, so null or any
     * text other than true (ignoring case) yields false.
     */
    private boolean isFinal;

    /**
     * The content version of the page's published state, or null when there is none.
     */
    private Integer approvedVersion;
    private List<Approval> approvals;
    /**
     * Names flattened from every approval in approval order; duplicates are kept.
     */
    private List<String> approvers;

    /**
     * Starts as an empty list, so the getter returns null only after setActivities(null).
     * contentUsing applies StateActivitySerializer to each element rather than to the list as a
     * whole.
     */
    @JsonSerialize(contentUsing = StateActivitySerializer.class)
    private List<Activity> activities = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public Actor getUser() {
        return user;
    }

    public String getExpires() {
        return expires;
    }

    public Integer getContentVersion() {
        return contentVersion;
    }

    public String getContentId() {
        return contentId;
    }

    public String getColour() {
        return colour;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public Integer getApprovedVersion() {
        return approvedVersion;
    }

    public List<Approval> getApprovals() {
        return approvals;
    }

    public List<String> getApprovers() {
        return approvers;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setUser(Actor user) {
        this.user = user;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setContentVersion(Integer contentVersion) {
        this.contentVersion = contentVersion;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public void setApprovedVersion(Integer approvedVersion) {
        this.approvedVersion = approvedVersion;
    }

    public void setApprovals(List<Approval> approvals) {
        this.approvals = approvals;
    }

    public void setApprovers(List<String> approvers) {
        this.approvers = approvers;
    }

    /**
     * Stores the given list reference itself, so later changes to the caller's list show up here.
     */
    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }
}
