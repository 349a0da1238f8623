/*
 * Lets label changes on pages and blog posts drive workflows, and stops users who are not
 * administrators from removing sticky labels. An added label goes to the state handler and then to
 * trigger evaluation; a removed label is evaluated as a trigger unless it was sticky and has been
 * put back. While a sticky label is being re-added, a thread-local holds it so that a matching add
 * event handled on the same thread during the re-add is ignored rather than treated as a new
 * change.
 */
package com.brineren.confluence.workflow.listeners.triggers.labels;

import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.listeners.StateHandler;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelTriggersListener extends TriggersListener
{
    private static final Logger log = LoggerFactory.getLogger(LabelTriggersListener.class);

    private final PermissionManager permissionManager;
    private final LabelManager labelManager;
    private final StateHandler stateHandler;
    /**
     * Holds the label being re-added only for the duration of the addLabel call in
     * addLabelAgainIfSticky; because it is per thread, it matches only an add event handled on
     * that same thread.
     */
    private final ThreadLocal<Label> stickyLabelThreadLocal = new ThreadLocal<>();

    public LabelTriggersListener(WorkflowAccessor workflowAccessor,
                                 WorkflowActionManager workflowActionManager,
                                 @ComponentImport EventPublisher eventPublisher,
                                 @ComponentImport PermissionManager permissionManager,
                                 @ComponentImport LabelManager labelManager,
                                 StateHandler stateHandler,
                                 EventHistoryManager eventHistoryManager,
                                 @ComponentImport DarkFeatureManager darkFeatureManager)
    {
        super(workflowAccessor, workflowActionManager,eventHistoryManager,darkFeatureManager,eventPublisher);
        this.permissionManager = permissionManager;
        this.labelManager = labelManager;
        this.stateHandler = stateHandler;
    }

    @EventListener
    public void onLabelAddEvent(LabelAddEvent event)
    {

        try {
            logEventSource(event);

            // Only labels on AbstractPage content, that is pages and blog posts, are handled.
            if (!(event.getLabelled() instanceof AbstractPage)) {
                return;
            }

            PageWorkflows pageWorkflows = getPageWorkflows(event);
            if (pageWorkflows == null) {
                return;
            }

            if (event.getLabel().equals(stickyLabelThreadLocal.get())) {
                return; // we're adding a sticky label back
            }

            if (Namespace.isPersonal(event.getLabel())) {
                return; // it is a personal label
            }

            // State handling comes before trigger evaluation and is skipped for sticky re-adds and
            // personal labels by the returns above.
            stateHandler.handle(event, pageWorkflows);

            evaluateTriggers(pageWorkflows, event);
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }

    @EventListener
    public void onLabelRemoveEvent(LabelRemoveEvent event)
    {
        try {
            logEventSource(event);

            // This check also keeps the cast to AbstractPage in addLabelAgainIfSticky from
            // failing.
            if (!(event.getLabelled() instanceof AbstractPage)) {
                return;
            }

            PageWorkflows pageWorkflows = getPageWorkflows(event);
            if (pageWorkflows == null) {
                return;
            }

            // The sticky check comes before the personal-label check, so a sticky personal label
            // removed by a non-administrator is still restored.
            if (addLabelAgainIfSticky(pageWorkflows, event)) {
                return; // the sticky label has been added back
            }

            if (Namespace.isPersonal(event.getLabel())) {
                return; // it is a personal label
            }

            evaluateTriggers(pageWorkflows, event);
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }

    /**
     * Returns false, leaving the removal to be processed normally, when the label is not sticky or
     * the current user administers the application or the page's space; otherwise it re-adds the
     * label and returns true. For example, a sticky label removed by a space administrator stays
     * removed and reaches trigger evaluation, while the same removal by an ordinary editor is
     * undone.
     */
    private boolean addLabelAgainIfSticky(PageWorkflows pageWorkflows, LabelEvent event)
    {
        if (!pageWorkflows.isLabelSticky(event.getLabel())) {
            return false;
        }

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION)
            || permissionManager.hasPermission(user, Permission.ADMINISTER, ((AbstractPage) event.getLabelled()).getSpace())) {
            return false;
        }

        stickyLabelThreadLocal.set(event.getLabel());
        try { // the thread-local lets onLabelAddEvent ignore the re-added label
            labelManager.addLabel(event.getLabelled(), event.getLabel());
        } finally {
            // Clearing in finally stops a failed addLabel from leaving the label set on a thread
            // that may handle later events, where it would cause a genuine add of that label to be
            // skipped.
            stickyLabelThreadLocal.remove();
        }
        return true;
    }
}
