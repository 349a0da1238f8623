/*
 * Base for services that drive page workflows, turning invalid input into WorkflowException
 * instead of returning null. getPage, getUser and getPageWorkflows each validate one input.
 * WorkflowCommand uses them to gather the page, user, workflows and current state at construction,
 * giving a page with no state its workflow's initial state. execute then hands all four to the
 * subclass's doCommand.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.workflow.WorkflowException;

public class AbstractAdhocService {
    protected final UserAccessor userAccessor;
    protected final WorkflowAccessor workflowAccessor;
    protected final StateManager stateManager;

    public AbstractAdhocService(UserAccessor userAccessor, WorkflowAccessor workflowAccessor, StateManager stateManager) {
        this.userAccessor = userAccessor;
        this.workflowAccessor = workflowAccessor;
        this.stateManager = stateManager;
    }

    protected AbstractPage getPage(ContentEntityObject content) throws WorkflowException {
        // A null content also fails the instanceof test, so it produces the same exception.
        if (content instanceof AbstractPage) {
            return (AbstractPage) content;
        } else {
            throw new WorkflowException("Invalid Content, must be an abstract page for workflows: " + content);
        }
    }

    protected ConfluenceUser getUser(String name) throws WorkflowException {
        ConfluenceUser user = userAccessor.getUserByName(name);
        // An unknown name fails immediately rather than letting a null user reach workflow code.
        if (user == null) {
            throw new WorkflowException("Invalid user name " + name);
        }
        return user;
    }

    protected PageWorkflows getPageWorkflows(AbstractPage page) throws WorkflowException {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows == null) {
            throw new WorkflowException(page.toString() + " does not have a workflow");
        }
        return pageWorkflows;
    }

    // little helper class to reduce some boiler-plate
    protected abstract class WorkflowCommand<T> {
        private final AbstractPage page;
        private final ConfluenceUser user;
        private final PageWorkflows pageWorkflows;
        private PageState state;

        /**
         * Acts as the user currently bound to the request thread.
         */
        public WorkflowCommand(ContentEntityObject content) throws WorkflowException {
            this(content, AuthenticatedUserThreadLocal.get());
        }

        public WorkflowCommand(ContentEntityObject content, ConfluenceUser user) throws WorkflowException {
            // Order matters: the content must be a page before its workflows are looked up, and
            // the workflows must exist before their value store is read.
            this.page = getPage(content);
            this.user = user;
            this.pageWorkflows = getPageWorkflows(page);
            this.state = pageWorkflows.getValueStore().getPageState();
            // A page without a stored state is moved to the workflow's initial state through the
            // state manager, so doCommand receives the state that setState returned rather than
            // null from the store.
            if (state == null) {
                this.state = stateManager.setState(pageWorkflows.getValueStore(), pageWorkflows.getStatesContainer().getInitialState(), true, user, null, null, pageWorkflows.getReadAck());
            }
        }

        public abstract T doCommand(AbstractPage page,
                                         ConfluenceUser user,
                                         PageWorkflows pageWorkflows,
                                         PageState state) throws WorkflowException;

        /**
         * Uses the values captured in the constructor, so repeated calls see the state as it was
         * when the command was created.
         */
        public T execute() throws WorkflowException {
            return doCommand(page, user, pageWorkflows, state);
        }
    }
}
