/*
 * Contract for objects that keep a current due date record plus a list of earlier records; adding
 * to the history returns a DueDateRecordAware, so calls can be chained.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.states.model.DueDateRecord;

import java.util.List;

public interface DueDateRecordAware {
    public DueDateRecord getCurrentDueDate();

    public DueDateRecordAware addDueDateHistory(DueDateRecord dueDateRecord);

    public void setDueDateHistory(List<DueDateRecord> dueDateHistory);

    public List<DueDateRecord> getDueDateHistory();

    public void setCurrentDueDate(DueDateRecord dueDateRecord);
}
