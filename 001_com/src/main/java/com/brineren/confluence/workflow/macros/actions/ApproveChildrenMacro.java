/*
 * Queues an approval of a page's child pages instead of approving the page itself, and can take a
 * target state name from the "state" parameter. The state is checked against the states in the
 * render context's workflow list when that list is non-empty. It is kept in a thread-local for the
 * length of the inherited execute, which calls approve, and approve hands it to the approval
 * manager.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Map;

public class ApproveChildrenMacro extends ApprovePageMacro {
    private static final String PARAM_CHILD_APPROVAL_STATE = "state";

    /**
     * Thread-local, so that renders running on other threads at the same time each see only their
     * own state value.
     */
    private final ThreadLocal<String> currentChildApprovedState = new ThreadLocal<>();

    protected String getChildApprovedState() {
        return currentChildApprovedState.get();
    }

    @Override
    protected String getName() {
        return "approve-children";
    }

    @Override
    protected void approve(String approvalName, String comment, AbstractPage page, boolean approved) throws WorkflowException {
        if (!(page instanceof Page)) {
            throw new WorkflowException("{approve-children} can only be used on Pages");
        }
        // The state comes from the thread-local set by execute; it is null when no "state"
        // parameter was given.
        approvalManager.queueApproveChildren(page, approvalName, comment,getChildApprovedState());
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // Kept per call for approve, which reads it later in the same execute call through
        // getChildApprovedState.
        String state = (String) parameters.get(PARAM_CHILD_APPROVAL_STATE);

        if (state != null){
            // Validation runs only when a state is given and the workflow list is present and
            // non-empty; otherwise any name is accepted as it is.
            if (renderContext.getParam("workflow") != null && !((ArrayList) renderContext.getParam("workflow")).isEmpty() && !isValidChildApprovalState(renderContext, state))
                throw new MacroException("Invalid state name '" + state + "' for approve-children");
        }

        // Saving the earlier value and restoring it in finally keeps a nested call on the same
        // thread from losing the outer call's state. If there was no earlier value, the entry is
        // removed instead.
        String previous = currentChildApprovedState.get();
        currentChildApprovedState.set(state);
        try {
            return super.execute(parameters, body, renderContext);
        } finally {
            if (previous == null) currentChildApprovedState.remove(); else currentChildApprovedState.set(previous);
        }
    }

    /**
     * Matches only entries that are State objects, comparing their names exactly, with case
     * counting.
     */
    private boolean isValidChildApprovalState(RenderContext renderContext, String childApprovedState) {
        return ((ArrayList) renderContext.getParam("workflow")).stream().
                anyMatch( elem -> (elem instanceof State) && childApprovedState.equals(((State) elem).getName()));
    }
}
