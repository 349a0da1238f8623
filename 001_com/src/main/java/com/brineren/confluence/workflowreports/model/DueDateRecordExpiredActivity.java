/*
 * Records an expired due date as an Activity. It is credited to the given workflows user name and
 * dated at the record's due date. Its id and key are both "duedaterecordexpiry".
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.DueDateRecord;

import java.util.Map;

/**
 * Activity for a due date record that has expired.
 */
public class DueDateRecordExpiredActivity extends Activity {

    DueDateRecord dueDateRecord;

    public DueDateRecordExpiredActivity(DueDateRecord dueDateRecord, String workflowsUsername) {
        super(workflowsUsername, dueDateRecord.getDueDate());
        this.dueDateRecord = dueDateRecord;
    }

    @Override
    public String getActivityId() {
        return "duedaterecordexpiry";
    }

    @Override
    public String getActivityKey() {
        return "duedaterecordexpiry";
    }

    /**
     * Returns null rather than an empty map, unlike the other activities here, so readers of
     * attributes must handle null.
     */
    @Override
    public Map<String, String> getAttributes() {
        return null;
    }

    public DueDateRecord getDueDateRecord() {
        return dueDateRecord;
    }
}
