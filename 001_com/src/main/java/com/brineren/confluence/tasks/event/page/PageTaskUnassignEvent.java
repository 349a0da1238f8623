/*
 * Event for a task being unassigned on a page. It reuses the page-task update event and exposes
 * the same task as the Assignable and the page as the AbstractPage. It keeps the Assignment so
 * listeners can read its performer and date. Its text form is a single log line.
 */
package com.brineren.confluence.tasks.event.page;

import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

public class PageTaskUnassignEvent extends PageTaskUpdatedEvent implements TaskAssignEvent {
    private Assignment assignment;

    public PageTaskUnassignEvent(Object src, Page page, PageState pageState, PageTask task, Assignment assignment) {
        // The assignment is dereferenced here, so a null assignment makes construction fail with a
        // NullPointerException.
        super(src, page, pageState, task, null, assignment.getPerformer());
        this.assignment = assignment;
    }

    @Override
    public Assignable getAssignable() {
        return getTask();
    }

    @Override
    public Assignment getAssignment() {
        return assignment;
    }

    @Override
    public AbstractPage getAbstractPage() {
        return getPage();
    }

    /**
     * Produces the log date of the assignment, the content and the task name, then the assignment
     * (e.g. "<date> <content> got task 'Review' <assignment>"). It returns an empty string if
     * content, task or assignment is null.
     */
    public String toString() {
        if (getContent() != null && getTask() != null && assignment != null) {
            StringBuffer sb = new StringBuffer(TimerUtils.logDate(assignment.getDate())).append(" ").append(getContent());
            sb.append(" got task '").append(getTask().getName()).append("' ").append(assignment);
            return sb.toString();
        }
        return "";
    }

    @Override
    public boolean isAtTaskCreation() {
        // An unassignment is never reported as part of task creation.
        return false;
    }
}
