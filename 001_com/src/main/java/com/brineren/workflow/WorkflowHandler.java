/*
 * Declares page-level UI support for workflows: available actions for a user, involved users, page
 * messages, page status and a per-page parameter setter, plus default approval workflow markup
 * looked up by space key.
 */
package com.brineren.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.workflow.model.Action;
import com.brineren.workflow.model.PageStatus;

import java.util.List;

/**
 * Interface for handling common Workflow UI actions on Handles Workflows
 */
public interface WorkflowHandler {

    /**
     * Gets UI Handles Workflow Actions
     */
    List<Action> getActions (ContentEntityObject page, ConfluenceUser user, boolean admin);
    
    List<ConfluenceUser> getInvolvedUsers (ContentEntityObject page);
    
    List<Message> getPageMessages (ContentEntityObject page, boolean publishedView);

    void setParameter (ContentEntityObject page, String parameterId, String value) throws WorkflowException;

    String getDefaultApprovalWorkflowMarkup (String spaceKey);

    /**
     * Takes the same publishedView flag as getPageMessages, plus a withMessages flag.
     */
    PageStatus getPageStatus(ContentEntityObject page, boolean publishedView, boolean withMessages);
}
