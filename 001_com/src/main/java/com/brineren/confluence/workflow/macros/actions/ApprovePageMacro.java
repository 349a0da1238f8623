/*
 * Approves the page being rendered; subclasses override the approve hook, the approve flag and the
 * name to reject instead, or to act on child pages. execute reads the optional comment and, inside
 * a workflow action or workflow macro, a required approval name from the first positional
 * parameter. It then checks the page, replaces references in the comment and calls approve.
 * Workflow errors are logged and the macro always renders nothing.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ApprovePageMacro extends IpcMacro {
    public static final String PARAM_COMMENT = "comment";
    /**
     * Protected so that the children subclasses can queue work on the same manager.
     */
    protected ApprovalManager approvalManager;
    protected String childApprovedState;

    @Override
    protected String getName() {
        return "approve-page";
    }

    /**
     * Approves or rejects the page as the currently authenticated user, according to the approved
     * flag.
     */
    protected void approve(String approvalName, String comment, AbstractPage page, boolean approved) throws WorkflowException {
        approvalManager.approvePage(page, approvalName, approved, comment,
                AuthenticatedUserThreadLocal.get(), true, false, false, false);
    }

    protected boolean getApproveFlag() {
        return true;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        checkRunMode(renderContext);

        try {
            String approvalName = null;
            String comment = (String) parameters.get(PARAM_COMMENT);

            // Outside a workflow action or macro, approvalName stays null and is passed to approve
            // as null.
            if (inWorkflowAction(renderContext) || inWorkflowMacro(renderContext)) {
                approvalName = (String) parameters.get("0");
                // This MacroException is not caught by the WorkflowException handler below, so it
                // reaches the caller.
                if (!StringUtils.isNotBlank(approvalName)) {
                    throw new MacroException("approvalName not provided");
                }
            }

            AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
            // Rejects both a missing entity and a page whose id is 0.
            if (page == null || page.getId() == 0) {
                throw new WorkflowException("Page does not exist in context");
            }

            boolean approved = getApproveFlag();
            ValueStore valueStore = getValueStore(renderContext);
            // References are replaced only in a comment that is present; a null comment reaches
            // approve as null.
            if (comment != null) {
                comment = valueStore.replaceReferences(comment);
            }

            approve(approvalName, comment, page, approved);

        } catch (WorkflowException e) {
            logMessage(renderContext, e);
        }

        return "";
    }

    /**
     * Only checks that the "workflow" parameter exists, whatever its contents.
     */
    private boolean inWorkflowMacro(RenderContext renderContext) {
        return renderContext.getParam("workflow") != null;
    }

    public void setApprovalManager(ApprovalManager approvalManager) {
        this.approvalManager = approvalManager;
    }

}
