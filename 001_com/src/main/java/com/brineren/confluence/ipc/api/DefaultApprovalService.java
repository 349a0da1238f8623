/*
 * Exposes page approval operations as an exported service: approving, rejecting, assigning and
 * unassigning a named approval on a content entity. Each method wraps its work in an anonymous
 * WorkflowCommand subclass built from the entity and then calls execute(). The doCommand body
 * receives the page, acting user, page workflows and page state, and hands the work to
 * ApprovalManager. Approve and reject pass the caller's user name and password through
 * CredentialManager first. Assign and unassign resolve user names through the inherited
 * UserAccessor.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.ipc.api.contracts.CredentialManager;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.ApprovalService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Assignee;
import com.brineren.workflow.model.Rejection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Exported under its ApprovalService interface and created as a Spring component; the user
 * accessor, workflow accessor and state manager are kept by AbstractAdhocService.
 */
@ExportAsService
@Component
public class DefaultApprovalService extends AbstractAdhocService implements
        ApprovalService {

    private static final Logger log = LoggerFactory
            .getLogger(DefaultApprovalService.class);

    private final ApprovalManager approvalManager;
    private final CredentialManager credentialManager;

    public DefaultApprovalService(
            @ComponentImport UserAccessor userAccessor,
            WorkflowAccessor workflowAccessor, StateManager stateManager,
            ApprovalManager approvalManager,
            CredentialManager credentialManager) {
        super(userAccessor, workflowAccessor, stateManager);
        this.approvalManager = approvalManager;
        this.credentialManager = credentialManager;
    }

    @Override
    public Approval approve(final ContentEntityObject entity,
            final String name, final String userName, final String password,
            final String comment) throws WorkflowException {

        return new WorkflowCommand<Approval>(entity) {
            public Approval doCommand(AbstractPage page, ConfluenceUser user,
                    PageWorkflows pageWorkflows, PageState state)
                    throws WorkflowException {

            	// Approved is passed as true, and the user name and password are each passed
            	// through CredentialManager and the check results handed to approvePage along with
            	// the acting user; only the most recent approval is read back from the returned
            	// ApprovalCheck.
            	ApprovalCheck check = approvalManager.approvePage(page, name,
                        /* approved */true, comment, user, false,
                        credentialManager.checkUserCredential(userName),
                        credentialManager.checkPasswordCredential(password),
                        false);
            	return check.getLastApproval();
            }

        }.execute();
    }

    @Override
    public Rejection reject(ContentEntityObject entity,
            final String name, final String userName, final String password,
            final String comment) throws WorkflowException {

        return new WorkflowCommand<Rejection>(entity) {
            public Rejection doCommand(AbstractPage page, ConfluenceUser user,
                    PageWorkflows pageWorkflows, PageState state)
                    throws WorkflowException {

                // Same call as approve but with approved set to false, so the outcome is read back
                // as the last rejection instead of the last approval.
                ApprovalCheck check = approvalManager.approvePage(page, name,
                        /* approved */false, comment, user, false,
                        credentialManager.checkUserCredential(userName),
                        credentialManager.checkPasswordCredential(password),
                        false);
                return check.getLastRejection();
            }

        }.execute();
    }

    @Override
    public void assign(ContentEntityObject entity, final String approvalName,
            final Assignee assignee, final String comment)
            throws WorkflowException {

        new WorkflowCommand<Object>(entity) {
            public Object doCommand(AbstractPage page, ConfluenceUser user,
                    PageWorkflows pageWorkflows, PageState state)
                    throws WorkflowException {
                // The guard skips building the concatenated message when debug logging is off.
                if (log.isDebugEnabled())
                    log.debug("assigning user: " + assignee + " to approval: "
                            + approvalName + " on page: " + page);

                // The assignee is looked up by its username field; its rolename is passed on
                // separately to assignApproval.
                ConfluenceUser assignedUser = userAccessor
                        .getUserByName(assignee.username);

                // An unknown user name stops the command with a WorkflowException, whereas
                // unassign tolerates unknown names.
                if (assignedUser == null)
                    throw new WorkflowException("Invalid user name "
                            + assignee);

                 // The returned value only satisfies doCommand's Object type; assign is void, so
                 // whatever execute() yields is dropped.
                 return approvalManager.assignApproval(page,
                        pageWorkflows, approvalName, assignedUser,
                        assignee.rolename, comment);
            }
        }.execute();

    }

    @Override
    public void unassign(ContentEntityObject entity, final String approvalName,
            final String assignee, final String comment)
            throws WorkflowException {
        new WorkflowCommand<Object>(entity) {
            public Object doCommand(AbstractPage page, ConfluenceUser user,
                    PageWorkflows pageWorkflows, PageState state)
                    throws WorkflowException {
                if (log.isDebugEnabled())
                    log.debug("unassigning user: " + assignee
                            + " from approval: " + approvalName + " on page: "
                            + page);

                // Here the assignee is a plain user name string rather than an Assignee, and no
                // role is passed on.
                ConfluenceUser assignedUser = userAccessor
                        .getUserByName(assignee);

                // unknown users are still unassigned by name
                if (assignedUser == null)
                    assignedUser = new ConfluenceUserImpl(assignee, assignee,
                            "");

                // As in assign, the result of unassignApproval does not reach the caller of
                // unassign.
                return approvalManager.unassignApproval(page, pageWorkflows,
                        approvalName, assignedUser, comment);
            }
        }.execute();
    }
}
