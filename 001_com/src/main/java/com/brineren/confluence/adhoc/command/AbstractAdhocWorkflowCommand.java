/*
 * Base for web actions that change an ad hoc workflow one step at a time and answer with an ok
 * flag and a message. Each request names a workflow by page id, or by space key, name and
 * production flag. getWorkflow resolves it once, preferring a copy held in the session. The nested
 * service command then validates, checks permission and runs the subclass hook. The four abstract
 * methods let subclasses say which state and task must exist, add their own checks and apply the
 * change. After a change the workflow is put back in the session, so later commands see it until a
 * save command stores it.
 */
package com.brineren.confluence.adhoc.command;

import com.atlassian.confluence.core.service.AbstractServiceCommand;
import com.atlassian.confluence.core.service.ServiceCommand;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.atlassian.confluence.core.service.ValidationError;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AbstractCommandAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.compatibility.readonlymode.AccessModeServiceWrapper;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.opensymphony.util.TextUtils;
import com.opensymphony.webwork.ServletActionContext;

import java.util.Arrays;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public abstract class AbstractAdhocWorkflowCommand extends AbstractCommandAction {

    private final Logger log = Logger.getLogger(AbstractAdhocWorkflowCommand.class);

    /**
     * Id of the page whose workflow is edited; when getPage finds a page, page rules take over
     * from the space key, name and production flag.
     */
    private long pageId;

    protected String workflowName;

    /**
     * Space key used to find the space, the template or production workflow, and the space-admin
     * permission when no page is found.
     */
    private String key;

    private AbstractPage page;

    /**
     * Cached result of getWorkflow; validateInternal reads this field directly after calling
     * getWorkflow, so that call must come first.
     */
    private Workflow workflow;

    /**
     * Chooses between the production workflow and the workflow template when the workflow is
     * looked up by space key and name.
     */
    private boolean production;

    private PageManager pageManager;
    private SpaceManager spaceManager;
    protected WorkflowContainerManager workflowContainerManager;
    protected AdhocWorkflowManager adhocWorkflowManager;
    protected AccessModeServiceWrapper accessModeServiceWrapper;

    /**
     * Outcome handed out by getBean; validateInternal sets it on the first validation error and
     * executeInternal sets it in every branch.
     */
    private WorkflowResponse response;

    protected String stateName;

    protected String taskName;

    private Space space;

    /**
     * Loads the page once and caches it; a null result is not cached, so each call repeats the
     * lookup while no page matches.
     */
    public AbstractPage getPage() {
        if (page == null) {
            page = pageManager.getAbstractPage(pageId);
        }
        return page;
    }

    /**
     * Same lazy lookup for the space by key, also retried while it stays null.
     */
    public Space getSpace() {
        if (space == null) {
            space = spaceManager.getSpace(key);
        }
        return space;
    }

    public String getSpaceKey() {
        if (getSpace() != null) {
            return getSpace().getKey();
        }
        return null;
    }

    /**
     * Lookup order: the cached field, then the session copy for the page, then the stored page
     * workflow, else the space's production workflow or template by name. A workflow that is found
     * is stored in the session under the page id, so later requests edit the same copy. A
     * WorkflowException is logged and whatever the field holds is returned, so callers must handle
     * null.
     */
    private Workflow getWorkflow() {
        try {
            if (workflow != null) {
                return workflow;
            }
            workflow = adhocWorkflowManager.getWorkflowFromSession(getPage());
            if (workflow != null) {
                return workflow;
            }

            if (getPage() != null) {
                workflow = adhocWorkflowManager.getPageWorkflow(getPage());
            }
            else {
                if (production) {
                    workflow = workflowContainerManager.getProductionWorkflow(getSpaceKey(), workflowName);
                }
                else {
                    workflow = workflowContainerManager.getWorkflowTemplate(getSpaceKey(), workflowName);
                }

            }
            if (workflow != null) {
                adhocWorkflowManager.setWorkflowInSession(workflow, getPageId());
            }
        }
        catch (WorkflowException e) {
            log.error(e.getMessage());
        }
        return workflow;
    }

    /**
     * Applies the change; runs only after validation passed, so any required state and task are
     * known to exist.
     */
    public abstract void doWithWorkflow(Workflow workflow) throws WorkflowException;

    /**
     * Extra checks, run only when the base checks added no error.
     */
    public abstract void validateWorkflow(ServiceCommandValidator validator, Workflow workflow);

    /**
     * When true, stateName must name an existing state before validateWorkflow or doWithWorkflow
     * run.
     */
    public abstract boolean requiresExistingState();

    /**
     * When true, and a state is required, taskName must name a task in that state.
     */
    public abstract boolean requiresExistingTask();

    protected ServiceCommand createCommand() {
        return new AhdocWorkflowServiceCommand();
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public long getPageId() {
        return pageId;
    }

    /**
     * If neither validation nor execution set a response, callers get a failure with a generic
     * message rather than null.
     */
    public Object getBean() {
        if (response == null) {
            response = new WorkflowResponse(false, "Internal Workflow error");
        }
        if (log.isDebugEnabled())
            log.debug("DEBUG: " + response);
        return response;
    }

    public void setStateName(String stateName) {
        this.stateName = unscapeQuotes(stateName);
    }

    public void setTaskName(String taskName) {
        this.taskName = unscapeQuotes(taskName);
    }

    /**
     * Turns backslash-escaped quotes back into plain ones; for example it\'s becomes it's and
     * \"a\" becomes "a".
     */
    protected String unscapeQuotes(String value) {
        return value.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public boolean isProduction() {
        return production;
    }

    public void setProduction(boolean production) {
        this.production = production;
    }

    /**
     * Carries out the action's validation, authorization and execution, writing each outcome to
     * response.
     */
    public class AhdocWorkflowServiceCommand extends AbstractServiceCommand {

        protected void validateInternal(ServiceCommandValidator validator) {
            if (getWorkflow() == null) {
                validator.addValidationError("there is no workflow on this page");
            }
            else {
                // The task check is nested in the state check because the task is looked up in
                // that state.
                if (requiresExistingState()) {
                    State state = workflow.getStatesContainer().getState(stateName);
                    if (state == null) {
                        validator.addValidationError("brineren.awp.designer.error.state.name.invalid", stateName);
                    }
                    else {
                        if (requiresExistingTask()) {
                            Task task = state.getTask(taskName);
                            if (task == null) {
                                validator.addValidationError("brineren.awp.designer.error.task.name.invalid", taskName);
                            }
                        }
                    }
                }
            }
            // Subclass checks run only on a clean base result, so they may assume the workflow and
            // any required state or task exist.
            if (validator.getValidationErrors().size() == 0) {
                AbstractAdhocWorkflowCommand.this.validateWorkflow(validator, getWorkflow());
            }

            // Only the first error is reported; its message key and arguments are turned into text
            // for the response.
            if (validator.getValidationErrors().size() > 0) {
                ValidationError error = (ValidationError) validator.getValidationErrors().toArray()[0];

                response = new WorkflowResponse(false, getText(error.getMessageKey(), error.getArgs()));
            }
        }

        /**
         * Application admins always pass; with a page, edit permission on it is required; without
         * one, the key must be set and the user must administer that space.
         */
        protected boolean isAuthorizedInternal() {
            if (permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION)) {
                return true;
            }
            if (getPage() != null) {
                return hasEditPermissionOnPage();
            }
            else {
                return TextUtils.stringSet(key) && permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace());
            }
        }

        private boolean hasEditPermissionOnPage() {
            return accessModeServiceWrapper.withReadOnlyAccessExemption(() ->
                    permissionManager.hasPermission(getAuthenticatedUser(), Permission.EDIT, getPage())
            );
        }

        protected void executeInternal() {
            try {
                if (log.isDebugEnabled())
                    logParams();
                // The cached workflow is changed in place and then stored back in the session
                // under the page id, so nothing is saved until a save command runs.
                doWithWorkflow(getWorkflow());
                adhocWorkflowManager.setWorkflowInSession(getWorkflow(), getPageId());
                response = new WorkflowResponse();
                if (log.isDebugEnabled())
                    log.debug("current workflow:\n" + getWorkflow().toMacro().toString());
            }
            catch (WorkflowUserException e) {
                // User errors return their message without logging; other workflow errors are also
                // logged, and any other exception gets a generic message with the stack trace in
                // the log.
                response = new WorkflowResponse(false, e.getMessage());
            }
            catch (WorkflowException e) {
                response = new WorkflowResponse(false, e.getMessage());
                log.error("", e);
            }
            catch (Exception e) {
                response = new WorkflowResponse(false, "Internal error, see server logs");
                log.error("", e);
            }
        }

        private void logParams() {
            StringBuffer sb = new StringBuffer("Params: ");
            for (Enumeration names = ServletActionContext.getRequest().getParameterNames(); names.hasMoreElements(); ) {
                String name = (String) names.nextElement();
                String[] values = ServletActionContext.getRequest().getParameterValues(name);
                // Parameters with several values print as a list and single ones as the bare
                // value, e.g. "Params: stateName=Review ids=[1, 2] ".
                sb.append(name).append("=").append(values.length > 1 ? Arrays.asList(values) : values[0]).append(" ");
            }
            log.debug(sb);
        }
    }

    /**
     * Result handed to the client through getBean: an ok flag and a message.
     */
    public class WorkflowResponse {
        private boolean ok;
        private String message;

        /**
         * Success carries an empty message.
         */
        public WorkflowResponse() {
            this.ok = true;
            this.message = "";
        }

        public WorkflowResponse(boolean ok, String message) {
            this.ok = ok;
            // Newlines become the two characters backslash and n, so a message "a", newline, "b"
            // is stored on one line as a\nb.
            this.message = message.replaceAll("\n", "\\\\n");
        }

        public boolean isOk() {
            return ok;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "WorkflowResponse{" +
                    "ok=" + ok +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setWorkflowContainerManager(WorkflowContainerManager workflowContainerManager) {
        this.workflowContainerManager = workflowContainerManager;
    }

    public void setAdhocWorkflowManager(AdhocWorkflowManager adhocWorkflowManager) {
        this.adhocWorkflowManager = adhocWorkflowManager;
    }

    public void setAccessModeServiceWrapper(AccessModeServiceWrapper accessModeServiceWrapper) {
        this.accessModeServiceWrapper = accessModeServiceWrapper;
    }
}
