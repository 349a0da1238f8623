/*
 * Represents one row of a workflow report, pairing a page with its state and, depending on the
 * constructor, a task or an approval check. The row's assignment and its date come from the task
 * if present, else the approval, else the state. The dashboard comparator sorts on that same
 * assignment date plus the task due date. Final-state flags are worked out once, at construction,
 * from the states container.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.FancyDateFormatter;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.workflow.model.Assignment;

import java.util.Comparator;
import java.util.Date;

public class WorkflowReportEntry {
    private AbstractPage page;
    private PageState state;
    private PageTask task;
    private DecoratedApprovalCheck approval;
    private boolean isFinalState;
    private boolean hasFinalState;

    /**
     * isFinalState is true only when the container resolves the page state to a workflow state
     * marked final. hasFinalState records whether the workflow defines a final state at all. With
     * a null container, both stay false.
     */
    public WorkflowReportEntry(AbstractPage pageParam, PageState pageStateParam, StatesContainer statesContainer) {
        page = pageParam;
        state = pageStateParam;
        if (null != statesContainer) {
            State workflowState = statesContainer.getState(pageStateParam);
            isFinalState = null != workflowState && workflowState.isFinalState();
            hasFinalState = null != statesContainer.getFinalState();
        }
    }

    /**
     * Leaves the task null and both final-state flags false, because no states container is given.
     */
    public WorkflowReportEntry(AbstractPage page, DecoratedApprovalCheck approval, PageState pageState) {
        this.page = page;
        this.approval = approval;
        this.state = pageState;
    }

    public WorkflowReportEntry(AbstractPage pageParam, PageState pageStateParam, PageTask pageTaskParam, DecoratedApprovalCheck approvalCheckParam, StatesContainer statesContainer) {
        // Delegates first so the final-state flags are computed, then adds the task and approval.
        this(pageParam, pageStateParam, statesContainer);
        task = pageTaskParam;
        approval = approvalCheckParam;
    }

    public AbstractPage getPage() {
        return page;
    }

    public PageState getState() {
        return state;
    }

    public DecoratedApprovalCheck getApproval() {
        return approval;
    }

    /**
     * Returns null when no assignment is found or the assignment carries no date.
     */
    public Date getDate() {
        Assignment assignment = getAssignment();
        if (assignment != null) {
            return assignment.getDate();
        }
        return null;
    }

    /**
     * The task takes precedence over the approval, and the approval over the state. An entry with
     * all three null yields null.
     */
    public Assignment getAssignment() {
        if (task != null) {
            return task.getLastAssignment();
        } else if (approval != null) {
            return approval.getApprovalCheck().getLastAssignment();
        } else if (state != null) {
            return getState().getLastAssignment();
        }
        return null;
    }

    public PageTask getTask() {
        return task;
    }

    /**
     * Returns null when there is no task or the task has no due date; otherwise it formats the
     * date with false as the second argument.
     */
    public String getFriendlyDueDate() {
        if (task != null && task.getDueDate() != null) {
            return FancyDateFormatter.decorateDateTimePretty(task.getDueDate(), false);
        }
        return null;
    }

    public String getFriendlyModifiedDate() {
        return FancyDateFormatter.decorateDateTimePretty(page.getLastModificationDate(), false);
    }

    public String getFriendlyStateChangedDate() {
        return FancyDateFormatter.decorateDateTimePretty(state.getDate(), false);
    }

    public boolean isFinalState() {
        return isFinalState;
    }

    public boolean isHasFinalState() {
        return hasFinalState;
    }

    @Override
    public String toString() {
        return "WorkflowReportEntry{" +
                "page=" + page +
                ", state=" + state +
                ", approval=" + approval +
                ", task=" + task +
                '}';
    }

    /**
     * One shared instance is enough because the comparator keeps no fields.
     */
    public static final Comparator<WorkflowReportEntry> DASHBOARD_COMPARATOR = new WorkflorReportEntryDashboardComparator();
}
