/*
 * Reads and changes the workflow state of Confluence pages and offers this as a service to other
 * code. Reads take the recorded state history from the state accessor and the applied workflow
 * from PageWorkflows. When nothing is recorded, they fall back to the workflow's initial state or,
 * for the published state, to the legacy final approval check, and they attach approval and
 * rejection records built from approval checks. Writes either run directly per page or are wrapped
 * in a SetStateTask started through the long-running task manager under the current user. A direct
 * change validates the transition, may create an adhoc state, issues and marks a final approval
 * when the target is final, and then records the state through the state manager.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.ipc.task.SetStateTask;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.event.UserSelectedStateEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.states.model.StateColour;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.StateSelectionManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowCustomMessageException;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.Rejection;
import com.brineren.workflow.model.StateApproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and, through the scanner's export annotation, published as an
 * OSGi service so other plugins can obtain it by its interface.
 */
@Component
@ExportAsService
public class DefaultStateService extends AbstractAdhocService implements InternalStateService
{

    private static final Logger log = LoggerFactory.getLogger(DefaultStateService.class);
    //region Dependencies

    private final PageManager pageManager;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final ApprovalManager approvalManager;
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final PermissionManager permissionManager;
    private final EventPublisher eventPublisher;
    private final TransactionTemplate transactionTemplate;
    private final SpaceManager spaceManager;
    private final LongRunningTaskManager longRunningTaskManager;
    private final AccessModeService accessModeService;
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final AttachmentManager attachmentManager;
    private final DarkFeatureManager darkFeatureManager;
    private final StateSelectionManager stateSelectionManager;
    private final ComalaI18nBean comalaI18nBean;

    //endregion

    public DefaultStateService(@ComponentImport UserAccessor userAccessor,
                               WorkflowAccessor workflowAccessor,
                               StateManager stateManager,
                               @ComponentImport PageManager pageManager,
                               StateAccessor stateAccessor,
                               @org.springframework.context.annotation.Lazy ApprovalAccessor approvalAccessor,
                               ApprovalManager approvalManager,
                               AdhocWorkflowManager adhocWorkflowManager,
                               @ComponentImport PermissionManager permissionManager,
                               @ComponentImport EventPublisher eventPublisher,
                               @ComponentImport TransactionTemplate transactionTemplate,
                               @ComponentImport SpaceManager spaceManager,
                               @ComponentImport LongRunningTaskManager longRunningTaskManager,
                               @ComponentImport AccessModeService accessModeService,
                               InternalWorkflowParameterManager workflowParameterManager,
                               @ComponentImport AttachmentManager attachmentManager,
                               @ComponentImport DarkFeatureManager darkFeatureManager,
                               StateSelectionManager stateSelectionManager,
                               ComalaI18nBean comalaI18nBean )
    {

        // The user accessor, workflow accessor and state manager go to the base class, which holds
        // them as the inherited fields used below, such as workflowAccessor, stateManager and
        // userAccessor.
        super( userAccessor, workflowAccessor, stateManager );

        this.pageManager = pageManager;
        this.stateAccessor = stateAccessor;
        // The parameter is marked lazy, so Spring injects a proxy that resolves the real approval
        // accessor on its first call rather than at construction.
        this.approvalAccessor = approvalAccessor;
        this.approvalManager = approvalManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.permissionManager = permissionManager;
        this.eventPublisher = eventPublisher;
        this.transactionTemplate = transactionTemplate;
        this.spaceManager = spaceManager;
        this.longRunningTaskManager = longRunningTaskManager;
        this.accessModeService = accessModeService;
        this.workflowParameterManager = workflowParameterManager;
        this.attachmentManager = attachmentManager;
        this.darkFeatureManager = darkFeatureManager;
        this.stateSelectionManager = stateSelectionManager;
        this.comalaI18nBean = comalaI18nBean;
    }


    @Override
    public PageState getPublishedState( ContentEntityObject content )
    {

        // Stays null when the page has no workflow or no published state can be found, and callers
        // then receive null.
        PageState publishedState = null;

        // The cast means content that is not an AbstractPage fails here with ClassCastException
        // instead of returning null.
        AbstractPage page = ( AbstractPage ) content;
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows( page );
        if ( pageWorkflows != null )
        {
            // Get the latest final state, if one has been recorded.
            publishedState = stateAccessor.getLatestFinalState( page );
            if ( publishedState == null )
            {
                // Try to infer it from the legacy final approval check
                publishedState = getLegacyPublishedState( pageWorkflows, page );
            }

            // Both sources yield a bare state; enrichment adds its approvals, the published flag
            // and a colour.
            if ( publishedState != null )
            {
                enrichPublishedState( pageWorkflows, publishedState );
            }
        }

        return publishedState;

    }


    @Override
    public PageState getStateBeforePublishedState( ContentEntityObject content )
    {
        AbstractPage page = ( AbstractPage ) content;
        // Null when there is no published state, since then nothing can precede it.
        PageState publishedState = getPublishedState( page );
        if ( publishedState == null )
        {
            return null;
        }
        // The accessor looks up the state recorded just before the given final state in the page's
        // history.
        PageState previousState = stateAccessor.getPreviousStateToFinalState( page, publishedState );
        if ( previousState != null )
        {
            // All approval checks of the page are passed; setApprovalsAndRejections keeps only
            // those whose state id matches previousState.
            setApprovalsAndRejections( Arrays.asList( approvalAccessor.getApprovalChecks( page ) ), previousState );
        }
        return previousState;
    }


    @Override
    public PageState getCurrentState( ContentEntityObject content )
    {
        AbstractPage page = ( AbstractPage ) content;

        // Get current state from content property, if this has been defined.
        PageState state = stateAccessor.getLatestState( page );

        // If not, try to get the first valid state for this page (if a workflow is applied, it must have an initial state).
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows( page );
        // The fallback applies only when nothing is recorded and a workflow applies; a page with
        // neither gets null.
        if ( state == null && pageWorkflows != null )
        {
            State initialState = pageWorkflows.getInitialState();
            if ( initialState != null )
            {
                // A state built from the initial state's name alone, not read from the page's
                // recorded history.
                state = new PageState( initialState.getName() );
            }
        }

        if ( pageWorkflows != null )
        {
            // Enrichment is applied to recorded and synthetic states alike, and the reference is
            // replaced by what it returns.
            state = pageWorkflows.getEnrichedPageState( state );
        }

        return state;
    }


    @Override
    @Deprecated
    public List<PageState> getStates( ContentEntityObject content )
    {

        AbstractPage page = ( AbstractPage ) content;

        // The page's full state history, expected oldest first because the reverse loop below
        // relies on that order.
        List<PageState> states = stateAccessor.getPageStates( page );

        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows( page );

        List<ApprovalCheck> approvalChecks = Arrays.asList( approvalAccessor.getApprovalChecks( page ) );

        // Assumes states are sorted in ascending order.
        Set<String> foundStateNames = new HashSet<String>();
        // Walking newest to oldest means the first time a name is met is its latest occurrence.
        // Example: the history Draft, Approved(a), Draft, Approved(b) reaches b first, so b may
        // stay published, while a is met second and is forced unpublished.
        for ( int i = states.size() - 1; i >= 0; i-- )
        {

            PageState state = states.get( i );

            // Each entry gets only the approvals and rejections whose check belongs to its own
            // state id.
            setApprovalsAndRejections( approvalChecks, state );

            if ( pageWorkflows != null )
            {
                state = pageWorkflows.getEnrichedPageState( state );
                state.setPublished( state.isPublished() && !foundStateNames.contains( state.getName() ) );
            }

            // Remember this state name so only its latest occurrence stays published
            foundStateNames.add( state.getName() );
        }

        return states;
    }


    @Override
    public List<StateApproval> getCurrentApprovals( ContentEntityObject content )
    {

        // Content that is not a page yields this empty list rather than an error.
        List<StateApproval> stateApprovals = new ArrayList<StateApproval>();

        if ( content instanceof AbstractPage )
        {
            AbstractPage page = ( AbstractPage ) content;
            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows( page );
            // The page's workflows are passed through even when null, and the decorated checks
            // returned by the approval manager are collected.
            stateApprovals.addAll( approvalManager.getDecoratedApprovalChecks( pageWorkflows, false, true ) );
        }

        return stateApprovals;
    }


    @Override
    public List<String> getWorkflowStateNames( ContentEntityObject content )
    {

        List<String> returnList = new ArrayList<String>();
        AbstractPage page = ( AbstractPage ) content;

        // Casting null succeeds, so a null argument reaches this guard and gets the empty list.
        if ( page != null )
        {
            try
            {
                // Unlike the other readers, this uses getWorkflows, which can throw the checked
                // WorkflowException caught below.
                PageWorkflows pageWorkflows = workflowAccessor.getWorkflows( page );
                if ( pageWorkflows != null )
                {
                    StatesContainer statesContainer = pageWorkflows.getStatesContainer();
                    // Names are added in the order the states container returns its states.
                    for ( State state : statesContainer.getStates() )
                    {
                        returnList.add( state.getName() );
                    }
                }
            } catch ( WorkflowException e )
            {
                // The failure is logged, not rethrown, so callers get whatever names were gathered
                // before it, usually none.
                log.error( "", e );
            }
        }

        return returnList;
    }


    @Override
    public LongRunningTaskId setState( String stateName,
                                       String comment,
                                       boolean runInBackground,
                                       Long... pageIds )
            throws com.brineren.workflow.WorkflowException
    {
        // Validation is on by default for this overload.
        return setState( stateName, comment, runInBackground, true, pageIds );
    }


    @Override
    public LongRunningTaskId setState( String stateName,
                                       String comment,
                                       boolean runInBackground,
                                       boolean validate,
                                       Long... pageIds )
            throws com.brineren.workflow.WorkflowException
    {
        // A foreground run updates each page in the caller's thread and returns no task id; a
        // background run returns the id of the started task instead.
        if ( !runInBackground )
        {
            for ( Long pageId : pageIds )
            {
                // Ids that resolve to no page are skipped silently. A WorkflowException on one
                // page stops the loop and leaves earlier pages already changed.
                AbstractPage content = pageManager.getAbstractPage( pageId );
                if ( content != null )
                {
                    setState( content, stateName, comment, validate );
                }
            }
            return null;
        }
        else
        {
            // The dependencies are handed to the task, which does its work later and
            // asynchronously under the long-running task manager.
            final SetStateTask task = new SetStateTask( pageManager, userAccessor, eventPublisher, stateManager, approvalManager, workflowAccessor, stateAccessor, spaceManager, transactionTemplate, stateName, accessModeServiceWrapper(), pageIds );
            // The task is started on behalf of the user authenticated on the calling thread at
            // this moment.
            return longRunningTaskManager.startLongRunningTask( AuthenticatedUserThreadLocal.get(), task );
        }
    }


    /** The read-only-mode view the background state task checks, over the host's AccessModeService. */
    private com.brineren.confluence.compatibility.readonlymode.AccessModeServiceWrapper accessModeServiceWrapper()
    {
        // A new anonymous adapter is built on each call and reads accessModeService when its
        // methods run, so a missing host service means it never reports read-only.
        return new com.brineren.confluence.compatibility.readonlymode.AccessModeServiceWrapper()
        {
            @Override
            public boolean isReadOnlyAccessModeEnabled()
            {
                // Without the host service, read-only mode is treated as off.
                return accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled();
            }

            @Override
            public <T> T withReadOnlyAccessExemption( java.util.concurrent.Callable<T> callable )
            {
                if ( accessModeService != null )
                    return accessModeService.withReadOnlyAccessExemption( callable );
                // Without a host service no exemption is needed, so the callable runs directly;
                // any exception it throws, checked or not, is wrapped in a RuntimeException.
                try
                {
                    return callable.call();
                }
                catch ( Exception e )
                {
                    throw new RuntimeException( e );
                }
            }
        };
    }


    @Override
    public LongRunningTaskId setState( String stateName, boolean override, String spaceKey )
            throws com.brineren.workflow.WorkflowException
    {

        // Space-wide variant: the override flag and space key are passed to the task, which does
        // the per-page work, while this method only starts it and returns its id.
        final SetStateTask task = new SetStateTask( pageManager, userAccessor, eventPublisher, stateManager, approvalManager, workflowAccessor, stateAccessor, spaceManager, transactionTemplate, override, stateName, spaceKey, accessModeServiceWrapper() );

        return longRunningTaskManager.startLongRunningTask( AuthenticatedUserThreadLocal.get(), task );
    }


    @Override
    public LongRunningTaskId setState( String workflowName, String stateName, boolean override, String spaceKey )
            throws com.brineren.workflow.WorkflowException
    {

        // Same as the space variant above, with a workflow name also passed to the task.
        final SetStateTask task = new SetStateTask( pageManager, userAccessor, eventPublisher, stateManager, approvalManager, workflowAccessor, stateAccessor, spaceManager, transactionTemplate, workflowName, override, stateName, spaceKey, accessModeServiceWrapper() );

        return longRunningTaskManager.startLongRunningTask( AuthenticatedUserThreadLocal.get(), task );
    }


    @Override
    public PageState setState( ContentEntityObject content,
                               String stateName,
                               String comment )
            throws com.brineren.workflow.WorkflowException
    {
        // Validation is on by default.
        return setState( content, stateName, comment, true );
    }


    @Override
    public PageState setState( ContentEntityObject content,
                               String stateName,
                               String comment,
                               boolean validate )
            throws com.brineren.workflow.WorkflowException
    {

        AbstractPage page = ( AbstractPage ) content;
        // The state is null when the workflow has no state of that name; with validation on, a
        // null state gets past only in an adhoc workflow.
        PageWorkflows pageWorkflows = getPageWorkflows( page );
        State state = pageWorkflows.getState( stateName );


        // Read before any change so that it can be passed to the up-to-date test on the latest
        // approval check below.
        PageState currentPageState = stateAccessor.getLatestState( page );
        StateChangeReason reason = null;

        // With validate false, the permission checks, the transition parameter check and the
        // user-selected event are all skipped.
        if ( validate )
        {
            // Check that we are either a workflow admin or the current user can set this state
            if ( !validateStateSelection( page, state, pageWorkflows ) )
            {
                // If not, check to see if the user can override it (admin)
                if ( canAdminWorkflow( page, AuthenticatedUserThreadLocal.get() ) && state != null )
                {
                    if ( log.isInfoEnabled() )
                    {
                        log.info( "Setting State " + stateName + " on page: " + content + " via admin override by user: " + AuthenticatedUserThreadLocal.getUsername() );
                    }
                    // The recorded reason marks this change as an admin override for the state
                    // manager and also selects the approval path below.
                    reason = StateChangeReason.ADMIN_OVERRIDE;
                }
                else
                {
                    // Also reached by an admin when the state does not exist in a non-adhoc
                    // workflow, because the override needs a known state.
                    throw new com.brineren.workflow.WorkflowException( "Invalid setState request, state: " + stateName + " is not currently valid for page " + content.getTitle() );
                }
            }

            //Check if the transition still needs required parameters
            checkTransitionParamsBeforeSetState( page, pageWorkflows, stateName );

            // Publish an event signalling that the state was selected by a user
            final StateChangeReason finalReason = reason;
            // The event is a lambda that only supplies the reason, which is null for an ordinary
            // transition. It is published before the state is set, so listeners run even if a
            // later step throws.
            eventPublisher.publish( ( UserSelectedStateEvent ) () -> finalReason );
        }

        // If the state does not exist yet, add it as an adhoc state
        if ( state == null )
        {
            // Validation has already rejected a missing state in a non-adhoc workflow, so this
            // branch is reached for adhoc workflows or when validate is false.
            if ( State.isValidStateName( stateName ) )
            {
                // The new state is added after the page's current state name, as read from the
                // workflow's value store.
                adhocWorkflowManager.addState( page, pageWorkflows.getValueStore().getPageState().getName(), stateName );
            }
            else
            {
                throw new com.brineren.workflow.WorkflowException( "Invalid state name: " + stateName );
            }

            // The workflows are reloaded so that the newly added state can be found by name.
            pageWorkflows = getPageWorkflows( page );
            state = pageWorkflows.getState( stateName );

            if ( state == null )
            {
                // Guards against the adhoc manager not producing a state with that name.
                throw new com.brineren.workflow.WorkflowException( "Could not create new state " + stateName );
            }
        }

        // Finally, set the state on the page
        ConfluenceUser user = WorkflowAuthenticatedUserThreadLocal.get();


        // issue an approval if necessary
        if ( state.isFinalState() )
        {
            // For a final target, an existing check is reused only when it is up to date for the
            // page and the state it is leaving; otherwise a fresh approval is issued.
            ApprovalCheck check = approvalAccessor.getLatestApprovalCheck( page );
            if ( check == null || !check.isCheckUpToDate( page, currentPageState, true, attachmentManager ) )
            {
                // The approval that precedes the final state is fetched or created so the forced
                // approval has something to approve.
                Approval approval = stateManager.getOrCreatePreceedingApproval( state );
                // The extra flag is used only for an admin override when the dark feature flag is
                // known and off. An absent flag defaults to true and so takes the ordinary path.
                if ( reason != null && !darkFeatureManager.isEnabledForAllUsers( "brineren.workflows.newactivity.listener.disabled" ).orElse( true ) )
                {
                    // Admin override with the activity listeners enabled: approve with the extra flag set
                    check = approvalManager.approvePage( page, approval, true, comment, user, true, true, true, true, true );
                }
                else
                {
                    // we do have to forceApproval as otherwise the above check (latestcheck isCheckUpToDate) was false
                    check = approvalManager.approvePage( page, approval, true, comment, user, true, true, true, true );
                }

            }
            // Whichever check is current, reused or newly approved, is marked as the final
            // approval before the state itself is set.
            approvalManager.markFinalApproval( page, check );
        }

        // The state manager records the state against the value store with the workflow user, the
        // comment, the read acknowledgement setting and the reason, and its resulting page state
        // is returned.
        return stateManager.setState( pageWorkflows.getValueStore(), state, true, user, comment, null, pageWorkflows.getReadAck(), reason );
    }


    @Override
    public PageState updateExpiryDate( ContentEntityObject content, Date newExpiryDate )
    {
        // Due-date validation is on by default.
        return updateExpiryDate( content, newExpiryDate, true );
    }


    @Override
    public PageState updateExpiryDate( ContentEntityObject content, Date newExpiryDate, boolean validateChangeDueDate )
    {
        AbstractPage page = ( AbstractPage ) content;
        PageState currentPageState = getCurrentState( content );
        // With validation, the current state must allow changing its due date; without it, any
        // current state can be updated. A missing current state is never updated.
        if ( currentPageState != null && ( !validateChangeDueDate || currentPageState.isChangeDueDate() ) )
        {
            currentPageState = stateManager.setExpiryDate( page, newExpiryDate );
        }
        else
        {
            // A refusal is only logged. The caller gets the unchanged current state, or null, and
            // cannot tell from the return value alone that nothing changed.
            log.error( "Attempted to set state expiry is not permitted on state: " +
                               ( ( currentPageState != null ) ? currentPageState.getName() : "null" ) +
                               " on Page: " + content + " by user:  " + AuthenticatedUserThreadLocal.getUsername()
            );
        }

        return currentPageState;
    }


    private boolean canAdminWorkflow( AbstractPage page, ConfluenceUser user ) throws com.brineren.workflow.WorkflowException
    {
        // Any one of three grants is enough: application-wide ADMINISTER, ADMINISTER on the page's
        // space, or the user's name listed among the workflow's admin users. The checks
        // short-circuit left to right, and a null user skips the last one.
        return permissionManager.hasPermission( user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION )
                || ( page.getSpace() != null && permissionManager.hasPermission( user, Permission.ADMINISTER, page.getSpace() ) )
                || ( user != null && getPageWorkflows( page ) != null && getPageWorkflows( page ).getWorkflowAdminUsers().contains( user.getName() ) );
    }


    private void checkTransitionParamsBeforeSetState( AbstractPage page,
                                                      PageWorkflows pageWorkflows,
                                                      String targetStateName )
            throws WorkflowException
    {
        // This is the recorded latest state, not the enriched current state, so a page with no
        // recorded history has no transition to check.
        PageState latestState = stateAccessor.getLatestState( page );

        if ( latestState == null )
        {
            return;
        }
        State currentState = pageWorkflows.getState( latestState.getName() );
        State targetState = pageWorkflows.getState( targetStateName );

        // Skipped when either state is unknown to the workflow, for example a new adhoc target
        // that is only created afterwards.
        if ( currentState != null && targetState != null )
        {
            // Required parameters still pending for the target block the move with a user-facing
            // error coded INVALID_PARAMETERS.
            if ( !workflowParameterManager.isTransitionAllowed( page, targetState ) )
            {
                throw new WorkflowCustomMessageException( Message.MessageType.ERROR,
                        "Error",
                        String.format( "Cannot apply move to <%s> on page <%s> with pending required parameters", targetStateName, page.getIdAsString() ),
                        true, Message.MessageCode.INVALID_PARAMETERS );
            }
        }
    }


    private boolean validateStateSelection( AbstractPage page, State state, PageWorkflows pageWorkflows )
    {

        // The checks run in order (missing state, adhoc, allowed targets, approval count, approval
        // results), and the first failure decides.
        if ( state == null && !pageWorkflows.isAdhoc() )
        {
            return false;
        }

        // Always allow adhoc transitions
        if ( pageWorkflows.isAdhoc() )
        {
            // Adhoc workflows accept any target, including a state that does not exist yet.
            return true;
        }

        // Get the states available via available transitions and allow them by default
        StateSelection stateSelection = stateSelectionManager.getStatesSelection( pageWorkflows, false );
        // No selection means no target is reachable.
        if ( stateSelection == null )
        {
            return false;
        }

        // First of all, check if the state is valid w.r.t. possible transition.
        List<State> allowedStates = stateSelection.getAllowedStates();
        if ( !allowedStates.contains( state ) )
        {
            return false;
        }

        // Approvals are counted against the enriched current state, which may be the initial state
        // when nothing is recorded.
        PageState currentState = getCurrentState( page );
        List<Approval> approvals = pageWorkflows.getApprovals( currentState );
        List<ApprovalCheck> approvalChecks = approvalAccessor.getLatestApprovalChecksStrict( page, currentState );

        // Next, every approval of the current state must have a check
        if ( approvalChecks.size() != approvals.size() )
        {
            // Example: a current state with two approvals but only one latest check fails here.
            // With zero approvals and zero checks the counts match and the loop below does
            // nothing, so the transition is allowed.
            return false;
        }

        // Next, if there are approvals, are they all ok?
        for ( ApprovalCheck approvalCheck : approvalChecks )
        {
            // Any check that is not fully approved blocks the transition.
            if ( !approvalCheck.isApproved() )
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Replaces the state's approval and rejection lists with ones built from the checks that
     * belong to that state.
     */
    public void setApprovalsAndRejections( List<ApprovalCheck> approvalChecks, PageState pageState )
    {
        // A null state or a null list is logged and leaves everything unchanged.
        if ( pageState == null )
        {
            log.error( "There is no page state to set the approvals and rejections to." );
            return;
        }

        if ( approvalChecks == null )
        {
            log.error( "ApprovalChecks list is null." );
            return;
        }

        List<com.brineren.workflow.model.Approval> approvals = new ArrayList<com.brineren.workflow.model.Approval>();
        List<Rejection> rejections = new ArrayList<Rejection>();

        for ( ApprovalCheck approvalCheck : approvalChecks )
        {
            // Only checks recorded against this exact state id count, so repeated visits to the
            // same state name keep separate approvals.
            if ( approvalCheck.getStateId() == pageState.getId() )
            {
                // A check that is still open, neither rejected nor fully approved, yields partial
                // completions, and a concluded check yields final ones. Example: on an open check,
                // one approved and one not-approved approver give one partial approval and one
                // partial rejection.
                boolean partial = true;

                // If a single rejection, then mark as not, otherwise, if all approvals, then mark as so.
                if ( approvalCheck.isRejected( true ) )
                {
                    partial = false;
                }
                else if ( approvalCheck.isApproved() )
                {
                    partial = false;
                }

                for ( com.brineren.workflow.model.Approval approver : approvalCheck.getApprovals() )
                {
                    // Any approver entry that is not approved is recorded as a rejection.
                    if ( approver.isApproved() )
                    {
                        if ( partial )
                        {
                            approvals.add( new PartialApprovalCompletion( approvalCheck.getName(), approvalCheck.getId(), approver.getPerformer(), approver.getDate(), approver.getComment(), approver.getSignatureType() ) );
                        }
                        else
                        {
                            approvals.add( new ApprovalCompletion( approvalCheck.getName(), approvalCheck.getId(), approver.getPerformer(), approver.getDate(), approver.getComment(), approver.getSignatureType() ) );
                        }
                    }
                    else
                    {
                        if ( partial )
                        {
                            rejections.add( new PartialRejectionCompletion( approvalCheck.getName(), approvalCheck.getId(), approver.getPerformer(), approver.getDate(), approver.getComment(), approver.getSignatureType() ) );
                        }
                        else
                        {
                            rejections.add( new RejectionCompletion( approvalCheck.getName(), approvalCheck.getId(), approver.getPerformer(), approver.getDate(), approver.getComment(), approver.getSignatureType() ) );
                        }
                    }
                }
            }
        }

        // The lists are set even when no check matched, leaving the state with empty lists.
        pageState.setApprovals( approvals );
        pageState.setRejections( rejections );
    }


    private void enrichPublishedState( PageWorkflows pageWorkflows, PageState publishedState )
    {
        // The state just before the published one is used to bound which approval checks belong to
        // this publication.
        PageState stateBeforePublishedState = stateAccessor.getPreviousStateToFinalState( pageWorkflows.getPage(), publishedState );

        // Only approval checks recorded before the last final state are taken, relative to the
        // state that preceded it.
        List<ApprovalCheck> approvalChecks = approvalAccessor.getApprovalChecksBeforeLastFinalState( pageWorkflows.getPage(), stateBeforePublishedState );
        setApprovalsAndRejections( approvalChecks, publishedState );
        // Marked published unconditionally, because this state came from the latest final state or
        // from the legacy lookup.
        publishedState.setPublished( true );

        State finalState = pageWorkflows.getState( publishedState.getName() );
        if ( finalState != null )
        {
            publishedState.setColour( finalState.getColour() );
        }
        else
        {
            // A published state whose name is no longer in the workflow falls back to green.
            publishedState.setColour( StateColour.GREEN.value );
        }
    }


    private PageState getLegacyPublishedState( PageWorkflows pageWorkflows, AbstractPage page )
    {
        // Legacy data: without a recorded final state, the final approval check identifies the
        // state that was approved.
        ApprovalCheck check = approvalAccessor.getFinalApprovalCheck( page );
        if ( check == null )
        {
            return null;
        }

        // The published state is the history entry right after the one the check belongs to.
        // Example: ids 10, 11, 12 with the check on 11 return state 12, while a check on 12 or on
        // an id not in the history returns null.
        int stateId = check.getStateId();
        List<PageState> states = stateAccessor.getPageStates( page );
        boolean found = false;
        for ( PageState state : states )
        {
            if ( found )
            {
                // The state is flagged and coloured here, then enriched again by
                // getPublishedState.
                state.setPublished( true );
                State finalState = pageWorkflows.getState( state.getName() );
                if ( finalState != null )
                {
                    state.setColour( finalState.getColour() );
                }
                else
                {
                    state.setColour( StateColour.GREEN.value );
                }
                return state;
            }
            if ( state.getId() == stateId )
            {
                found = true;
            }
        }

        if ( log.isDebugEnabled() )
        {
            log.info( "Could not retrieve final state for page: " + page );
        }

        // Reached when the checked state is last in the history or is not in it at all.
        return null;
    }

}
