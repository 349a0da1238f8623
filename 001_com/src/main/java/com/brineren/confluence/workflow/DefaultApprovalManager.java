/*
 * Runs the approval side of a page or blog post workflow. It builds the decorated approval list
 * shown for the current state, records approve and reject decisions, assigns and unassigns
 * reviewers, and publishes the matching events. Approval checks are stored per page as one array
 * through ApprovalAccessor. Each decision or assignment either updates the latest check of the
 * current state or appends a new one, then saves the whole array, publishes events and reindexes
 * the page. Credential, comment, permission and transition-parameter checks all run before
 * anything is written. Spring must call afterPropertiesSet before any selector-based call, because
 * it fetches SelectorManager and wires it into DecoratedApprovalCheck.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.documentActivity.service.ApprovalActivityService;
import com.brineren.confluence.documentActivity.service.mapper.ApprovalCheckMapper;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.DefaultApprovalUnassignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.ApprovalStatus;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.model.Selector;
import com.brineren.confluence.workflowcontainer.model.RequireApprovalComment;
import com.brineren.workflow.event.approval.ApprovalRejectedEvent;
import com.brineren.workflow.event.approval.ApprovalUnassignedEvent;
import com.brineren.workflow.model.Selectable;
import com.brineren.workflow.model.SignatureType;
import com.opensymphony.xwork2.ActionContext;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * A Spring component. Because it is ApplicationContextAware, Spring hands it the context before
 * afterPropertiesSet runs, and afterPropertiesSet uses that context to look up SelectorManager.
 */
@Component
public class DefaultApprovalManager
		implements ApprovalManager, ApplicationContextAware, InitializingBean
{

    private static final Logger log = LoggerFactory.getLogger(DefaultApprovalManager.class);

    /**
     * Two i18n keys for the warning shown when a required approver resolves to no users. The
     * message text takes the approver and the approval name as its two parameters.
     */
    private static final String DELETED_USER_WARNING_MESSAGE = "workflows.deleted.user.warning.message";
    private static final String DELETED_USER_WARNING_DESC = "workflows.deleted.user.warning.desc";
    private final WorkflowAccessor workflowAccessor;
    private final EventPublisher eventPublisher;
    private final GroupManager groupManager;
    private final ConfluenceIndexer indexer;
    private final AttachmentManager attachmentManager;
    private final ApprovalCheckDecorator approvalCheckDecorator;
    /**
     * Not final and not injected through the constructor. It stays null until afterPropertiesSet
     * fetches it from the application context, so selector-based methods must not run before bean
     * initialisation.
     */
    private SelectorManager selectorManager;
    private final ApprovalAccessor approvalAccessor;
    private final StateAccessor stateAccessor;
    private final StateManager stateManager;
    private final PageMessageManager pageMessageManager;
    private final WorkflowActionManager workflowActionManager;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final UsersListResolver usersListResolver;
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;

    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final ApprovalActivityService approvalActivityService;
    private final DarkFeatureManager darkFeatureManager;
    private final ApprovalCheckMapper approvalCheckMapper;
    private final ComalaI18nBean comalaI18nBean;
    /**
     * Kept only so that afterPropertiesSet can look up SelectorManager from it.
     */
    private ApplicationContext applicationContext;


    public DefaultApprovalManager(WorkflowAccessor workflowAccessor,
                                  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport EventPublisher eventPublisher,
                                  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport GroupManager groupManager,
                                  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport ConfluenceIndexer indexer,
                                  @com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport AttachmentManager attachmentManager,
                                  ApprovalCheckDecorator approvalCheckDecorator,
                                  ApprovalAccessor approvalAccessor,
                                  StateAccessor stateAccessor,
                                  StateManager stateManager,
                                  PageMessageManager pageMessageManager,
                                  WorkflowActionManager workflowActionManager,
                                  WorkflowConfigurationManager workflowConfigurationManager,
                                  UsersListResolver usersListResolver,
                                  InternalWorkflowParameterManager workflowParameterManager,
                                  final ESignaturesConfigurationManager eSignaturesConfigurationManager,
                                  DocumentActivityUpgradeService documentActivityUpgradeService,
                                  final ApprovalActivityService approvalActivityService,
                                  @ComponentImport final UserAccessor userAccessor,
                                  @ComponentImport final DarkFeatureManager darkFeatureManager,
                                  ComalaI18nBean comalaI18nBean)
    {
        this.workflowAccessor = workflowAccessor;
        this.eventPublisher = eventPublisher;
        this.groupManager = groupManager;
        this.indexer = indexer;
        this.attachmentManager = attachmentManager;
        this.approvalCheckDecorator = approvalCheckDecorator;
        this.approvalAccessor = approvalAccessor;
        this.stateAccessor = stateAccessor;
        this.stateManager = stateManager;
        this.pageMessageManager = pageMessageManager;
        this.workflowActionManager = workflowActionManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.usersListResolver = usersListResolver;
        this.workflowParameterManager = workflowParameterManager;
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.approvalActivityService = approvalActivityService;
        this.darkFeatureManager = darkFeatureManager;
        // The user accessor is used only here, to build the mapper that turns approval activity
        // records into ApprovalCheck objects; it is not kept in a field.
        this.approvalCheckMapper = new ApprovalCheckMapper(userAccessor);
        this.comalaI18nBean = comalaI18nBean;
    }

    public void afterPropertiesSet() throws Exception
    {
        // Spring calls setApplicationContext before afterPropertiesSet, so applicationContext is
        // already set when this lookup runs.
        selectorManager = applicationContext.getBean(SelectorManager.class);
        // These are static setters, so every DecoratedApprovalCheck in the JVM shares this
        // decorator and selector manager. Building decorated checks depends on this wiring having
        // happened.
        DecoratedApprovalCheck.setDecorator(approvalCheckDecorator);
        DecoratedApprovalCheck.setSelectorManager(selectorManager);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns one decorated entry for each approval of the current state, sorted. An approval with
     * a stored check gets an entry built from its latest check. An approval with no check gets an
     * entry built from its definition alone. When checkApprovers is true, each required approver
     * that resolves to no user adds a warning page message. isActionRequest controls the
     * release-view flag passed to each decorated check.
     */
    public List<DecoratedApprovalCheck> getDecoratedApprovalChecks(PageWorkflows pageWorkflows, boolean checkApprovers, boolean isActionRequest)
    {
    	final ValueStore vs = pageWorkflows.getValueStore();
    	final PageState state = vs.getPageState();
        final AbstractPage page = pageWorkflows.getPage();
        List<Approval> approvals = pageWorkflows.getApprovals(state);
        List<ApprovalCheck> apvs = approvalAccessor.getLatestApprovalChecksStrict(page, state);
        if (apvs != null)
        {
        	/*
        	 * Keep only the last approval check of a name.
        	 */
        	final LinkedHashMap<String, List<ApprovalCheck>> byNameChecks = apvs.stream()
				.collect(Collectors.groupingBy(ApprovalCheck::getName, LinkedHashMap::new, Collectors.toList()));
        	// Each name's group is reduced to its last element, and LinkedHashMap keeps the order
        	// in which names first appeared. For checks A#1, B#2, A#3 the groups are A:[#1, #3]
        	// and B:[#2], so the result is [A#3, B#2].
        	final List<ApprovalCheck> filteredApvs = byNameChecks.values().stream()
				.map(v -> v.stream().reduce((first, second) -> second).orElse(null))
				.collect(Collectors.toList());
        	apvs = filteredApvs;
        }

        if (checkApprovers)
        {
            // The same checks come back in the same order; the only effect of this call is the
            // warning messages it posts for approvers that no longer resolve.
            apvs = checkApprovers(pageWorkflows, apvs);
        }

        List<DecoratedApprovalCheck> res = new ArrayList<>();
        HashSet<String> knowns = new HashSet<>();

        // A check whose name is no longer an approval of the page workflow is skipped. The names
        // that are kept go into knowns so the second loop does not add a second entry for them.
        for (ApprovalCheck check : apvs)
        {
            if (pageWorkflows.getApproval(check.getName()) == null)
            {
                continue;
            }

            // The name is recorded before decoration is attempted. A check that fails to decorate
            // is therefore left out entirely, rather than getting the fallback entry built in the
            // second loop.
            knowns.add(check.getName());
            try
            {
            	final DecoratedApprovalCheck decorated = new DecoratedApprovalCheck(vs, check,
            			pageWorkflows.getApproval(check.getName()), false, isReleaseViewAction(isActionRequest),
            			attachmentManager);
            	res.add(decorated);
            }
            catch (WorkflowException we)
            {
                // A decoration failure is logged and shown as a page warning, so the rest of the
                // list is still built.
                log.error("creating DecoratedApprovalCheck for " + check.getName(), we);
                logMessage(page, check.getName(), we.getMessage());
            }
        }

        // Approvals of the current state that have no stored check get an entry built from the
        // approval definition alone.
        for (Approval approval : approvals)
        {
            if (!knowns.contains(approval.getName()))
            {
                try
                {
                	final DecoratedApprovalCheck decorated = new DecoratedApprovalCheck(vs, approval, attachmentManager);
                    res.add(decorated);
                }
                catch (WorkflowUserException wue)
                {
                    // A WorkflowUserException is logged without its stack trace, while any other
                    // WorkflowException below is logged with it. Both post the same page warning.
                    log.error(wue.getMessage() + " in page with id \"" + page.getId() + "\"");
                    logMessage(page, approval.getName(), wue.getMessage());
                }
                catch (WorkflowException we)
                {
                    log.error(we.getMessage() + " in page with id \"" + page.getId() + "\"", we);
                    logMessage(page, approval.getName(), we.getMessage());
                }
            }
        }
        // The order comes from DecoratedApprovalCheck's own natural ordering, not from storage
        // order.
        Collections.sort(res);

        if (log.isDebugEnabled())
        {
            log.debug(apvs.toString());
            log.debug(res.toString());
        }

        return res;
    }

    /**
     * For each required approver of each check, asks the users list resolver for the matching
     * users. An empty result posts a deleted-user warning on the page naming that approver and the
     * approval. Every check is kept whatever the outcome, so the returned list matches the input.
     */
    private List<ApprovalCheck> checkApprovers(PageWorkflows pageWorkflows, List<ApprovalCheck> apvs)
    {
        List<ApprovalCheck> res = new ArrayList<>();
        for (ApprovalCheck apv : apvs)
        {
            for (String approver : apv.getRequiredApprovers())
            {
                List<ConfluenceUser> usersList = usersListResolver.getAsUsers(approver);
                if (usersList.size() == 0)
                {
                    String approvalName = apv.getName();
                    String[] params = new String[]{approver, approvalName};
                    // The approver name and the approval name fill the message's two parameters,
                    // in that order.
                    String messageText = comalaI18nBean.getText(DELETED_USER_WARNING_MESSAGE, params);

                    pageMessageManager.setMessage(pageWorkflows.getPage(), messageText, comalaI18nBean.getText(DELETED_USER_WARNING_DESC), Message.MacroParamStyle.WARNING.param, 20L);
                }
            }
            res.add(apv);
        }

        return res;
    }


    /**
     * Posts a warning page message titled "Workflow Error", attributed to the user on the current
     * thread, with the text "Error in approval <name>: <message>".
     */
    private void logMessage(AbstractPage page, String name, String we)
    {
        pageMessageManager.setMessage(page, "Workflow Error", AuthenticatedUserThreadLocal.get(),
                "Error in approval " + name + ": " + we, Message.MacroParamStyle.WARNING.param, 20L);
    }

    /**
     * Returns true only inside an action request whose XWork action name is exactly "releaseview".
     * Outside an action request, ActionContext is never read.
     */
    private boolean isReleaseViewAction(boolean isActionRequest)
    {
        if (!isActionRequest)
        {
            return false;
        }

        return "releaseview".equals(ActionContext.getContext().getActionName());
    }

    /**
     * Swaps in the given check in place of the stored check with the same id, then saves the whole
     * array. Ids are assigned as 1-based array positions by addApprovalCheck. If no id matches,
     * nothing is saved and a WorkflowException is thrown.
     */
    public void updateApprovalCheck(AbstractPage page, ApprovalCheck appr) throws WorkflowException
    {
        ApprovalCheck[] apvs = approvalAccessor.getApprovalChecks(page);
        for (int i = 0; i < apvs.length; i++)
        {
            ApprovalCheck check = apvs[i];
            if (check.getId() == appr.getId())
            {
                apvs[i] = appr;
                approvalAccessor.saveApprovalChecks(page, apvs);
                return;
            }
        }
        throw new WorkflowException("Could not find " + appr);
    }

    /**
     * Resolves the approval by name from the page's workflows and delegates. Missing workflows and
     * an unknown name both end in the same "does not exist" exception.
     */
    public ApprovalCheck approvePage(AbstractPage page, String approvalName, boolean approved, String comment,
            ConfluenceUser user, boolean byPassUserCondition, boolean userCredentialChecked, boolean passwordCredentialChecked, boolean byPassCommentRequired)
            throws WorkflowException
    {
        Approval approval = null;
        PageWorkflows wfs = workflowAccessor.getWorkflows(page);
        if (wfs != null)
        {
            approval = wfs.getApproval(approvalName);
        }
        if (approval == null)
        {
            throw new WorkflowException(" approval " + approvalName + " does not exist");
        }
        
        return approvePage(page, approval, approved, comment, user, byPassUserCondition, userCredentialChecked, passwordCredentialChecked, byPassCommentRequired);
    }

    /**
     * Works out which state this decision would move the page to: the approved state name when
     * approved, otherwise the rejected state name. It throws if workflow parameters still block
     * that transition. When the page has no state, the state is unknown, or no target is named, it
     * returns without checking. Callers run it before saving, so a blocked transition leaves
     * stored checks unchanged.
     */
    private void checkTransitionParamsBeforeApproval(AbstractPage page,
                                                     PageWorkflows pageWorkflows, boolean approved) throws WorkflowException {
        PageState pageState = stateAccessor.getLatestState(page);
        if (pageState == null){
            return;
        }
        // The current state is looked up through the states container, while the target state
        // below is looked up through pageWorkflows.getState.
        State currentState = pageWorkflows.getStatesContainer().getState(pageState.getName());
        if (currentState == null){
            return;
        }
        String nextStateName = approved ?
                currentState.getApprovedStateName() :
                currentState.getRejectedStateName();

        if (nextStateName == null){
            return;
        }
        State nextState = pageWorkflows.getState(nextStateName);
        if (nextState == null){
            return;
        }
        if (!workflowParameterManager.isTransitionAllowed(page, nextState)) {
            throw new WorkflowCustomMessageException(
                    com.brineren.confluence.workflow.rest.model.Message.MessageType.ERROR,
                    "Error",
                    String.format("Cannot apply move to <%s> on page <%s> with pending required parameters", nextStateName, page.getIdAsString()),
                    true,
                    com.brineren.confluence.workflow.rest.model.Message.MessageCode.INVALID_PARAMETERS);
        }
    }

    /**
     * Approve or reject with events published; the overload below adds the skipApproveEvent
     * switch.
     */
    public ApprovalCheck approvePage(AbstractPage page, Approval approval, boolean approved, String comment,
                                     ConfluenceUser user, boolean byPassUserCondition, boolean userCredentialChecked,
                                     boolean passwordCredentialChecked, boolean byPassCommentRequired) throws WorkflowException
    {
        return approvePage(page, approval, approved, comment, user, byPassUserCondition, userCredentialChecked, passwordCredentialChecked, byPassCommentRequired, false);
    }

    /**
     * Records one approve or reject decision by the user, in this order: credentials, required
     * comment, page state, user permission, then updating or creating the check. The transition
     * check runs right before the save. Events, value-store reset and reindexing follow. Any
     * validation failure throws before anything is stored.
     */
    public ApprovalCheck approvePage(AbstractPage page, Approval approval, boolean approved, String comment,
            ConfluenceUser user, boolean byPassUserCondition, boolean userCredentialChecked, boolean passwordCredentialChecked, boolean byPassCommentRequired, boolean skipApproveEvent)
            throws WorkflowException
    {
        PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(page);
        try
        {
            // Credential failures are logged with the custom message and rethrown unchanged,
            // before any state is touched.
            checkCredentials(userCredentialChecked, passwordCredentialChecked, approval);
        }
        catch (final WorkflowCustomMessageException e) {
            log.info("user: " + user.getName() + " pageId: " + page.getIdAsString() + " approval: " + approval.getName()
                     + " approved: " + approved+ " error: " + e.getCustomMessage().html);
            throw e;
        }

        if (!byPassCommentRequired)
        {
            final RequireApprovalComment requireApprovalComment = workflowConfigurationManager.getRequireApprovalComment(true);
            // StringUtils.isEmpty treats both null and "" as missing, so either fails when the
            // configuration says REQUIRE. A comment of only spaces passes.
            if (requireApprovalComment == RequireApprovalComment.REQUIRE && StringUtils.isEmpty(comment))
            {
                throw new WorkflowException(String.format(
                        "Cannot apply approval <%s> on page <%s> without comment",
                        approval.getName(),
                        page.getIdAsString()
                ));
            }
        }
        // A page with no state yet is first put into its workflow's initial state. The state
        // captured here is the one passed to the events published at the end.
        PageState pageState = getAndInitPageState(pageWorkflows, user);

        ApprovalCheck appr = approvalAccessor.getLatestApprovalCheckInCurrentState(page, approval.getName());
        // prevAppr keeps the latest check even after appr is set to null below. The new check then
        // takes the role, required approvers and assignee history from it.
        ApprovalCheck prevAppr = appr;
        validateApproveApproval(pageWorkflows.getValueStore(), user, approval, byPassUserCondition, appr);
        // The user's role comes from the previous check and is null when there is none.
        String rolename = prevAppr != null ? prevAppr.getRolename(user.getName()) : null;
        String eSigType = eSignaturesConfigurationManager.getESignaturesCredentials();
        // The Approver records the approval name, user, role, current time, comment, decision, the
        // approval's credential type and the configured e-signature credentials.
        Approver approver = new Approver(approval.getName(), user.getName(), rolename, new Date(), comment, approved,
           approval.getCredentials(), ESignatureCredentials.Credentials.fromString(eSigType));

        if (appr != null)
        {
            // The minimum number of approvers is refreshed on the existing check before its
            // up-to-date and approved status is read below.
            setMinimumRequiredApprovers(pageWorkflows.getValueStore(), approval, appr);
            if (appr.isCheckUpToDate(page, stateAccessor.getLatestState(page), true, attachmentManager))
            {
            	if (appr.isApproved())
            	{
            		if (approved)
            		{
            			// do not add another approver if approval is already approved
            			return appr;
            		}
            		else
            		{
            			/*
            			 * A rejection on an approval that has been approved creates a new approval check
            			 */
            			appr = null;
            		}
            	}
            	else if (appr.isRejected(true))
            	{
            		if (!approved)
            		{
            			// do not add another approver if approval is already rejected
            			return appr;
            		}
            		else
            		{
            			/*
            			 * An approval on an approval that has been rejected creates a new approval check
            			 */
            			appr = null;
            		}
            	}
            	
            }
            else
            {
                // The stored check no longer matches the page's current version, state or
                // attachments, so the decision goes into a new check.
                appr = null;
            }
        }
        // When appendApprover returns false, the else branch builds a new check, just as it does
        // when appr is null.
        if (appr != null && appr.appendApprover(approver))
        {
            // The appended check is moved to the page's latest state and current version so it
            // matches the page as of this decision.
            appr.setState(stateAccessor.getLatestState(page));
            appr.setVersion(page.getVersion());
            checkTransitionParamsBeforeApproval(page, pageWorkflows, approved);
            updateApprovalCheck(page, appr);
        }
        else
        {
            // The new check starts with this approver as its first entry and records the page
            // version and the latest attachment versions.
            appr = new ApprovalCheck(approval.getName(), approval.getWeight(), page.getVersion(),
                            attachmentManager.getLatestVersionsOfAttachments(page), approver);

            // copy any pre-existing required approvers from the previous approval check
            if (prevAppr != null)
            {
                appr.setRequiredApprovers(prevAppr.getRequiredApprovers());

                // if the previous approval check was rejected, then the assignee history is preserved
                if (prevAppr.isRejected(true))
                {
                    appr.setAssigneeHistory(prevAppr.getAssigneeHistory());
                }
            }

            // The minimum is computed after the required approvers are copied. Required user names
            // from the selector then replace the copied list, but only when the selector yields at
            // least one name.
            setMinimumRequiredApprovers(pageWorkflows.getValueStore(), approval, appr);
            appr.setState(stateAccessor.getLatestState(page));
            String requiredApproverstring[] = selectorManager.getRequiredUsersNames(approval.getSelector(), pageWorkflows.getValueStore());
            if (requiredApproverstring.length > 0)
            {
                appr.setRequiredApprovers(requiredApproverstring);
            }

            // As in the update branch, the transition check comes right before the save, so a
            // blocked transition stores nothing.
            checkTransitionParamsBeforeApproval(page, pageWorkflows, approved);
            addApprovalCheck(page, appr);
        }
        // With skipApproveEvent, the check is still saved and the page still reindexed; only the
        // approve or reject events are left out.
        if (!skipApproveEvent)
        {
          publishApprovalEvent(page, appr, pageState);
        }
        // The value store's page state is reset after the events, while the listeners received the
        // pageState captured before the decision.
        pageWorkflows.getValueStore().resetPageState();
        if (log.isDebugEnabled())
        {
            log.debug(page + " got " + appr);
        }
        indexer.reIndex(page);
        if (log.isInfoEnabled())
        {
            log.info("user: " + user.getName() + " pageId: " + page.getIdAsString() + " approval: " + approval.getName() + " approved: " + approved);
        }

        return appr;
    }

    /**
     * Returns the page state held by the value store. If there is none and the workflow defines
     * states, the initial state is applied through the state manager and that new state is
     * returned. Without a states container the result stays null.
     */
    private PageState getAndInitPageState(final PageWorkflows pageWorkflows, final ConfluenceUser user) {
        PageState pageState = pageWorkflows.getValueStore().getPageState();
        if (pageState == null && pageWorkflows.getStatesContainer() != null)
        {
            State initialState = pageWorkflows.getStatesContainer().getInitialState();
            log.info("setting initial state " + initialState.getName() + " to " + pageWorkflows.getPage());
            pageState = stateManager.setState(pageWorkflows.getValueStore(), initialState, true, user, null, null, pageWorkflows.getReadAck());
        }
        return pageState;
    }

    /**
     * A null mode means validateAssignApproval runs in full.
     */
    public ApprovalCheck assignApproval(AbstractPage page, PageWorkflows pageWorkflows, String approvalName, ConfluenceUser user,
                                        String role, String comment)
            throws WorkflowException
    {
        return assignApproval(page, pageWorkflows, approvalName, user, role, comment, null);
    }

    /**
     * Validates that the target user is a valid assignee for the approval
     *
     * @param approval the Approval involved
     * @param approvalCheck the approvalCheck (could be null or a valid ApprovalCheck)
     * @param pageWorkflows the pageWorkflows
     * @param targetUser the User to be assigned
     * @param mode the assignment mode (can be null)
     * @throws WorkflowException with cause if any validation vs security constraints fails
     */
	private void validateAssignApproval(
		final Approval approval,
		final ApprovalCheck approvalCheck,
		final PageWorkflows pageWorkflows,
		final ConfluenceUser targetUser,
		final ApprovalManager.AssignApprovalMode mode)
		throws WorkflowException
	{
		// The assignability test is skipped only with BYPASS_SELECTOR_CHECKS. The exclusion,
		// permission and membership checks below still run in that mode.
		final String approvalName = approval.getName();
		final Selector selector = approval.getSelector();

		if ((mode != ApprovalManager.AssignApprovalMode.BYPASS_SELECTOR_CHECKS) && !(selector != null && selector.isSelection()) && !approval.isAssignable())
		{
			/*
			 * Only selection approvals and assignable approvals can be assigned,
			 * unless the selector checks are bypassed
			 */
			throw new WorkflowException("Approval " + approvalName + " cannot be assigned");
		}

		// Excluded users are matched by exact, case-sensitive name, while the membership checks
		// further down compare names ignoring case.
		final Collection<ConfluenceUser> excluded = approval.getStatus(pageWorkflows.getValueStore(), approvalCheck).getExcludedUserApprovers();
		for (final ConfluenceUser possibleExcludedUser : excluded)
		{
			if (possibleExcludedUser.getName().equals(targetUser.getName()))
			{
				throw new WorkflowException("User " + targetUser.getName() + " is excluded from " + approvalName + " approval");
			}
		}
		// isAllowedToAssign is read from a freshly computed status for the acting user, so this is
		// a permission check on the caller, not on the target user.
		if (!approval.getStatus(pageWorkflows.getValueStore(), approvalCheck).isAllowedToAssign())
		{
			throw new WorkflowException("User " + AuthenticatedUserThreadLocal.getUsername() + " is not allowed to assign in " + approvalName + " approval");
		}

        // With a selector, the target must match an allowed user by name, ignoring case, or belong
        // to one of the allowed groups. For example, "JSmith" matches an allowed "jsmith" without
        // any group lookup.
        if (selector != null)
        {
            final Selectable.Selector uiSelector = selectorManager.makeUiSelector(selector, pageWorkflows.getValueStore());
            final List<ConfluenceUser> allowedUsers = uiSelector.getUsers();
            final List<Group> allowedGroups = uiSelector.getGroups();

            boolean canAssignTargetUser = allowedUsers.stream()
                .anyMatch(allowedUser -> allowedUser.getName().equalsIgnoreCase(targetUser.getName()));

            if (!canAssignTargetUser)
            {
                for (Group group : allowedGroups)
                {
                    try {
                        if (targetUser != null && groupManager.hasMembership(group, targetUser))
                        {
                            canAssignTargetUser = true;
                            break;
                        }
                    } catch (Exception ex) {
                        log.error("There has been an error checking the membership of the assignee {}: {}", targetUser,
                                  ex.getMessage());
                        // If there was an error for the current group we continue trying with the rest
                        continue;
                    }
                }
            }

            if (!canAssignTargetUser)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Tried to assign: " + targetUser.getName() + " but valid assignee list is: "
                                      + allowedUsers.stream().map(Principal::getName).collect(Collectors.joining(", "))
                                      + " and valid assignee groups are: " + allowedGroups.stream().map(Group::getName).collect(Collectors.joining(", ")));
                }
                throw new WorkflowException("Approval " + approvalName + " cannot be assigned to " + targetUser.getName());
            }
        }
        else
        {
            // Without a selector, the approval status gives the possible user and group approvers.
            final ApprovalStatus approvalStatus = approval.getStatus(pageWorkflows.getValueStore(), approvalCheck);
            final Collection<ConfluenceUser> possibleUserApprovers = approvalStatus.getPossibleUserApprovers();
            final Collection<Group> possibleGroupApprovers = approvalStatus.getPossibleGroupApprovers();

            // When both collections are empty, no restriction applies and any target user passes.
            if (!possibleUserApprovers.isEmpty() || !possibleGroupApprovers.isEmpty())
            {
                boolean canAssignTargetUser = false;

                for (final ConfluenceUser possibleAssignee : possibleUserApprovers)
                {
                    if (possibleAssignee.getName().equalsIgnoreCase(targetUser.getName()))
                    {
                        canAssignTargetUser = true;
                        break;
                    }
                }
                if (!canAssignTargetUser)
                {
                    for (Group group : possibleGroupApprovers)
                    {
                        try {
                            if (targetUser != null && groupManager.hasMembership(group, targetUser))
                            {
                                canAssignTargetUser = true;
                                break;
                            }
                        } catch (Exception ex) {
                            log.error("There has been an error checking the membership of the assignee {}: {}", targetUser,
                                    ex.getMessage());

                            // If there was an error for the current group we continue trying with the rest
                            continue;
                        }
                    }
                }

                if (!canAssignTargetUser)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Tried to assign: " + targetUser.getName() + " but valid assignee list is: "
                            + possibleUserApprovers.stream().map(Principal::getName).collect(Collectors.joining(", ")) + " and valid assignee groups are: " + possibleGroupApprovers.stream().map(Group::getName).collect(Collectors.joining(", ")));
                    }
                    throw new WorkflowException("Approval " + approvalName + " cannot be assigned to " + targetUser.getName());
                }
            }
        }
	}

    /**
     * Assigns an approval check within a page workflow.
     *
     * @param page the page that contains the approval
     * @param pageWorkflows the workflow of the page
     * @param approvalName the name of the approval
     * @param assignee the reviewer to be assigned
     * @param role the role of the assigned (can be null)
     * @param comment a descriptor for the assigned
     * @param mode the assignment mode, see {@link com.brineren.confluence.workflow.ApprovalManager.AssignApprovalMode}.
     *             It can bypass the whole validation or only the selector checks (can be null).
     * @return the approval check
     *
     * @throws WorkflowException in case of error assigning the user
     */
    public ApprovalCheck assignApproval(AbstractPage page, PageWorkflows pageWorkflows, String approvalName, ConfluenceUser assignee,
                                        String role, String comment, ApprovalManager.AssignApprovalMode mode)
            throws WorkflowException {
        // Resolves the approval, validates unless mode is BYPASS_VALIDATION, and adds the assignee
        // to the latest check of the current state. If there is no such check, it creates one.
        // Either way it then publishes an assigned event and reindexes the page.
        Approval approval = pageWorkflows.getApproval(approvalName);
        if (approval == null) {
            throw new WorkflowException("Invalid approval name" + approvalName);
        }

        final Selector selector = approval.getSelector();
        PageState pageState = pageWorkflows.getValueStore().getPageState();

        ApprovalCheck appr = approvalAccessor.getLatestApprovalCheckInCurrentState(page, approval.getName());
        if (mode != ApprovalManager.AssignApprovalMode.BYPASS_VALIDATION)
        {
          validateAssignApproval(approval, appr, pageWorkflows, assignee, mode);
        }

        if (appr != null)
        {
            // An assignee who is already a required approver gets the existing check back with
            // nothing saved, published or reindexed. This return happens before a select-one
            // selector would remove earlier assignees.
            if (appr.isRequiredApprover(assignee.getName()))
            {
                return appr;
            }
            setMinimumRequiredApprovers(pageWorkflows.getValueStore(), approval, appr);
    
            //remove previously assigned users if we can not assign more
            if (selector != null && selector.isSelectOne()){
                for (String prevAssignee : appr.getRequiredApprovers()){
                    appr.removeRequiredApprover(prevAssignee, role, comment);
                    unassign(page, pageState, prevAssignee, comment, appr, false);
                }
            }
            // The limit check runs after any select-one removal. With a limit of 10, a check that
            // already lists 10 required approvers triggers the resolver's limit-reached handler
            // before an eleventh is added.
            if (appr.getRequiredApprovers().length >= usersListResolver.getMaxHandledUsers() ) {
                usersListResolver.throwMaxHandledUsersLimitReachedError();
            }
    
            appr.addRequiredApprover(assignee.getName(), role, comment);
            updateApprovalCheck(page, appr);
        }
        else
        {
            // The new check starts with no approver entry, only the required assignee, and is tied
            // to the value store's page state and the current page version.
            appr = new ApprovalCheck(approval.getName(), approval.getWeight(), page.getVersion(),
                    attachmentManager.getLatestVersionsOfAttachments(page), null);

            appr.addRequiredApprover(assignee.getName(), role, comment);

            setMinimumRequiredApprovers(pageWorkflows.getValueStore(), approval, appr);
            appr.setState(pageState);
            addApprovalCheck(page, appr);
        }

        // The assigned event carries the page state read before the change and is published for
        // both the existing-check and the new-check path.
        publishApprovalAssignEvent(page, pageState, appr, assignee, comment);
        indexer.reIndex(page);

        return appr;
    }

    /**
     * Sets the minimum number of required approvers in an approval in the approvalCheck.
     * The value is taken from the selector for selection approvals or when the approval
     * defines no minimum, otherwise from the approval itself. It can be an integer value
     * or a reference resolved through the value store.
     * Finally if the number is over 1, it is set in the approvalCheck.
     * Otherwise, min required approvers will not be set at all.
     *
     * @param valueStore the ValueStore of the workflow state
     * @param approval is the approval from where the number of minimum approvers required is obtained.
     * @param appr is the approvalCheck where the number is set.
     *
     * @throws WorkflowException when the references given in the approval are not found.
     */
    public static void setMinimumRequiredApprovers(ValueStore valueStore, final Approval approval, final ApprovalCheck appr) throws WorkflowException {
        // If the approval is of type selection the selector decides the minimum number of approvers
        final String preApprovedValue;
        // A selection selector always sets the minimum. The approval's own value is used only when
        // it is defined. Otherwise the selector's minimum is the fallback, and with no selector
        // the method leaves the check untouched.
        if((approval.getSelector() != null) && approval.getSelector().isSelection()){
            preApprovedValue = approval.getSelector().getMinimum();
        } else if(approval.getMinRequiredApprovers() == null) {
            // If the min required value is not defined, then we use selector minimum as a fallback
            if (approval.getSelector() == null) {
                return;
            }
            preApprovedValue = approval.getSelector().getMinimum();
        } else {
            preApprovedValue = approval.getMinRequiredApprovers();
        }

        int minRequired = 0;
        // If a int value is given as minimum required, then that is the one
        if(StringUtils.isNumeric(preApprovedValue)){
            minRequired = Integer.parseInt(preApprovedValue);
            // Otherwise it is a reference to a parameter or value
        } else {
            try{
                // The resolved value goes through Double and is truncated, so a referenced "4.7"
                // gives 4.
                Double value = Double.valueOf(valueStore.getValue(preApprovedValue));
                minRequired = value.intValue();
            } catch (NumberFormatException e){
                // the minimum stays 0 when the referenced value is not a number
                log.error("Value of the value reference used to set the minimum approvers in '" + approval.getName() +
                        "' approval, named '" + DefaultValueStore.parseValueReferenceIntoName(preApprovedValue) + "', is not a number.", e);
            }
        }

        // If minimum required is more than 1 we take it as a limit to approve the document
        if(minRequired > 1) {
            appr.setMinimumApproversRequired(minRequired);
        }
    }

    /**
     * Publishes the assigned event for a Page or a BlogPost. Any other content type gets no event.
     */
    private void publishApprovalAssignEvent(final AbstractPage abstractPage, final PageState pageState, final ApprovalCheck approvalCheck,
            final ConfluenceUser assignee, final String commment) {
        if (abstractPage instanceof Page)
        {
            eventPublisher.publish(new PageApprovalAssignedEvent(this, (Page) abstractPage, pageState, approvalCheck, false, assignee, commment));
        }
        else if (abstractPage instanceof BlogPost)
        {
            eventPublisher.publish(new BlogPostApprovalAssignedEvent(this, (BlogPost) abstractPage, pageState, approvalCheck, false, assignee, commment));
        }
    }

	/**
	 * Unassigning has no bypass mode: the approval must be a selection or assignable one, and the
	 * acting user must be allowed to assign in its current status.
	 */
	private void validateUnassignApproval(final Approval approval, final ApprovalCheck approvalCheck, final PageWorkflows pageWorkflows)
		throws WorkflowException
	{
		final String approvalName = approval.getName();
		final Selector selector = approval.getSelector();

		if (!(selector != null && selector.isSelection() || approval.isAssignable()))
		{
			/*
			 * Only selection approvals and assignable approvals can be unassigned
			 */
			throw new WorkflowException("Approval " + approvalName + " cannot be unassigned");
		}

		if (!approval.getStatus(pageWorkflows.getValueStore(), approvalCheck).isAllowedToAssign())
		{
			throw new WorkflowException("User " + AuthenticatedUserThreadLocal.getUsername() + " is not allowed to unassign in " + approvalName + " approval");
		}

	}

    /**
     * Un-assigns an approval check within a page workflow.
     *
     * @param page the page that contains the approval
     * @param pageWorkflows the workflow of the page
     * @param approvalName the name of the approval
     * @param assignee the reviewer to be unassigned
     * @param comment a descriptor for the un-assignment
     * @return the approval check
     *
     * @throws WorkflowException in case of error unassigning the user
     */
    public ApprovalCheck unassignApproval(AbstractPage page, PageWorkflows pageWorkflows, String approvalName, ConfluenceUser assignee,
            String comment)
            throws WorkflowException {
        // When the current state has no check for this approval, null is returned with no
        // validation and no change. Otherwise the transition check runs on the approved path
        // before the assignee is removed.
        Approval approval = pageWorkflows.getApproval(approvalName);
        if (approval == null) {
            throw new WorkflowException("Invalid approval name" + approvalName);
        }
    
        ApprovalCheck approvalCheck = approvalAccessor.getLatestApprovalCheckInCurrentState(page, approvalName);
        if (approvalCheck == null) {
            return null;
        }
        validateUnassignApproval(approval, approvalCheck, pageWorkflows);
        checkTransitionParamsBeforeApproval(page, pageWorkflows, true);
        unassign(page, pageWorkflows.getValueStore().getPageState(), assignee.getName(), comment, approvalCheck, true);

        return approvalCheck;
    }

    /**
     * unassigns an assigned approval
     * 
     * @param page the page that contains the approval
     * @param pageState is the state of the page
     * @param assignee the currently assigned reviewer
     * @param comment a descriptor for the un-assignment
     * @param apr the existing approval check
     * @param doPublish whether to publish an unassign event or not
     * @throws WorkflowException if something goes wrong
     */
    private void unassign(AbstractPage page, PageState pageState, String assignee, String comment, ApprovalCheck apr, boolean doPublish)
            throws WorkflowException {
        // Removes the assignee with an empty role and saves the array first. With doPublish, the
        // unassigned event carries the check's last assignment.
        apr.removeRequiredApprover(assignee, "", comment);
        updateApprovalCheck(page, apr);
        if (doPublish)
        {
        	final ApprovalUnassignedEvent unassignedEvent = new DefaultApprovalUnassignedEvent(
        		this, apr, page, pageState, false, apr.getLastAssignment());
            eventPublisher.publish(unassignedEvent);
            /*
             * We need to publish an approve or reject event here in case we removed all the required approvers from the apr
             */
            publishApprovalEventAfterUnAssign(page, apr, pageState);
        }
    }

    /**
     * Returns whether the user could approve this approval right now, and false on any failure.
     * Failures include a workflow lookup error, which is swallowed, no workflow, an unknown
     * approval, or failed validation.
     */
    public boolean canApprove(AbstractPage page, ConfluenceUser user, String approvalName)
    {
        PageWorkflows pageWorkflows = null;
        try
        {
            pageWorkflows = workflowAccessor.getWorkflows(page);
        }
        catch (WorkflowException e)
        {
        }
        if (pageWorkflows == null)
        {
            return false;
        }

        Approval approval = pageWorkflows.getApproval(approvalName);
        if (approval == null)
        {
            return false;
        }

        ConfluenceUser oldUser = AuthenticatedUserThreadLocal.get();
        try
        {
            // Status is computed for the user on the current thread. The given user is swapped in
            // here, and the finally block puts the previous user back even when validation throws.
            AuthenticatedUserThreadLocal.set(user);

            PageState state = pageWorkflows.getValueStore().getPageState();
            ApprovalCheck appr = approvalAccessor.getLatestApprovalCheck(page, state, approvalName, 0);
            validateApproveApproval(pageWorkflows.getValueStore(), user, approval, false, appr);
            return true;
        }
        catch (WorkflowException e)
        {
            log.error("There has been an error validating or getting approval status:" + e);
            return false;
        }
        finally
        {
            AuthenticatedUserThreadLocal.set(oldUser);
        }
    }

    /**
     * An approval with credential type NONE needs nothing. A dark feature flag enabled for all
     * users skips the check, and an absent flag counts as disabled. PASSWORD needs the password
     * flag, and USERID_AND_PASSWORD needs both flags. Any other type falls through without error.
     */
    private void checkCredentials(final boolean userCredentialChecked, final boolean passwordCredentialChecked, final Approval approve) throws WorkflowCustomMessageException {
        if (approve.getCredentials() == SignatureType.NONE)
        {return;}

        if (darkFeatureManager.isEnabledForAllUsers("galdalin.workflows.ignore.credentials").orElse(false))
        {
        	return;
        }

        // Since && binds tighter than ||, this reads as (PASSWORD and no password) or
        // (USERID_AND_PASSWORD and either flag missing). So USERID_AND_PASSWORD with only the
        // password checked still fails.
        if (approve.getCredentials() == SignatureType.PASSWORD && !passwordCredentialChecked ||
                approve.getCredentials() == SignatureType.USERID_AND_PASSWORD && (!passwordCredentialChecked || !userCredentialChecked))
        {
            throw new WorkflowCustomMessageException(
                    com.brineren.confluence.workflow.rest.model.Message.MessageType.ERROR,
                    "Error",
                    "approvalsworkflow.credentials.invalid",
                    true,
                    com.brineren.confluence.workflow.rest.model.Message.MessageCode.INVALID_CREDENTIALS);
        }
    }

    /**
     * The page must be a Page, because the cast fails for other content. Only direct children,
     * whose parent id equals this page's id, get an approve-page macro queued. With a stateName, a
     * child is also skipped unless its latest state name equals it. Without one, every direct
     * child is queued.
     */
    public void queueApproveChildren(AbstractPage page, String approvalName, String comment, String stateName)
    {
        List<Page> childrens = ((Page) page).getChildren();
        for (Page childPage : childrens)
        {
            if (childPage.getParent().getId() == page.getId())
            {
                // The approval name and comment are put into the macro text as they are.
                String macro = "{approve-page:" + approvalName + "|comment=" + comment + "}";
                if (stateName != null)
                {
                    PageState pageState = stateAccessor.getLatestState(childPage);
                    if (pageState != null && stateName.equals(pageState.getState()))
                    {
                        workflowActionManager.queueAction(childPage, macro);
                    }
                }
                else
                {
                    workflowActionManager.queueAction(childPage, macro);
                }
            }
        }
    }

    /**
     * Same as queueApproveChildren but with a reject-page macro, and every direct child is queued
     * with no state filter.
     */
    public void queueRejectChildren(AbstractPage page, String approvalName, String comment)
    {
        List<Page> childrens = ((Page) page).getChildren();
        for (Page childPage : childrens)
        {
            if (childPage.getParent().getId() == page.getId())
            {
                String macro = "{reject-page:" + approvalName + "|comment=" + comment + "}";
                workflowActionManager.queueAction(childPage, macro);
            }
        }
    }

    /**
     * Checks run in this order: the page must be the latest version, the user must not be null,
     * and the approval status must be computable. Any error computing status is rethrown as a
     * WorkflowUserException carrying the page title and reason. bypassUserCondition skips only the
     * final canApprove test.
     */
    private void validateApproveApproval(ValueStore valueStore, ConfluenceUser user, Approval approval, boolean bypassUserCondition, ApprovalCheck appr)
            throws WorkflowException
    {
        if (!valueStore.getPage().isLatestVersion())
        {
            throw new WorkflowException("Cannot approve historic version");
        }
        if (user == null)
        {
            throw new WorkflowUserException("approvalsworkflow.approvals.anonymous-not-allowed");
        }

        ApprovalStatus status;
        try
        {
            status = approval.getStatus(valueStore, appr);
        }
        catch (WorkflowException e)
        {
            log.error("Error: " + e.getMessage());
            throw new WorkflowUserException("approvalsworkflow.approvals.cannot-determine", valueStore.getPage().getTitle() + " ,reason:[" + e.getMessage() + "]");
        }

        if (!bypassUserCondition)
        {
            if (!status.isCanApprove())
            {
                throw new WorkflowUserException("approvalsworkflow.approvals.not-allowed", approval.getName(), valueStore.getPage().getTitle());
            }
        }
    }

	/**
	 * The last approver's decision picks approve or reject events. The first event, with true, is
	 * always published. A second one, with false, follows only when the check as a whole has
	 * reached approved or rejected. Content that is neither a Page nor a BlogPost gets no event.
	 */
	private void publishApprovalEvent(final AbstractPage page, final ApprovalCheck appr, final PageState pageState)
	{
		final Approver lastApprover = appr.getLastApprover();

		if (lastApprover.isApproved())
		{
			if (page instanceof Page)
			{
				eventPublisher.publish(new PageApprovalApproveEvent(this, (Page) page, pageState, appr, true));
				if (appr.isApproved())
				{
					// test if approval check is globaly approved
					eventPublisher.publish(new PageApprovalApproveEvent(this, (Page) page, pageState, appr, false));
				}
			}
			else if (page instanceof BlogPost)
			{
				eventPublisher.publish(new BlogPostApprovalApproveEvent(this, (BlogPost) page, pageState, appr, true));
				if (appr.isApproved())
				{
					// test if approval check is globaly approved
					eventPublisher.publish(new BlogPostApprovalApproveEvent(this, (BlogPost) page, pageState, appr, false));
				}
			}
		}
		else
		{
			if (page instanceof Page)
			{
				eventPublisher.publish(new PageApprovalRejectEvent(this, (Page) page, pageState, appr, true));
				if (appr.isRejected(true))
				{
					eventPublisher.publish(new PageApprovalRejectEvent(this, (Page) page, pageState, appr, false));
				}
			}
			else if (page instanceof BlogPost)
			{
				eventPublisher.publish(new BlogPostApprovalRejectEvent(this, (BlogPost) page, pageState, appr, true));
				if (appr.isRejected(true))
				{
					eventPublisher.publish(new BlogPostApprovalRejectEvent(this, (BlogPost) page, pageState, appr, false));
				}
			}
		}
	}

	/**
	 * Publishes only the overall outcome event, and only when the check is still up to date and
	 * approved or rejected. Here any content that is not a Page is cast to BlogPost, unlike
	 * publishApprovalEvent, which tests both types.
	 */
	private void publishApprovalEventAfterUnAssign(final AbstractPage page, final ApprovalCheck appr, final PageState pageState)
	{
		if (appr.isCheckUpToDate(page, pageState, true, attachmentManager))
		{
			if (appr.isApproved())
			{
				if (page instanceof Page)
				{
					eventPublisher.publish(new PageApprovalApproveEvent(this, (Page) page, pageState, appr, false));
				}
				else
				{
					eventPublisher.publish(new BlogPostApprovalApproveEvent(this, (BlogPost) page, pageState, appr, false));
				}
			}
			else if (appr.isRejected(true))
			{
				if (page instanceof Page)
				{
					eventPublisher.publish(new PageApprovalRejectEvent(this, (Page) page, pageState, appr, false));
				}
				else
				{
					eventPublisher.publish(new BlogPostApprovalRejectEvent(this, (BlogPost) page, pageState, appr, false));
				}
			}
		}
	}

	/**
	 * Records which check counts as final. A given check is used directly. With null, the page's
	 * latest check is used, and when the page has none, the stored final id is cleared.
	 */
	public void markFinalApproval(AbstractPage page, ApprovalCheck appr)
    {
        if (appr != null)
        {
            approvalAccessor.setFinalApprovalCheckId(page, appr.getId());
        }
        else
        {
            ApprovalCheck lastCheck = approvalAccessor.getLatestApprovalCheck(page);
            if (lastCheck != null)
            {
                approvalAccessor.setFinalApprovalCheckId(page, lastCheck.getId());
            }
            else
            {
                approvalAccessor.clearFinalApprovalId(page);
            }
        }
    }

    /**
     * Collects the approvals of the given state that have no completed, up-to-date check with the
     * same name. A WorkflowException is printed and whatever was collected so far is returned,
     * which may be an empty list.
     */
    public List<Approval> getUncompletedApprovals(AbstractPage page, PageState pageState)
    {
        List<Approval> uncoms = new ArrayList<>();
        try
        {
            PageWorkflows workflows = workflowAccessor.getWorkflows(page);
            if (workflows != null)
            {
                List<ApprovalCheck> approvalChecks = approvalAccessor.getLatestApprovalChecks(page);
                for (Approval approval : workflows.getApprovals(pageState))
                {
                    if (!approvalCompleted(approval, approvalChecks, page, pageState))
                    {
                        uncoms.add(approval);
                    }
                }
            }
        }
        catch (WorkflowException we)
        {
            we.printStackTrace();
        }
        return uncoms;
    }

    /**
     * the approval check loading differs depending on the 'application context'
     * once we are on the saving event, we load the approval check of the current state
     * otherwise the latest fully approved check is loaded
     *
     * @param valueStore - valuestore
     * @param approvalName - approval name
     * @param isSaving - indicates whether we are following a save event or not
     * @return the approval check expected
     */
    public ApprovalCheck getLastApprovalByName(ValueStore valueStore, String approvalName, boolean isSaving) {
        AbstractPage page = valueStore.getPage();
        ConfluenceEvent event = valueStore.getEvent();

        // While saving after a rejection of this same approval, the latest approved check is
        // returned only if it was made on the current page version. A page or blog post update
        // event makes the lookup use the previous version; for example, version 7 after an edit
        // reads checks made at version 6. Every other saving path falls back to the latest check
        // in the current state for that version.
        if (isSaving) {
            PageState state = valueStore.getPageState();
            int version = page.getVersion();
            if (event instanceof ApprovalRejectedEvent) {
                String evApprovalName = ((ApprovalRejectedEvent) event).getApprovalName();
                if (evApprovalName.equals(approvalName)) {
                    ApprovalCheck latestApprovedCheck = getLatestApprovedApprovalCheck(page, state, approvalName);
                    if (latestApprovedCheck != null && latestApprovedCheck.getVersion() == version)
                    {
                        return latestApprovedCheck;
                    }
                }
            } else if (( event instanceof PageUpdateEvent) || (event instanceof  BlogPostUpdateEvent)) {
                version--;
            }
            return approvalAccessor.getLatestApprovalCheckInCurrentState(page, approvalName, version);
        }

        // The flag defaults to true when absent, so stored checks are read only for pages not yet
        // upgraded when the flag explicitly reports false. All other cases read the latest fully
        // approved record from the approval activity service.
        if(!documentActivityUpgradeService.hasAlreadyBeenUpgraded(page) && !darkFeatureManager.isEnabledForAllUsers("brineren.workflows.oracledb.oldactivity.enabled").orElse(true)) {
            return  approvalAccessor.getLatestApprovalCheck(page, null, approvalName, 0);
        }
        return approvalCheckMapper.toApprovalCheck(approvalActivityService.getLatestFullyApproved(page.getId(), approvalName));
    }

    /**
     * True when any check is completed, has the approval's name and is up to date for the given
     * state. Checks of other names are ignored.
     */
    private boolean approvalCompleted(Approval approval, List<ApprovalCheck> approvalChecks, AbstractPage page, PageState pageState)
    {
        for (ApprovalCheck check : approvalChecks)
        {
            if (check.isCompleted())
                if (check.getName().equals(approval.getName()))
                    if (check.isCheckUpToDate(page, pageState, true, attachmentManager))
                        return true;
        }
        return false;
    }

    /**
     * The new check is given id = previous count + 1, so ids are 1-based array positions; with 3
     * stored checks the new one gets id 4. The whole array is saved and the page reindexed.
     */
    private void addApprovalCheck(AbstractPage page, ApprovalCheck appr)
    {
        ApprovalCheck[] checks = approvalAccessor.getApprovalChecks(page);
        ApprovalCheck[] newchecks = new ApprovalCheck[checks.length + 1];
        System.arraycopy(checks, 0, newchecks, 0, checks.length);
        newchecks[checks.length] = appr;
        appr.setId(checks.length + 1);
        approvalAccessor.saveApprovalChecks(page, newchecks);
        indexer.reIndex(page);
    }

    /**
     * The activity service is used only when the page has been upgraded and the flag reports
     * false; note this condition differs from the one in getLastApprovalByName. Otherwise, among
     * the stored checks of the given state, the approved one with the matching name and the
     * highest id is returned, or null if there is none.
     */
    private ApprovalCheck getLatestApprovedApprovalCheck(AbstractPage page, PageState pageState, final String approvalName) {
        if (documentActivityUpgradeService.hasAlreadyBeenUpgraded(page) && !darkFeatureManager.isEnabledForAllUsers("brineren.workflows.oracledb.oldactivity.enabled").orElse(true)) {
            return  approvalCheckMapper.toApprovalCheck(approvalActivityService.getLatestFullyApproved(page.getId(), approvalName));
        }

        final List<ApprovalCheck> checks = approvalAccessor.getApprovalChecks(page, pageState);
        final Comparator<ApprovalCheck> sortByIdAsc = Comparator.comparingInt(ApprovalCheck::getId);
        // Sorting by id descending makes the first approved name match the check with the highest id.
        return  checks.stream().sorted(sortByIdAsc.reversed())
            .filter(apr -> apr.getName().equals(approvalName))
            .filter(ApprovalCheck::isApproved)
            .findFirst()
            .orElse(null);


    }

}
