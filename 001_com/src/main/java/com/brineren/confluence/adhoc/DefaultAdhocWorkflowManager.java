/*
 * Stores, reads and edits the workflow attached to a single page or blog post, keeping it through
 * the DAO as macro markup and rendering that markup into a fresh Workflow on every read. Edits
 * such as adding a state or a task reload the stored workflow, change it, run the pre-processor
 * and save it again through savePageWorkflow. That method validates, writes, re-reads, can set the
 * initial state, registers the workflow's parameters for the space and publishes an added event.
 * The manager also passes consolidation status to and from the DAO, and keeps the designer's
 * working copy in the HTTP session, keyed by page id.
 */
package com.brineren.confluence.adhoc;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.events.blogpost.BlogPostWorkflowAddedEventImpl;
import com.brineren.confluence.workflow.events.blogpost.BlogPostWorkflowDeletedEventImpl;
import com.brineren.confluence.workflow.events.page.PageWorkflowAddedEventImpl;
import com.brineren.confluence.workflow.events.page.PageWorkflowDeletedEventImpl;
import com.brineren.confluence.workflow.model.AppliedPageWorkflow;
import com.brineren.confluence.workflow.parser.WorkflowPreProcessor;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Four collaborators come from the Spring context in afterPropertiesSet instead of the
 * constructor, so they stay null until Spring has called setApplicationContext and then
 * afterPropertiesSet; any method that uses them must not run before that.
 */
@Component
public class DefaultAdhocWorkflowManager implements AdhocWorkflowManager, ApplicationContextAware, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(DefaultAdhocWorkflowManager.class);

    /**
     * Path handed to loadSystemWorkflow when createEmptyWorkflow builds its template.
     */
    private final String EMPTY_WORKFLOW = "workflows/empty.workflow";

    /**
     * Set by setApplicationContext and read only in afterPropertiesSet, to look up the four
     * non-final collaborators.
     */
    private ApplicationContext applicationContext;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private InternalWorkflowParameterManager workflowParameterManager;
    private final AdhocWorkflowDao adhocWorkflowDao;
    private WorkflowContainerManager workflowContainerManager;
    private final WorkflowPreProcessor workflowPreProcessor;
    private final ValueStoreManager valueStoreManager;
    private WorkflowAccessor workflowAccessor;
    private StateManager stateManager;
    private final EventPublisher publisher;

    public DefaultAdhocWorkflowManager(WorkflowConfigurationManager workflowConfigurationManager,
                                       AdhocWorkflowDao adhocWorkflowDao,
                                       WorkflowPreProcessor workflowPreProcessor,
                                       ValueStoreManager valueStoreManager,
                                       @ComponentImport EventPublisher publisher) {

        this.workflowConfigurationManager = workflowConfigurationManager;
        this.adhocWorkflowDao = adhocWorkflowDao;
        this.workflowPreProcessor = workflowPreProcessor;
        this.valueStoreManager = valueStoreManager;
        this.publisher = publisher;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The order of the Spring callbacks matters here: applicationContext must already be set,
        // or the getBean calls fail on a null field.
        stateManager = applicationContext.getBean( StateManager.class );
        workflowParameterManager = applicationContext.getBean( InternalWorkflowParameterManager.class );
        workflowContainerManager = applicationContext.getBean( WorkflowContainerManager.class );
        workflowAccessor = applicationContext.getBean( WorkflowAccessor.class );
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * False when no configuration exists at all; otherwise the configuration decides for each
     * page.
     */
    public boolean isAdhocWorkflowAllowed(AbstractPage abstractPage) {
        if (workflowConfigurationManager.getConfiguration() == null) {
            return false;
        }
        return workflowConfigurationManager.getConfiguration().isPageApprovalsAllowed(abstractPage);
    }

    public boolean hasWorkflow(AbstractPage abstractPage) {
        try {
            // Any exception from the DAO is swallowed and reported as no workflow, so a failed
            // read and an absent workflow look the same to callers. A body of only whitespace also
            // counts as absent, the same test getPageWorkflow applies.
            return StringUtils.isNotBlank( adhocWorkflowDao.getWorkflowBody( abstractPage ) );
        } catch (Exception ignored) {}

        return false;
    }

    @Override
    public Workflow createDefaultTaskAdhocWorkflow() throws WorkflowException {
        // Gives a workflow with one assignable, taskable state named Tasks; its adhoc flag is set
        // to false.
        String[] defaultStateNames = {"Tasks"};
        return createWorkflow(defaultStateNames, false);
    }

    /**
     * Adds each name, in array order, as a new assignable and taskable state, passing null as the
     * current state, then pre-processes the finished workflow once. With an empty array the loop
     * is skipped and only the pre-processor runs.
     */
    protected Workflow createWorkflow(String[] stateNames, boolean adhoc) throws WorkflowException {
        Workflow cleanWorkflow = new Workflow();
        cleanWorkflow.setAdhoc(adhoc);

        for(String initialStateName : stateNames) {
            cleanWorkflow.addState(null, createAdhocState(initialStateName));
        }

        workflowPreProcessor.process(cleanWorkflow);

        return cleanWorkflow;
    }

    @Override
    public Workflow createEmptyWorkflow(String name) throws WorkflowException {
        // Loads the raw template, renders it, sets the given name, and only then pre-processes, so
        // the pre-processor already sees the new name.
        String rawWorkflow = workflowContainerManager.loadSystemWorkflow(EMPTY_WORKFLOW);
        Workflow workflow = workflowContainerManager.renderWorkflow(rawWorkflow);
        workflow.setName(name);
        workflowPreProcessor.process(workflow);
        return workflow;
    }

    /**
     * Every state built here is both assignable and taskable; addTask accepts only taskable
     * states, so states added through addState can take tasks.
     */
    private State createAdhocState(String initialStateName) {
        State state = new State(initialStateName, false);
        state.setAssignable(true);
        state.setTaskable(true);
        return state;
    }

    @Override
    public Workflow savePageWorkflow(AbstractPage abstractPage, Workflow workflow, boolean setInitialState) throws WorkflowException {
        // A workflow carrying a parse error message is rejected before validation, with the
        // message passed into a user exception keyed to the designer's markup error.
        if( StringUtils.isNotEmpty( workflow.getErrorMessage() ) ) {
            throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage() );
        }
        workflow.validateWorkflow();

        // The workflow is stored as its macro markup string; the variable is then reassigned to a
        // new render of the stored markup, so everything below, and the returned value, reflect
        // the stored form and not the instance passed in.
        String rawWorkflow = workflow.toMacro().toString();
        adhocWorkflowDao.setWorkflowBody(abstractPage, rawWorkflow);

        workflow = getPageWorkflow( abstractPage );

        // Null when the stored body reads back blank; then no initial state, parameters or event
        // are handled.
        if(workflow == null) {
            return null;
        }

        // Only when asked and when the rendered workflow has an initial state; addState and
        // addTask pass false, so their edits never move the page back to the initial state.
        if ( setInitialState && workflow.getStatesContainer().getInitialState() != null) {
            setInitialState( abstractPage, workflow );
        }

        // The key is the page id, as getPageWorkflow sets it when called with addHandle true.
        workflow.setKey( abstractPage.getIdAsString() );

        // Parameters are registered for the page's space after every save, including saves made by
        // addState and addTask.
        workflowParameterManager.registerWorkflowParameters(abstractPage.getSpaceKey(), workflow.getWorkflowParameters());

        // Only pages and blog posts produce an added event; other content is saved without one.
        if (abstractPage instanceof Page) {
            publisher.publish(new PageWorkflowAddedEventImpl( (Page) abstractPage , workflow));
        } else if(abstractPage instanceof BlogPost) {
            publisher.publish(new BlogPostWorkflowAddedEventImpl( (BlogPost) abstractPage , workflow ));
        }

        return workflow;
    }

    public void addState(AbstractPage abstractPage, String currentStateName, String stateName) throws WorkflowException {
        // Does nothing when the page has no stored workflow or already has a state with the new
        // name, so a duplicate name is ignored, not reported.
        Workflow workflow = getPageWorkflow(abstractPage);
        if(workflow == null) {
            return;
        }

        StatesContainer statesContainer = workflow.getStatesContainer();

        if(statesContainer.getState(stateName) != null) {
            return;
        }

        State newState = createAdhocState(stateName);
        // currentState is null when currentStateName matches no state; it is passed to addState as
        // it is.
        State currentState = statesContainer.getState(currentStateName);

        try {
            workflow.addState(currentState, newState);
            // Pre-processing runs before the save so the stored markup includes its result.
            workflowPreProcessor.process(workflow);
            savePageWorkflow(abstractPage, workflow, false);
        } catch (WorkflowException e) {
            // Logged and rethrown, so the caller still sees the failure.
            log.error("", e);
            throw e;
        }
    }

    public void addTask(AbstractPage abstractPage, String currentStateName, PageTask task) throws WorkflowException {
        // Returns silently when there is no workflow, when the named state is missing or not
        // taskable, or when that state already has a task of the same name; only the duplicate
        // case is logged.
        Workflow workflow = getPageWorkflow(abstractPage);
        if(workflow == null) {
            return;
        }

        State state = workflow.getStatesContainer().getState(currentStateName);

        if(state == null || !state.isTaskable()) {
            return;
        }

        if(state.getTask(task.getName()) != null) {
            log.info("trying to add a task " + task.getName() + " with the same name ");
            return;
        }

        // Only the name and type are taken from the page task; the other two arguments are null.
        Task workflowTask = new Task(task.getName(), task.getType(), null , null);

        state.addTask(workflowTask);

        try {
            workflowPreProcessor.process(workflow);
            savePageWorkflow(abstractPage, workflow, false);
        } catch (WorkflowException e) {
            log.error("", e);
            throw e;
        }

    }

    public void removeWorkflow(AbstractPage abstractPage)
    {
        Workflow workflow = null;

        try
        {
            // A failure to read the workflow is only logged; the body is still removed, and the
            // deleted event then carries a null workflow, as it also does when none was stored.
            workflow = getPageWorkflow(abstractPage);
        } catch (WorkflowException e)
        {
            log.error("Error getting the workflow for content {}", abstractPage);
        }

        // The body is removed after the read so the deleted event can carry the workflow as it was
        // before removal.
        adhocWorkflowDao.removeWorkflowBody(abstractPage);

        if (abstractPage instanceof Page) {
            publisher.publish(new PageWorkflowDeletedEventImpl( (Page) abstractPage , workflow ));
        } else if(abstractPage instanceof BlogPost) {
            publisher.publish(new BlogPostWorkflowDeletedEventImpl( (BlogPost) abstractPage , workflow ));
        }

    }

    protected void setInitialState(AbstractPage abstractPage, Workflow workflow) {
        // Moves the page into the workflow's initial state on its value store, acting as the
        // current authenticated user and passing getReadAck from the page's PageWorkflows.
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows( abstractPage );
        stateManager.setState(valueStoreManager.createValueStore(abstractPage),
                              workflow.getStatesContainer().getInitialState(),
                              true,
                              AuthenticatedUserThreadLocal.get(),
                              null,
                              null,
                              pageWorkflows.getReadAck());

    }

    public Workflow getPageWorkflow(AbstractPage abstractPage) throws WorkflowException {
        // Reads without setting the key.
        return getPageWorkflow(abstractPage, false);
    }

    public Workflow getPageWorkflow(AbstractPage abstractPage, boolean addHandle) throws WorkflowException {
        // A missing or blank body gives null; otherwise the markup is rendered anew on each call,
        // and the key is set to the page id only when addHandle is true.
        String workflowBody = adhocWorkflowDao.getWorkflowBody(abstractPage);
        if(StringUtils.isBlank(workflowBody)) {
            return null;
        }
        Workflow workflow = workflowContainerManager.renderWorkflow(workflowBody);

        if(addHandle) {
            workflow.setKey(abstractPage.getIdAsString());
        }

        return workflow;
    }

    public Workflow parseWorkflowMarkup(String workflowMarkup) throws WorkflowException {
        // Renders the markup without storing it or setting a key.
        return workflowContainerManager.renderWorkflow(workflowMarkup);
    }

    public String getWorkflowTemplateBody(String spaceKey, String name) {
        return adhocWorkflowDao.getWorkflowTemplateBody(spaceKey, name);
    }

    public AppliedPageWorkflow.ConsolidationStatus getConsolidationStatus(String spaceKey, String workflowMarkup) {
        String value = adhocWorkflowDao.getConsolidationStatus(spaceKey, workflowMarkup);
        // A missing stored value is turned into an empty string first, so fromString never gets
        // null.
        return AppliedPageWorkflow.ConsolidationStatus.fromString(value != null ? value : "");
    }

    public void setConsolidationStatus(String spaceKey, String workflowMarkup, AppliedPageWorkflow.ConsolidationStatus status) {
        // Stored in toString form and read back through fromString, so the two conversions must
        // stay in step.
        adhocWorkflowDao.setConsolidationStatus(spaceKey, workflowMarkup, status.toString());
    }

    public void removeConsolidationStatus(String spaceKey, String workflowMarkup) {
        adhocWorkflowDao.removeConsolidationStatus(spaceKey, workflowMarkup);
    }

    /**
     * The draft and its page id live under two session attributes; setWorkflowInSession and
     * removeWorkflowFromSession always write or clear both together.
     */
    private static final String SESSION_WORKFLOW = "com.brineren.workflow.designer.workflow";
    private static final String SESSION_PAGE_ID = "com.brineren.workflow.designer.pageId";

    @Override
    public Workflow getWorkflowFromSession(AbstractPage abstractPage) {
        HttpSession session = getSession();
        if (session == null) {
            return null;
        }
        // A null page maps to 0, the id given to setWorkflowInSession for non-page workflows, so
        // space and global drafts share one slot: a draft stored with page id 0 is returned for a
        // null page but not for page 12345.
        long pageId = abstractPage == null ? 0L : abstractPage.getId();
        Object storedPageId = session.getAttribute(SESSION_PAGE_ID);
        // setWorkflowInSession stores the id boxed as a Long; a draft kept for any other id is
        // treated as absent.
        if (storedPageId instanceof Long && (Long) storedPageId == pageId) {
            return (Workflow) session.getAttribute(SESSION_WORKFLOW);
        }
        return null;
    }

    @Override
    public void setWorkflowInSession(Workflow workflow, long pageId) {
        HttpSession session = getSession();
        if (session != null) {
            // Each call replaces the earlier draft, so one session holds at most one draft at a
            // time.
            session.setAttribute(SESSION_WORKFLOW, workflow);
            session.setAttribute(SESSION_PAGE_ID, pageId);
        }
    }

    @Override
    public void removeWorkflowFromSession() {
        HttpSession session = getSession();
        if (session != null) {
            session.removeAttribute(SESSION_WORKFLOW);
            session.removeAttribute(SESSION_PAGE_ID);
        }
    }

    /**
     * The session of the request being served, or null outside a request.
     */
    private HttpSession getSession() {
        HttpServletRequest request = ServletActionContext.getRequest();
        // getSession(true) creates a session when none exists, so even a read creates one; null
        // comes back only when there is no current request.
        return request == null ? null : request.getSession(true);
    }
}
