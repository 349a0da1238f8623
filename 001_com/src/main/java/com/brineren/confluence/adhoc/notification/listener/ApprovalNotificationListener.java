/*
 * Turns approval assignment events for pages and blog posts into emails, one per assignee. The
 * listener subscribes itself to the event publisher as soon as it is constructed and unsubscribes
 * when the container destroys the bean, so it receives events for the whole life of the bean. Both
 * event handlers delegate to processAssignedEvent, which checks the space-level
 * APPROVAL_ASSIGNMENT setting before building any email.
 */
package com.brineren.confluence.adhoc.notification.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.ApprovalAssignedNotification;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.workflow.event.approval.ApprovalAssignedEvent;
import com.opensymphony.util.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;

/**
 * Listens to approval events and sends notification emails - if required
 */
public class ApprovalNotificationListener implements DisposableBean
{
    protected final EventPublisher eventPublisher;
    protected final WorkflowNotificationConfigManager workflowNotificationConfigManager;
    protected final AdhocNotificationService adhocNotificationService;
    protected final UserAccessor userAccessor;

    public ApprovalNotificationListener( EventPublisher eventPublisher, WorkflowNotificationConfigManager workflowNotificationConfigManager,
            AdhocNotificationService adhocNotificationService, UserAccessor userAccessor )
    {
        super();
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
        this.adhocNotificationService = adhocNotificationService;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;

        //subscribe to workflows events
        eventPublisher.register( this );
    }


    /**
     * Page and blog post events share the same handling; both reach processAssignedEvent as an
     * ApprovalAssignedEvent.
     */
    @EventListener
    public void pageApprovalAssignedEvent( PageApprovalAssignedEvent event )
    {
        processAssignedEvent( event );
    }


    @EventListener
    public void blogPostApprovalAssignedEvent( BlogPostApprovalAssignedEvent event )
    {
        processAssignedEvent( event );
    }


    protected void processAssignedEvent( ApprovalAssignedEvent event )
    {
        // The content is cast to AbstractPage for its space key, id and title; content of any
        // other type would make this cast throw ClassCastException.
        AbstractPage page = (AbstractPage) event.getContent();

        //check config to see if notification is enabled, otherwise do nothing
        if ( workflowNotificationConfigManager.isNotificationEnabled( NotificationType.APPROVAL_ASSIGNMENT, page.getSpaceKey() ) )
        {
            List<String> assignees = event.getAssignment()
                    .getAssigneesUserNames();
            // Every assignee is emailed. A null or empty assignee list sends nothing.
            if ( assignees == null )
            {
                return;
            }
            // A separate email and a one-user recipient set are built per assignee, so each
            // message carries its own recipient as the assignee property; three assignee names
            // give three sendEmail calls.
            for ( String assignee : assignees )
            {
                ConfluenceUser assigneeUser = userAccessor.getUserByName( assignee );

                ApprovalAssignedNotification email = new ApprovalAssignedNotification();
                email.setEntityId( page.getId() );

                email.addContextProperty( "approvalName", event.getApprovalName() );
                email.addContextProperty( "assignee", assigneeUser );
                email.addContextProperty( "pageTitle", page.getTitle() );
                email.addContextProperty( ApprovalAssignedNotification.ACTIVITY_DESCRIPTION_I18N, "com.brineren.approval.notification.assigned.description" );
                // The assignment comment is the same for every assignee, but it is read and
                // converted again on each pass.
                String comment = event.getAssignment()
                        .getComment();
                // A null or empty comment becomes an empty string, so the property is set in every
                // case; any other comment is converted from plain text to HTML.
                email.addContextProperty( "assignmentNoteHtml", TextUtils.stringSet( comment ) ? PlainTextToHtmlConverter.toHtml( comment ) : "" );

                Set<ConfluenceUser> emailsTo = new HashSet<ConfluenceUser>();
                emailsTo.add( assigneeUser );

                adhocNotificationService.sendEmail( email, emailsTo );
            }
        }
    }


    /**
     * Unregistering here pairs with the registration in the constructor, so the publisher stops
     * delivering events once the bean is torn down.
     */
    @Override
    public void destroy() throws Exception
    {
        //unsubscribe
        eventPublisher.unregister( this );
    }

}
