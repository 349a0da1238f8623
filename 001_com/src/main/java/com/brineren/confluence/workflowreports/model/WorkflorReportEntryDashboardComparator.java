/*
 * Orders report entries for the dashboard, earliest task due date first. Ties are broken by the
 * earliest last-assignment date. An entry missing either date sorts after entries that have it.
 */
package com.brineren.confluence.workflowreports.model;

import java.util.Comparator;

class WorkflorReportEntryDashboardComparator implements Comparator<WorkflowReportEntry> {
    @Override
    public int compare(WorkflowReportEntry entryOne, WorkflowReportEntry entryTwo) {
        long entryOneDueDate = getDueDateTime(entryOne);
        long entryTwoDueDate = getDueDateTime(entryTwo);
        long entryOneAssignmentDate = getAssignmentTime(entryOne);
        long entryTwoAssignmentDate = getAssignmentTime(entryTwo);
        // Uses plain greater-than and less-than comparisons, so the Long.MAX_VALUE sentinels
        // cannot overflow as subtraction would. Example: due dates 1000 and MAX give -1, so the
        // dated entry comes first; equal due dates fall through to assignment times.
        if (entryOneDueDate > entryTwoDueDate) {
            return 1;
        } else if (entryOneDueDate < entryTwoDueDate) {
            return -1;
        } else if (entryOneAssignmentDate > entryTwoAssignmentDate) {
            return 1;
        } else if (entryOneAssignmentDate < entryTwoAssignmentDate) {
            return -1;
        } else {
            return 0;
        }
    }

    private long getDueDateTime(WorkflowReportEntry entry) {
        // Long.MAX_VALUE stands for "no due date", so an entry with no task or no due date sorts
        // last. Two such entries tie here and are ordered by assignment time.
        long dueDateTime = Long.MAX_VALUE;
        if (entry.getTask() != null && entry.getTask().getDueDate() != null) {
            dueDateTime = entry.getTask().getDueDate().getTime();
        }
        return dueDateTime;
    }

    private long getAssignmentTime(WorkflowReportEntry entry) {
        long assignmentTime = Long.MAX_VALUE;
        if (entry.getAssignment() != null && entry.getAssignment().getDate() != null) {
            assignmentTime = entry.getAssignment().getDate().getTime();
        }
        return assignmentTime;
    }
}
