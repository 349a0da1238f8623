/*
 * Stores a due date together with who set it and when, both inherited as performer and date, plus
 * a flag for whether expiry has already been acted on. Equality extends the base fields with the
 * due date and that flag.
 */
package com.brineren.confluence.states.model;

import java.util.Date;
import java.util.Map;

/**
 * Records the due date and keeps track of the user that set it.
 */
public class DueDateRecord extends Activity implements com.brineren.workflow.model.Activity {
    private Date dueDate;
    private boolean expiryTriggered;

    public DueDateRecord() {
        super();
    }

    public DueDateRecord(String settingUser, Date settingDate) {
        super(settingUser, settingDate);
    }

    public DueDateRecord(Date dueDate, String settingUser, Date settingDate) {
        super(settingUser, settingDate);
        this.dueDate = dueDate;
    }

    @Override
    public String getActivityId() {
        return "duedaterecord";
    }

    @Override
    public String getActivityKey() {
        return "duedaterecord";
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public boolean isExpiryTriggered() {
        return expiryTriggered;
    }

    public void setExpiryTriggered(boolean expiryTriggered) {
        this.expiryTriggered = expiryTriggered;
    }

    /**
     * Compares against the current clock, so the result changes over time. With no due date it is
     * never expired, and a due date equal to now is not yet expired.
     */
    public boolean isExpired() {
        if (dueDate != null) {
            return new Date().after(dueDate);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "date: " + dueDate + " setby: " + getPerformer() + " on: " + getDate() + " expiry triggered: "
                + expiryTriggered;
    }

    @Override
    public Map<String, String> getAttributes() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Adds the due date but not the flag, which equals compares only in some cases.
        result = prime * result + ((dueDate == null) ? 0 : dueDate.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;

        if (getClass() != obj.getClass()) return false;

        DueDateRecord other = (DueDateRecord) obj;

        // The flag is compared only when a due date is set, so two records without a due date are
        // equal whatever their flags.
        if (dueDate == null) {
            if (other.dueDate != null) return false;
        } else {
            if (!dueDate.equals(other.dueDate)) return false;
            if (expiryTriggered != other.expiryTriggered) return false;
        }
        return true;
    }
}
