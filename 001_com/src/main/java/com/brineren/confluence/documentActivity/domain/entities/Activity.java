package com.brineren.confluence.documentActivity.domain.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One thing that happened to a document: its target, the moment (epoch millis) and the action.
 * Activities sort by moment.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Activity implements Comparable<Activity> {
    private Target target;
    private long moment;
    private Action action;

    /**
     * The id of the state the activity belongs to, from its STATE_ID detail; null without one.
     */
    @JsonIgnore
    @XmlTransient
    public Integer getState() {
        if (action == null || action.getActionDetails() == null) {
            return null;
        }
        String stateId = action.getActionDetails().getDetailValue(ActionDetailType.STATE_ID);
        return stateId != null ? Integer.valueOf(stateId) : null;
    }

    @Override
    public int compareTo(Activity other) {
        return Long.compare(moment, other.moment);
    }
}
