/*
 * Sends workflow state emails for two kinds of events: content assigned to a state, and a state
 * expiring. Assignment events for pages and blog posts share processAssignedEvent, which builds
 * one email and sends it to all assignees together. Expiry events go to the content's watchers,
 * with a required permission worked out by getConfluencePermissionRequired from the page workflow
 * settings and the space's history visibility. As with the approval listener, the bean registers
 * with the event publisher in its constructor and unregisters in destroy, and each handler first
 * checks the matching per-space notification setting.
 */
package com.brineren.confluence.adhoc.notification.listener;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.StateAssignedNotification;
import com.brineren.confluence.adhoc.notification.model.StateExpiredNotification;
import com.brineren.confluence.states.event.BlogPostAssignEvent;
import com.brineren.confluence.states.event.PageAssignEvent;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.event.ContentAssignEvent;
import com.brineren.workflow.event.StateExpireEvent;
import com.brineren.workflow.model.State;
import com.opensymphony.util.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;

public class StateNotificationListener implements DisposableBean
{
    protected final EventPublisher eventPublisher;
    protected final WorkflowNotificationConfigManager workflowNotificationConfigManager;
    protected final AdhocNotificationService adhocNotificationService;
    protected final UserAccessor userAccessor;
    /**
     * These two are used only by getConfluencePermissionRequired, to decide who may see an expiry
     * email.
     */
    protected final WorkflowAccessor workflowAccessor;
    protected final WorkflowConfigurationManager workflowConfigurationManager;

    public StateNotificationListener( EventPublisher eventPublisher, WorkflowNotificationConfigManager workflowNotificationConfigManager,
            AdhocNotificationService adhocNotificationService, UserAccessor userAccessor, WorkflowAccessor workflowAccessor,
            WorkflowConfigurationManager workflowConfigurationManager )
    {
        super();
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
        this.adhocNotificationService = adhocNotificationService;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
        this.workflowAccessor = workflowAccessor;
        this.workflowConfigurationManager = workflowConfigurationManager;

        //subscribe to workflows events
        eventPublisher.register( this );
    }


    @EventListener
    public void pageAssignedEvent( PageAssignEvent event )
    {
        processAssignedEvent( event );
    }


    @EventListener
    public void blogPostAssignedEvent( BlogPostAssignEvent event )
    {
        processAssignedEvent( event );
    }


    protected void processAssignedEvent( ContentAssignEvent event )
    {
        AbstractPage page = (AbstractPage) event.getContent();

        //check config to see if notification is enabled, otherwise do nothing
        if ( workflowNotificationConfigManager.isNotificationEnabled( NotificationType.STATE_ASSIGNMENT, page.getSpaceKey() ) )
        {
            // Unlike approval assignment, a single email is built once and shared by every
            // assignee, so it carries no assignee property.
            StateAssignedNotification email = new StateAssignedNotification();
            email.setEntityId( page.getId() );

            email.addContextProperty( "stateName", event.getState()
                    .getName() );
            email.addContextProperty( "pageTitle", page.getTitle() );
            email.addContextProperty( StateAssignedNotification.PAGE_PATH_KEY, page.getUrlPath() );
            email.addContextProperty( StateAssignedNotification.ACTIVITY_DESCRIPTION_I18N, "com.brineren.state.notification.assigned.description" );
            String comment = event.getAssignment()
                    .getComment();
            // Comment handling matches the approval email: a null or empty comment gives an empty
            // string, and any other comment is converted to HTML.
            email.addContextProperty( "assignmentNoteHtml", TextUtils.stringSet( comment ) ? PlainTextToHtmlConverter.toHtml( comment ) : "" );

            // As for approval assignment, every assignee is emailed here. A null list would throw
            // NullPointerException in the loop below.
            List<String> assigneeNames = event.getAssignment()
                    .getAssigneesUserNames();
            // Names are resolved to users and gathered in a HashSet, so entries that compare equal
            // receive one email rather than several.
            Set<ConfluenceUser> assignees = new HashSet<ConfluenceUser>();
            for ( String name : assigneeNames )
            {
                assignees.add( userAccessor.getUserByName( name ) );
            }

            adhocNotificationService.sendEmail( email, assignees );
        }
    }


    @EventListener
    public void stateExpiredEvent( StateExpireEvent event )
    {
        // As with assignment, the content must be an AbstractPage or this cast throws
        // ClassCastException.
        AbstractPage page = (AbstractPage) event.getContent();

        //check config to see if notification is enabled, otherwise do nothing
        if ( workflowNotificationConfigManager.isNotificationEnabled( NotificationType.STATE_EXPIRED, page.getSpaceKey() ) )
        {
            State state = event.getState();
            // The permission is worked out before the email is built, and it is passed to
            // sendEmail along with the watcher set, which no other handler in these listeners
            // does.
            Permission requiredPermission = getConfluencePermissionRequired( page, state );

            StateExpiredNotification email = new StateExpiredNotification();
            // The content is cast again, here to ContentEntityObject, which AbstractPage extends,
            // so this is the same id as page.getId().
            email.setEntityId( ((ContentEntityObject) event.getContent())
                    .getId() );
            email.addContextProperty( "stateName", state.getName() );
            email.addContextProperty( "pageTitle", page.getTitle() );
            email.addContextProperty( StateExpiredNotification.PAGE_PATH_KEY, page.getUrlPath() );
            email.addContextProperty( StateExpiredNotification.ACTIVITY_DESCRIPTION_I18N, "com.brineren.state.notification.expired.description" );

            //notify watchers
            Set<ConfluenceUser> watchers = adhocNotificationService.getContentWatchers( page, null, true, null, null );

            adhocNotificationService.sendEmail( email, watchers, requiredPermission, null );
        }
    }


    /**
     * Pairs with the register call in the constructor, so events stop reaching this bean after
     * shutdown.
     */
    @Override
    public void destroy() throws Exception
    {
        //unsubscribe
        eventPublisher.unregister( this );
    }


    /**
     * Only one case yields EDIT: the page has workflows, they require final approval, the state is
     * unpublished and the space's history visibility is CONTRIBUTORS. For example, an unpublished
     * state under final approval with any other visibility gives VIEW, and a published state gives
     * VIEW without the visibility being fetched. The short-circuit order checks pageWorkflows for
     * null before calling isRequiresFinalApproval on it, and the state is only asked isPublished
     * when final approval is required.
     */
    protected Permission getConfluencePermissionRequired( AbstractPage page, State state )
    {
        // work out if the user that belongs to this notification email is allowed to view the history
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows( page );
        if ( (pageWorkflows != null) && (pageWorkflows.isRequiresFinalApproval()) && (!state.isPublished()) )
        {
            // unpublished state while final approval is required
            WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility( page.getSpaceKey() );
            // The enum constant is compared by reference, so a null visibility falls through to
            // VIEW.
            if (WorkflowVisibilityInternal.CONTRIBUTORS == visibility) {
            // when history is contributors only --> contributor (editors) can see the comment
            return Permission.EDIT;
                
            }
            else {
                return Permission.VIEW;
            }
        }
        else
        {
            // no workflows or published state --> can be seen by all
            return Permission.VIEW;
        }
    }
}
