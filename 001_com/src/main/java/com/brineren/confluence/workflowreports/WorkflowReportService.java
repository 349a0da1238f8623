package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.ReportSort;

import java.util.Iterator;
import java.util.Set;

/**
 * Every lookup declares the checked WorkflowException and returns an iterator, so the number of
 * results is known only after walking it. getAssignedApprovals is the exception to the pattern: it
 * takes a set of user names and yields ContentTask items rather than content.
 */
public interface WorkflowReportService
{
    /* ==========================================================
       Get pages in a space where a workflow applies by one state
       ========================================================== */

    Iterator<ContentEntityObject> getContentByState(String spaceKey, String stateName, ReportSort sort) throws WorkflowException;

    Iterator<ContentEntityObject> getContentByStateAndLabel(String spaceKey, String stateName, String label, boolean and, ReportSort sort) throws WorkflowException;

    /* ======================================================
       Get a list of pages under a page ID for a workflow
       ====================================================== */

    Iterator<ContentEntityObject> getChildrenByState(String ancestorId, String stateName, ReportSort sort) throws WorkflowException;

    /* ============================================================
       Get pages where a user is assigned in a task of a workflow.
       ============================================================ */

    Iterator<ContentEntityObject> getAssignedContent(String givenUsername, String spaceKey, ReportSort sort) throws WorkflowException;

    /* ====================================================================
       Get entities where a user is asigned to a task on approval workflow
       ==================================================================== */
    Iterator<ContentTask> getAssignedApprovals(Set<String> usernames, String spaceKey) throws WorkflowException;

}
