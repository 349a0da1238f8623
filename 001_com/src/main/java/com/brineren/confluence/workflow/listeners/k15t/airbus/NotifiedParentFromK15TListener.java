/*
 * Turns a notification that a child page changed into a workflow update on its parent page. Any
 * published Properties event whose emitter matches K15T_EVENT_EMITTER names a parent page id,
 * which is looked up and wrapped in a new PageUpdateEvent. That event goes first through the
 * inherited trigger evaluation and then to ApprovalPersistanceHandler, as if the parent had been
 * edited. Input that is missing or does not resolve to a page is logged and dropped.
 */
package com.brineren.confluence.workflow.listeners.k15t.airbus;

import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.listeners.ApprovalPersistanceHandler;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifiedParentFromK15TListener extends TriggersListener {
    private static final Logger log = LoggerFactory.getLogger(NotifiedParentFromK15TListener.class);
    /**
     * Compared against the "emitter" property of each incoming Properties event. Events from other
     * emitters are ignored.
     */
    private static final String K15T_EVENT_EMITTER = "com.k15t.child.notifying.update.to.parent";
    private final PageManager pageManager;
    private final ApprovalPersistanceHandler approvalPersistanceHandler;

    public NotifiedParentFromK15TListener(WorkflowAccessor workflowAccessor,
            WorkflowActionManager workflowActionManager,
            @ComponentImport PageManager pageManager,
            ApprovalPersistanceHandler approvalPersistanceHandler,
            EventHistoryManager eventHistoryManager,
            @ComponentImport DarkFeatureManager darkFeatureManager,
            @ComponentImport EventPublisher eventPublisher) {
        super(workflowAccessor, workflowActionManager, eventHistoryManager, darkFeatureManager, eventPublisher);
        this.pageManager = pageManager;
        this.approvalPersistanceHandler = approvalPersistanceHandler;
    }

    /**
     * The listener is registered for the Properties type itself, so it receives every Properties
     * event that is published. The emitter check is the only filter.
     */
    @EventListener
    public void handleChildUpdateNotifiedToParentAsAParentUpdate(Properties properties) {
        String emitter = properties.getProperty("emitter");
        if (K15T_EVENT_EMITTER.equals(emitter)) {
            handleChildUpdateNotifiedEvent(properties);
        }
    }

    private void handleChildUpdateNotifiedEvent(Properties properties) {
        String parentPageIdToUpdate = properties.getProperty("parentPageIdToUpdate");
        if (Objects.isNull(parentPageIdToUpdate)) {
            log.warn("There was a k15t event without a parent page id to update.");
            return;
        }
        // Long.parseLong throws NumberFormatException for a non-numeric id, and nothing here
        // catches it.
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(parentPageIdToUpdate));
        if (Objects.isNull(page)) {
            log.warn("The given page id (" + parentPageIdToUpdate + ") doesn't exist ");
            return;
        }
        generatePageUpdateEvent((Page) page);
    }

    private void generatePageUpdateEvent(Page page) {
        // A PageUpdateEvent is built with this listener as its source, no original page and the
        // EDIT_PAGE trigger. The rest of the workflow code then treats it like a normal edit of
        // the parent.
        PageUpdateEvent pageUpdateEvent = new PageUpdateEvent(this,
                                                              page,
                                                              null,
                                                              false,
                                                              PageUpdateTrigger.EDIT_PAGE);
        // This path calls getPageWorkflows and evaluateTriggers directly instead of going through
        // handleEventTrigger. It therefore skips processHistoryEvent and that method's catch-all
        // for exceptions and errors.
        PageWorkflows pageWorkflows = getPageWorkflows(pageUpdateEvent);
        if (Objects.isNull(pageWorkflows)) {
            log.warn("The given page doesn't have a workflow attached.");
            return;
        }
        evaluateTriggers(pageWorkflows, pageUpdateEvent);
        // Runs only after trigger evaluation has finished, and only when the page has workflows.
        approvalPersistanceHandler.handle(pageUpdateEvent);
    }
}
