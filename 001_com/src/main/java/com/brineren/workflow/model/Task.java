package com.brineren.workflow.model;

import java.util.Date;
import java.util.List;

/**
 * A task of a content: it can be assigned, and is completed by one or more completions.
 */
public interface Task extends Activity, Assignable
{
    String getName();

    boolean isCompleted();

    boolean canComplete();

    Date getDueDate();

    /**
     * Outcome of the last completion, or null while the task is open.
     */
    String getOutcome();

    Assignment getCurrentAssignment();

    Assignment getLastAssignment();

    List<? extends Completion> getCompletions();

    Completion getLastCompletion();
}
