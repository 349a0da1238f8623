/*
 * Turns page and blog-post create, update, move and remove events into workflow activity. Create,
 * update and move events look up the workflows that apply to the content and stop when there are
 * none. Create runs the state handler before evaluating triggers, page updates evaluate triggers
 * and persist approvals only when the id or version changed, and moves evaluate triggers and then
 * record history. Remove events only record history. Every handler catches and logs any Exception
 * or Error, so neither reaches the code that published the event.
 */
package com.brineren.confluence.workflow.listeners.triggers.content;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostMovedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.documentActivity.manager.EventHistoryManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.actions.ViewPageCookieUtils;
import com.brineren.confluence.workflow.listeners.ApprovalPersistanceHandler;
import com.brineren.confluence.workflow.listeners.StateHandler;
import com.brineren.confluence.workflow.listeners.triggers.TriggersListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentTriggersListener extends TriggersListener
{
    private static final Logger log = LoggerFactory.getLogger(ContentTriggersListener.class);

    private final StateHandler stateHandler;
    private final ApprovalPersistanceHandler approvalPersistanceHandler;
    /**
     * Kept here as well as in the superclass because the page-update path checks a feature flag
     * with it.
     */
    private final  DarkFeatureManager darkFeatureManager;

    public ContentTriggersListener(WorkflowAccessor workflowAccessor,
                                   WorkflowActionManager workflowActionManager,
                                   @ComponentImport EventPublisher eventPublisher,
                                   StateHandler stateHandler,
                                   ApprovalPersistanceHandler approvalPersistanceHandler,
                                   EventHistoryManager eventHistoryManager,
                                   @ComponentImport DarkFeatureManager darkFeatureManager)
    {
        super(workflowAccessor, workflowActionManager,eventHistoryManager,darkFeatureManager,eventPublisher);
        this.stateHandler = stateHandler;
        this.approvalPersistanceHandler = approvalPersistanceHandler;
        this.darkFeatureManager = darkFeatureManager;

    }

    /**
     * Page and blog-post creation share one handler; the move and remove event pairs below are
     * routed the same way.
     */
    @EventListener
    public void onPageCreateEvent(PageCreateEvent event)
    {
        onCreateEvent(event);
    }

    @EventListener
    public void onBlogPostCreateEvent(BlogPostCreateEvent event)
    {
        onCreateEvent(event);
    }

    private void onCreateEvent(ContentEvent event)
    {
        try {
            logEventSource(event);

            PageWorkflows pageWorkflows = getPageWorkflows(event);
            if (pageWorkflows == null) {
                return;
            }
            // The state handler is given the workflows before triggers are evaluated; keep that
            // order when adding steps here.
            stateHandler.handle(pageWorkflows);

            evaluateTriggers(pageWorkflows, event);
        } catch (Exception e) {
            // Exception and Error are both caught and only logged, so a failing handler does not
            // propagate into event dispatch; every handler in this class has this shape.
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }

    @EventListener
    public void onPageUpdateEvent(PageUpdateEvent event)
    {
        try {
            logEventSource(event);

            PageWorkflows pageWorkflows = getPageWorkflows(event);
            if (pageWorkflows == null) {
                return;
            }

            Page newPage = event.getPage();
            AbstractPage oldPage = event.getOriginalPage();

            // With no original page to compare against, triggers and approval persistence are
            // skipped; the state handler runs only when the named dark feature is enabled for all
            // users, and the method returns either way.
            if (oldPage == null) {
                if(darkFeatureManager.isFeatureEnabledForAllUsers("brineren.workflows.page.update.triggers.state.storage")){
                    stateHandler.handle(event, pageWorkflows);
                }
                return;
            }

            // Triggers fire only when the id or the version differs: an original at version 5 and
            // a new page at version 6 evaluate triggers and persist approvals, while version 5
            // against 5 with the same id does nothing.
            if (newPage.getId() != oldPage.getId() || newPage.getVersion() != oldPage.getVersion()) {
                // did something change?
                evaluateTriggers(pageWorkflows, event);
                approvalPersistanceHandler.handle(event);
            }
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }

    @EventListener
    public void onBlogPostUpdateEvent(BlogPostUpdateEvent event)
    {
        try {
            logEventSource(event);

            PageWorkflows pageWorkflows = getPageWorkflows(event);
            if (pageWorkflows == null) {
                return;
            }

            // Unlike the page path, blog-post updates have no original-version check and no
            // approval persistence; the view-draft flag is set before triggers are evaluated.
            ViewPageCookieUtils.setViewDraft(event.getBlogPost());
            evaluateTriggers(pageWorkflows, event);
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }

    @EventListener
    public void onPageMoveEvent(PageMoveEvent event)
    {
        onMoveEvent(event);
    }

    @EventListener
    public void onBlogPostMovedEvent(BlogPostMovedEvent event)
    {
        onMoveEvent(event);
    }

    private void onMoveEvent(ContentEvent event)
    {
        try {
            logEventSource(event);

            PageWorkflows pageWorkflows = getPageWorkflows(event);
            if (pageWorkflows == null) {
                return;
            }

            // The content is cast to AbstractPage; content of any other type throws
            // ClassCastException here, which the catch below logs, so neither triggers nor history
            // run for it.
            ViewPageCookieUtils.setViewDraft((AbstractPage) event.getContent());

            evaluateTriggers(pageWorkflows, event);

            // History is recorded after triggers, and only for content that has workflows, since
            // the null check above returns first.
            processHistoryEvent(event);
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }

    @EventListener
    public void onPageRemoveEvent(PageRemoveEvent event)
    {
        onRemoveEvent(event);
    }

    @EventListener
    public void onBlogPostRemoveEvent(BlogPostRemoveEvent event)
    {
        onRemoveEvent(event);
    }

    /**
     * Removal skips the workflow lookup, so history processing is invoked for every removed page
     * or blog post whether or not it has workflows.
     */
    private void onRemoveEvent(ContentEvent event)
    {
        try {
            logEventSource(event);
            processHistoryEvent(event);
        } catch (Exception e) {
            log.error("There has been an exception handling the event.", e);
        } catch (Error e) {
            log.error("There has been an error handling the event.", e);
        }
    }
}
