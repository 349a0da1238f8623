/*
 * Builds the workflow data that the Confluence UI shows for a page: the actions a user may take,
 * the users involved, page messages and the status panel, and it also updates workflow parameters.
 * getActions temporarily sets the thread-local authenticated user to the given user and restores
 * the previous one in a finally block, so every permission and workflow lookup underneath sees
 * that user. getPageStatus combines the current and published states from the state service with
 * the page's workflow settings into a PageStatus. It falls back to a bare status when nothing can
 * be shown, and it can append the messages from getPageMessages. Messages come from a page-wide
 * source and a per-user source, each filtered by published versus draft view and mapped to REST
 * message types by convertMessageType. setParameter runs its update inside an anonymous
 * WorkflowCommand whose doCommand receives the page, user, workflows and state.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.messaging.Message.MacroParamStyle;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.util.FancyDateFormatter;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.StateSelectionManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.model.PageWorkflowParameter;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.Action;
import com.brineren.workflow.model.Assignment;
import com.brineren.workflow.model.FormAction;
import com.brineren.workflow.model.InputField;
import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.WorkflowParameterType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowHandler extends AbstractAdhocService implements WorkflowHandler {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowHandler.class);

    private final PageManager pageManager;
    private final ApprovalManager approvalManager;
    private final StateService stateService;
    private final PageMessageManager pageMessageManager;
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final WorkflowContainerManager workflowContainerManager;
    private final WorkflowPermissionManager workflowPermissionManager;
    private final PermissionManager permissionManager;
    /**
     * Used only by canEdit, to run the edit permission check with a read-only access exemption.
     */
    private final AccessModeService accessModeService;
    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    private final StateSelectionManager stateSelectionManager;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;

    /**
     * Supplies the localized label used for the alternate-view link in getPageStatus when the
     * draft and published states match.
     */
    private final ComalaI18nBean comalaI18nBean;

    /**
     * userAccessor, workflowAccessor and stateManager are handed to the superclass; the
     * userAccessor and workflowAccessor referenced later in this class are not declared here and
     * come from it.
     */
    public DefaultWorkflowHandler(@ComponentImport UserAccessor userAccessor,
                                  WorkflowAccessor workflowAccessor,
                                  StateManager stateManager,
                                  @ComponentImport PageManager pageManager,
                                  ApprovalManager approvalManager,
                                  StateService stateService,
                                  PageMessageManager pageMessageManager,
                                  InternalWorkflowParameterManager workflowParameterManager,
                                  WorkflowContainerManager workflowContainerManager,
                                  WorkflowPermissionManager workflowPermissionManager,
                                  @ComponentImport PermissionManager permissionManager,
                                  @ComponentImport AccessModeService accessModeService,
                                  WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                  StateSelectionManager stateSelectionManager,
                                  DocumentActivityUpgradeService documentActivityUpgradeService,
                                  ComalaI18nBean comalaI18nBean) {
        super(userAccessor, workflowAccessor, stateManager);
        this.pageManager = pageManager;
        this.approvalManager = approvalManager;
        this.stateService = stateService;
        this.pageMessageManager = pageMessageManager;
        this.workflowParameterManager = workflowParameterManager;
        this.workflowContainerManager = workflowContainerManager;
        this.workflowPermissionManager = workflowPermissionManager;
        this.permissionManager = permissionManager;
        this.accessModeService = accessModeService;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.stateSelectionManager = stateSelectionManager;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * With admin set and a user who can administer the workflow, the only action returned is the
     * admin state selection. Otherwise, if the user may view workflows in the page's space, the
     * list holds decorated approval checks, then the normal state selection, then a form action if
     * the user can edit. Non-page content, a page without workflows, or a swallowed
     * WorkflowException give an empty or partial list.
     */
    @Override
    public List<Action> getActions(ContentEntityObject ceo, ConfluenceUser user, boolean admin) {
        // Keep whoever is authenticated now so the finally block can put them back; the calls
        // below read the thread-local user implicitly rather than taking the user argument.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        try {
            // Impersonate the requested user for the duration of the lookup.
            AuthenticatedUserThreadLocal.set(user);

            List<Action> actions = new ArrayList<>();

            if (ceo instanceof AbstractPage) {
                AbstractPage page = (AbstractPage) ceo;

                try {
                    PageWorkflows pageWorkflows = getPageWorkflows(page);

                    if (pageWorkflows != null) {
                        // An admin request from a user who fails canAdminWorkflow is not rejected;
                        // it falls through to the ordinary action list below.
                        if (admin && pageWorkflows.getValueStore().canAdminWorkflow(user)) {
                            // the only allowed action for admins is selecting the workflow state
                            StateSelection selection = stateSelectionManager.getStatesSelection(pageWorkflows, true);
                            if (selection != null) {
                                actions.add(selection);
                            }
                        } else {
                            //not an admin override
                            if (workflowPermissionManager.canViewWorkflows(((AbstractPage) ceo).getSpace(), user)) {
                                // decorated checks are visible even when inactive:
                                actions.addAll(approvalManager.getDecoratedApprovalChecks(pageWorkflows, true, true));

                                // add the state selection to the actions
                                StateSelection selection = stateSelectionManager.getStatesSelection(pageWorkflows, false);
                                if (selection != null) {
                                    actions.add(selection);
                                }

                                // get the last form action
                                if (canEdit(user, page)) {
                                    addFormAction(pageWorkflows, actions);
                                }
                            }
                        }
                    }
                } catch (WorkflowException wex) {
                    // this is a workflow exception when managing the parameters, not much to do here
                }
            }

            return actions;
        } finally {
            // Restoring in finally matters because request threads are reused; without it a
            // runtime exception would leave the impersonated user on the thread.
            AuthenticatedUserThreadLocal.set(currentUser);
        }
    }

    /**
     * Runs the EDIT permission check through AccessModeService with a read-only access exemption,
     * so the check still executes while the instance is in read-only mode.
     */
    private boolean canEdit(final ConfluenceUser user, final AbstractPage page) {
        return accessModeService.withReadOnlyAccessExemption(() -> permissionManager.hasPermission(user, Permission.EDIT, page));
    }

    /**
     * Returns, without duplicates and in first-seen order, the current user, the last modifier of
     * every version in the page history, and the names the workflow value store reports as
     * involved. Names that do not resolve to a user are dropped.
     */
    @Override
    public List<ConfluenceUser> getInvolvedUsers(ContentEntityObject ceo) {

        // The container's constructor already adds the current user, so that user always comes
        // first when known.
        InvolvedUsersContainer users = new InvolvedUsersContainer();

        // get all users that have contributed to this page
        // involves getting the version summaries, so can be intensive

        List<VersionHistorySummary> summaries = pageManager.getVersionHistorySummaries(ceo);

        for (VersionHistorySummary summary : summaries) {
            users.add(summary.getLastModifierName());
        }

        // The content is cast to AbstractPage here, so callers must pass a page or blog post.
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows((AbstractPage) ceo);
        // add the users involved in the workflow
        if (pageWorkflows != null) {
            for (String userName : pageWorkflows.getValueStore().getInvolvedUsersNames()) {
                users.add(userName);
            }
        }

        return users.getUsers();
    }

    /**
     * Non-static inner class so it can reach the inherited userAccessor. The name set records each
     * name once, even when it does not resolve, so an unknown name is looked up only once. Adding
     * "alice" twice costs one lookup and gives at most one entry.
     */
    private class InvolvedUsersContainer {

        private final List<ConfluenceUser> users;
        private final Set<String> names;

        public InvolvedUsersContainer() {
            this.users = new ArrayList<>();
            this.names = new HashSet<>();
            // Anonymous requests have no username; the null check in add skips them.
            this.add(AuthenticatedUserThreadLocal.getUsername());
        }

        public void add(String name) {
            if (name == null || names.contains(name)) {
                return;
            } else {
                // The name is recorded before the lookup, so later repeats of a name that returned
                // no user are skipped as well.
                names.add(name);
            }

            ConfluenceUser user = userAccessor.getUserByName(name);
            if (user != null) {
                users.add(user);
            }
        }

        /**
         * Returns the internal list itself rather than a copy.
         */
        public List<ConfluenceUser> getUsers() {
            return users;
        }
    }

    @Override
    public String getDefaultApprovalWorkflowMarkup(String spaceKey) {
        return workflowContainerManager.getDefaultApprovalWorkflowMarkup(spaceKey);
    }

    /**
     * Turns the page's workflow parameters into a single FormAction and adds nothing when there
     * are none. Parameters without a type are skipped, so a non-empty parameter set whose types
     * are all null still adds a FormAction with zero fields.
     */
    protected void addFormAction(PageWorkflows pageWorkflows, List<Action> actions) {
        PageWorkflowParameters parameters = workflowParameterManager.getPageWorkflowParameters(pageWorkflows);

        if ((parameters == null) || parameters.isEmpty()) {
            //No parameters set, don't return an action
            return;
        }

        // The parameter count is an upper bound on the number of fields, because untyped
        // parameters are skipped.
        List<InputField> fields = new ArrayList<>(parameters.size());

        for (PageWorkflowParameter parameter : parameters) {
            if (null != parameter.getType()) {
                // The parameter type is converted to an input type; options are passed only for
                // LIST parameters and are null for every other type.
                fields.add(new InputField(parameter.getId(),
                        parameter.getName(),
                        parameter.getDescription(),
                        parameter.getValue(),
                        InputField.InputType.fromWorkflowParameterType(parameter.getType()),
                        // only expose options for list parameter types:
                        (parameter.getType() == WorkflowParameterType.LIST ? parameter.getOptions() : null)));
            }
        }

        // The third argument carries whether the page's parameter set is initialized.
        FormAction action = new FormAction(true, fields, parameters.isInitialized());
        actions.add(action);
    }

    /**
     * Page-wide messages come first, followed by the current user's own messages.
     */
    @Override
    public List<Message> getPageMessages(ContentEntityObject contentEntityObject, boolean publishedView) {
        List<Message> messages = new ArrayList<>();

        messages.addAll(getCommonMessages(contentEntityObject, publishedView));

        messages.addAll(getUserMessages(contentEntityObject, publishedView));

        return messages;
    }

    /**
     * The "both" message is always considered. The public message is added only in published view;
     * otherwise the draft message is added only if the current user can view drafts. Null messages
     * and messages with blank text are dropped.
     */
    private List<Message> getCommonMessages(ContentEntityObject contentEntityObject, boolean publishedView) {
        List<Message> commonMessages = new ArrayList<>();

        com.brineren.confluence.messaging.Message messageBoth = pageMessageManager.getBothMessage((AbstractPage) contentEntityObject, true);
        if (messageBoth != null && StringUtils.isNotBlank(messageBoth.getMessage())) {
            commonMessages.add(createMessage(messageBoth));
        }

        if (publishedView) {
            com.brineren.confluence.messaging.Message messagePublic = pageMessageManager.getPublicMessage((AbstractPage) contentEntityObject, true);
            if (messagePublic != null && StringUtils.isNotBlank(messagePublic.getMessage())) {
                commonMessages.add(createMessage(messagePublic));
            }
        } else {
            // Draft messages are shown only to users allowed to see drafts.
            if (workflowPermissionManager.canViewDrafts((AbstractPage) contentEntityObject, AuthenticatedUserThreadLocal.get())) {
                com.brineren.confluence.messaging.Message messageDraft = pageMessageManager.getDraftMessage((AbstractPage) contentEntityObject, true);
                if (messageDraft != null && StringUtils.isNotBlank(messageDraft.getMessage())) {
                    commonMessages.add(createMessage(messageDraft));
                }
            }
        }

        return commonMessages;
    }

    /**
     * Mirrors getCommonMessages but passes the current user to the message manager to get that
     * user's messages; keep the two parallel when changing either one.
     */
    private List<Message> getUserMessages(ContentEntityObject contentEntityObject, boolean publishedView) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        List<Message> userMessages = new ArrayList<>();

        com.brineren.confluence.messaging.Message messageBothUser = pageMessageManager.getBothMessage((AbstractPage) contentEntityObject, user, true);
        if (messageBothUser != null && StringUtils.isNotBlank(messageBothUser.getMessage())) {
            userMessages.add(createMessage(messageBothUser));
        }

        if (publishedView) {
            com.brineren.confluence.messaging.Message messagePublicUser = pageMessageManager.getPublicMessage((AbstractPage) contentEntityObject, user, true);
            if (messagePublicUser != null && StringUtils.isNotBlank(messagePublicUser.getMessage())) {
                userMessages.add(createMessage(messagePublicUser));
            }
        } else {
            if (workflowPermissionManager.canViewDrafts((AbstractPage) contentEntityObject, user)) {
                com.brineren.confluence.messaging.Message messageDraftUser = pageMessageManager.getDraftMessage((AbstractPage) contentEntityObject, user, true);
                if (messageDraftUser != null && StringUtils.isNotBlank(messageDraftUser.getMessage())) {
                    userMessages.add(createMessage(messageDraftUser));
                }
            }
        }

        return userMessages;
    }

    /**
     * Copies title, text and show-once flag unchanged and maps the macro style to a REST message
     * type.
     */
    private Message createMessage(com.brineren.confluence.messaging.Message message) {
        return new Message(convertMessageType(message.getStyle()), message.getTitle(), message.getMessage(), message.isShowOnce());
    }

    /**
     * Looks the parameter up by id among the page's workflow parameters, fails with "Invalid
     * parameter <id>" when it is absent, then sets the value on the parameter object and persists
     * it.
     */
    @Override
    public void setParameter(ContentEntityObject ceo, final String parameterId, final String value) throws WorkflowException {
        new WorkflowCommand(ceo) {
            @Override
            public Object doCommand(AbstractPage page, ConfluenceUser user, PageWorkflows pageWorkflows, PageState state) throws WorkflowException {
                PageWorkflowParameter parameter =  workflowParameterManager.getPageWorkflowParameters(pageWorkflows).get(parameterId);

                if (parameter == null) {
                    throw new WorkflowException("Invalid parameter " + parameterId);
                }

                if (log.isDebugEnabled()) {
                    log.debug("Workflow parameter update request with id '" + parameterId + "', current value '"
                            + parameter.getValue() + "' and new value '" + value + "'");
                }

                // The value is set on the object first because the save call below takes the
                // updated parameter object.
                parameter.setValue(value);
                workflowParameterManager.setPageWorkflowParameterValue(page, parameter);

                // setParameter ignores the command's result.
                return null;
            }
        }.execute();
    }

    /**
     * Returns null when the user can view drafts but the page has no workflow or its workflow
     * hides the status. It returns a placeholder status with states hidden when the user cannot
     * view drafts or no state can be resolved. Otherwise it returns a status filled from the
     * current state, the published state and the workflow settings.
     */
    @Override
    public PageStatus getPageStatus(ContentEntityObject ceo, boolean publishedView, boolean withMessages) {
        if (log.isDebugEnabled()) {
            log.debug("getting page status for: " + ceo + "      publishedView: " + publishedView);
        }

        AbstractPage page = (AbstractPage) ceo;

        PageStatus pageStatus = null;

        // Fetched before the permission check but used only inside it.
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows((AbstractPage) ceo);
        // the instance status panel is hidden from users who cannot view drafts
        if (workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get())) {
            if (log.isDebugEnabled()) {
                log.debug("page workflows: " + pageWorkflows);
            }

            if ((pageWorkflows == null) || !pageWorkflows.isShowPageStatus(true)) {
                return null;
            }

            State currentState = stateService.getCurrentState(page);

            if (log.isDebugEnabled()) {
                log.debug("current state: " + currentState);
            }

            // fall back to the workflow's initial state when no current state is available
            if (currentState == null) {
                if (pageWorkflows.getInitialState() != null) {
                    // The fallback state carries only the initial state's name, so fields such as
                    // expiration, tasks, approvals and assignments are whatever a bare PageState
                    // holds.
                    currentState = new PageState(pageWorkflows.getInitialState().getName());
                    if (log.isDebugEnabled()) {
                        log.debug("workflow initial state: " + currentState);
                    }
                }
            }
            // Both a state and a configured states container are needed; without either, the
            // placeholder status below is used.
            if (currentState != null && pageWorkflows.getStatesContainer() != null) {
                // The configured state definition matching the current state's name, or null if
                // none matches; it is used only for the change-due-date flag.
                com.brineren.confluence.states.model.State workflowState = pageWorkflows.getState(currentState.getName());
                pageStatus = initPageStatus(publishedView, pageWorkflows, currentState);
                State publishedState = stateService.getPublishedState(page);

                if (log.isDebugEnabled()) {
                    log.debug("published state: " + publishedState);
                }

                // In published view the alternate link points to the draft view. Its label is the
                // current state name when the current state differs from the published one, and
                // the localized "view" text when they are equal.
                if (publishedView) {
                    pageStatus.setAlternateViewUrl(appendDraftView(page.getUrlPath()));
                    if (!currentState.equals(publishedState)) {
                        pageStatus.setAlternateViewStateName(currentState.getName());
                    } else {
                        pageStatus.setAlternateViewStateName(comalaI18nBean.getText("approvalsworkflow.navlink.view"));
                    }
                }

                if (publishedState != null) {
                    pageStatus.setPublishedStateName(publishedState.getName());
                    pageStatus.setPublishedStateDescription(publishedState.getDescription());
                    pageStatus.setPublishedStateColour(publishedState.getColour());

                    // In draft view the alternate link switches to the released page only when a
                    // published state exists and differs from the current one; with no published
                    // state, no alternate link is set.
                    if (!publishedView && !publishedState.equals(currentState)) {
                        pageStatus.setAlternateViewStateName(publishedState.getName());
                        pageStatus.setAlternateViewUrl(makePrettyReleasedUrlPath(page));
                    }
                }

                // Three forms of the due date: readable text, a fixed "yyyy-MM-dd HH:mm:ss" string
                // in the server's default time zone, and an expired flag that is true once the
                // date is before the current time.
                if (currentState.getExpirationDate() != null) {
                    pageStatus.setExpirationDate(FancyDateFormatter.decorateDateTimePretty(currentState.getExpirationDate(), false));
                    pageStatus.setExpirationDateValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentState.getExpirationDate()));
                    pageStatus.setExpired(currentState.getExpirationDate().before(new Date()));
                }

                if (workflowState != null) {
                    pageStatus.setChangeExpirationDate(workflowState.isChangeDueDate());
                }

                // Task information is filled in only for logged-in users; anonymous viewers keep
                // the PageStatus defaults.
                if (AuthenticatedUserThreadLocal.get() != null) {
                    // user is logged in
                    pageStatus.setTaskable(currentState.isTaskable());
                    pageStatus.setActiveTasks(currentState.getTasks().size());
                }

                // The cast requires the state service to return a PageState; the fallback state
                // above already is one.
                if (pageWorkflows.getApprovals((PageState) currentState).size() > 0) {
                    pageStatus.setActionable(true);
                }

                // try to get the latest assignment
                if ((currentState.getApprovals() == null) || (currentState.getApprovals().size() <= 0)) {
                    List<? extends Assignment> assignments = currentState.getAssignments();

                    if ((assignments != null) && (assignments.size() > 0)) {
                        // get the most recent assignment
                        String assignee = assignments.get(assignments.size() - 1).getAssignee();

                        if (StringUtils.isNotBlank(assignee)) {
                            pageStatus.setAssignee(assignee);
                        }
                    }
                }

                if (pageWorkflows.isDisplayProgressTracker()) {
                    pageStatus.setOrderedWorkflowStates(generateOrderedWorkflowStates(currentState, pageWorkflows.getStatesContainer()));
                }
            }
        }

        // Placeholder status: no state name, not published, states hidden.
        if (pageStatus == null) {
            // there is no workflow on this page
            pageStatus = new PageStatus(
                    null,
                    false,
                    workflowAdvancedConfigurationManager.getUserSearchMinCharacters(),
                    documentActivityUpgradeService.isSpaceStatusUpgradeSuccess(page));
            pageStatus.setPublishedView(publishedView);
            pageStatus.setHideStates(true);
        }

        // Add messages
        if (withMessages) {
            pageStatus.addMessages(getPageMessages(page, publishedView));
        }

        if (log.isDebugEnabled()) {
            log.debug("Getting page status complete");
        }

        return pageStatus;
    }


    /**
     * Copies the current state's fields and the workflow's display settings into a new PageStatus;
     * the activity panel is always marked visible on this path.
     */
    private PageStatus initPageStatus(boolean publishedView, PageWorkflows pageWorkflows, State currentState) {
        PageStatus pageStatus = new PageStatus(
                currentState.getName(),
                currentState.isPublished(),
                workflowAdvancedConfigurationManager.getUserSearchMinCharacters(),
                documentActivityUpgradeService.isSpaceStatusUpgradeSuccess(pageWorkflows.getPage()));

        pageStatus.setHasFinalState(pageWorkflows.isRequiresFinalApproval());
        pageStatus.setVersionsCompleted(currentState.isVersionsCompleted());
        pageStatus.setUpdatePageStatus(pageWorkflows.isUpdateStatus());
        pageStatus.setStateComment(currentState.getComment());
        pageStatus.setStateDescription(currentState.getDescription());
        pageStatus.setStateColour(currentState.getColour());
        pageStatus.setAdmin(pageWorkflows.getValueStore().isAdminOverride());
        pageStatus.setPublishedView(publishedView);
        pageStatus.setPageAssignable(currentState.isAssignable());
        pageStatus.setActivityVisible(true);
        pageStatus.setAdhoc(pageWorkflows.isAdhoc());
        pageStatus.setHideStates(pageWorkflows.isHidStates());
        pageStatus.setDisplayProgressTracker(pageWorkflows.isDisplayProgressTracker());
        return pageStatus;
    }

    /**
     * Keeps the container's order and drops states flagged hideFromPath, except the current state.
     * With Draft, Review (hidden) and Approved, current Review gives [Draft, Review, Approved] and
     * current Draft gives [Draft, Approved]. If the current name is not in the container, every
     * hidden state is dropped.
     */
    protected List<String> generateOrderedWorkflowStates(State currentState, StatesContainer statesContainer) {
        LinkedList<String> orderedWorkflowStates = new LinkedList<>();
        com.brineren.confluence.states.model.State current = statesContainer.getState(currentState.getName());
        for (com.brineren.confluence.states.model.State orderedState : statesContainer.getStates()) {
            if (!orderedState.isHideFromPath() || (current != null && orderedState.getName().equals(current.getName()))) {
                orderedWorkflowStates.add(orderedState.getName());
            }
        }
        return orderedWorkflowStates;
    }

    /**
     * Picks the separator from whether a query string already exists: "/display/KEY/Page" becomes
     * "/display/KEY/Page?draft=true" and "/pages/viewpage.action?pageId=5" becomes
     * "/pages/viewpage.action?pageId=5&draft=true".
     */
    private String appendDraftView(String url) {
        StringBuffer sb = new StringBuffer(url);
        if (url.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        return sb.append("draft=true").toString();
    }

    /**
     * Blog posts and paths not starting with "/display/" use the releaseview action with the page
     * id. Other paths get "public" inserted, so "/display/KEY/Page" becomes
     * "/display/public/KEY/Page". replaceAll rewrites every occurrence of "/display/", not only
     * the prefix.
     */
    private String makePrettyReleasedUrlPath(AbstractPage page) {
        String path = page.getUrlPath();
        if (page instanceof BlogPost || !path.startsWith("/display/")) {
            path = "/pages/releaseview.action?pageId=" + page.getIdAsString();
        } else {
            path = path.replaceAll("/display/", "/display/public/");
        }
        return path;
    }

    /**
     * Maps macro style names to REST message types: NOTE becomes INFO, TIP becomes HINT, the other
     * styles map to their namesakes, and any unmatched style yields INFO.
     */
    private String convertMessageType(String type) {
        if (MacroParamStyle.INFO.param.equals(type)) {
            return Message.MessageType.INFO.toString();
        }
        if (MacroParamStyle.ERROR.param.equals(type)) {
            return Message.MessageType.ERROR.toString();
        }
        if (MacroParamStyle.GENERIC.param.equals(type)) {
            return Message.MessageType.GENERIC.toString();
        }
        if (MacroParamStyle.HINT.param.equals(type)) {
            return Message.MessageType.HINT.toString();
        }
        if (MacroParamStyle.NOTE.param.equals(type)) {
            return Message.MessageType.INFO.toString();
        }
        if (MacroParamStyle.SUCCESS.param.equals(type)) {
            return Message.MessageType.SUCCESS.toString();
        }
        if (MacroParamStyle.TIP.param.equals(type)) {
            return Message.MessageType.HINT.toString();
        }
        if (MacroParamStyle.WARNING.param.equals(type)) {
            return Message.MessageType.WARNING.toString();
        }
        return Message.MessageType.INFO.toString();
    }
}
