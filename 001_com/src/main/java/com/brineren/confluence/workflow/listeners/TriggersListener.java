/*
 * Receives Confluence content events and the plugin's own workflow, state, task and approval
 * events, loads the workflows that apply to the affected page or blog post, and evaluates each
 * workflow's triggers, queueing or running their actions. handleEvent drops events that have no
 * source and labels on non-content objects. It sends state-related events to StateListener before
 * the trigger loop and internal approval events to it after. Raw attachment events are turned into
 * per-attachment workflow attachment events that are republished; those classes are in the handled
 * list, so they come back through handleEvent. A sticky label removed by a non-administrator is
 * added again, and a thread local shared between the removal path and the resulting add event
 * keeps that re-add from firing triggers twice.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentVersionRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentCreateEvent;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentResolveEvent;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.metadata.atlassian.AtlassianMetadataHandler;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.brineren.confluence.states.event.BlogPostAssignEvent;
import com.brineren.confluence.states.event.BlogPostStateSelectEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCreateEvent;
import com.brineren.confluence.states.event.BlogPostUnassignEvent;
import com.brineren.confluence.states.event.PageAssignEvent;
import com.brineren.confluence.states.event.PageStateSelectEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCreateEvent;
import com.brineren.confluence.states.event.PageUnassignEvent;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.actions.ViewPageCookieUtils;
import com.brineren.confluence.workflow.events.BlogPostAllApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostAllRejectEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.InternalApprovalEvent;
import com.brineren.confluence.workflow.events.PageAllApproveEvent;
import com.brineren.confluence.workflow.events.PageAllRejectEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentChangedEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentCreateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentUpdateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentVersionRemoveEvent;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.model.TriggerEvents;
import com.brineren.workflow.event.ApprovalDueDateExpiredEvent;
import com.brineren.workflow.event.StateExpiryUpdatedEvent;
import com.brineren.workflow.event.TaskDueDateExpiredEvent;
import com.brineren.workflow.event.WorkflowPageParameterUpdatedEvent;
import com.brineren.workflow.event.approval.ApprovalUnassignedEvent;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/*
 * This listener is responsible for all events that may trigger a workflow.
 */
public class TriggersListener implements EventListener {

  private final static Logger log = Logger.getLogger(TriggersListener.class);

  /**
   * The classes returned by getHandledEventClasses, so only these event types reach handleEvent.
   * AttachmentEvent itself is not listed but its create, update and version-remove subclasses are,
   * and the WorkflowAttachment classes published by generateWorkflowAttachmentEvent are listed so
   * the derived events re-enter this listener.
   */
  private static final Class[] HANDLED_EVENTS = new Class[] {
    LabelAddEvent.class,
    LabelRemoveEvent.class,
    PageApprovalApproveEvent.class,
    PageApprovalRejectEvent.class,
    PageCreateEvent.class,
    PageUpdateEvent.class,
    PageMoveEvent.class,
    AttachmentCreateEvent.class,
    AttachmentUpdateEvent.class,
    AttachmentVersionRemoveEvent.class,
    BlogPostCreateEvent.class,
    BlogPostUpdateEvent.class,
    BlogPostApprovalApproveEvent.class,
    BlogPostApprovalRejectEvent.class,
    WorkflowCustomEvent.class,
    StateTransitionEvent.class,
    WorkflowAttachmentEvent.class,
    WorkflowAttachmentCreateEvent.class,
    WorkflowAttachmentRemoveEvent.class,
    WorkflowAttachmentUpdateEvent.class,
    WorkflowAttachmentVersionRemoveEvent.class,
    CommentCreateEvent.class,
    CommentUpdateEvent.class,
    CommentRemoveEvent.class,
    InlineCommentCreateEvent.class,
    InlineCommentResolveEvent.class,
    PageStateSelectEvent.class,
    BlogPostStateSelectEvent.class,
    BlogPostAllApproveEvent.class,
    BlogPostAllRejectEvent.class,
    PageAllApproveEvent.class,
    PageAllRejectEvent.class,
    PageAssignEvent.class,
    BlogPostAssignEvent.class,
    PageUnassignEvent.class,
    BlogPostUnassignEvent.class,
    PageApprovalAssignedEvent.class,
    BlogPostApprovalAssignedEvent.class,
    ApprovalUnassignedEvent.class,
    StateExpireEvent.class,
    ApprovalDueDateExpiredEvent.class,
    StateExpiryUpdatedEvent.class,
    PageTaskCreateEvent.class,
    BlogPostTaskCreateEvent.class,
    PageTaskAssignEvent.class,
    BlogPostTaskAssignEvent.class,
    PageTaskCompleteEvent.class,
    BlogPostTaskCompleteEvent.class,
    TaskDueDateExpiredEvent.class,
    AllTasksCompleteEvent.class,
    WorkflowPageParameterUpdatedEvent.class
  };
  
  private final WorkflowAccessor workflowAccessor;
  private final ConfluenceIndexer indexer;
  private final WorkflowActionManager workflowActionManager;
  private final PermissionManager permissionManager;
  private final AttachmentManager attachmentManager;
  private final LabelManager labelManager;
  private final EventPublisher eventPublisher;

  /**
   * Gets state-changing events before triggers run (transitions, page and blog creation, label
   * adds, all tasks complete) and internal approval events after the trigger loop.
   */
  private final StateListener stateListener;

  private final AtlassianMetadataHandler atlassianMetadataHandler;
  /**
   * Given page updates and derived workflow attachment events once triggers have been evaluated.
   */
  private final ApprovalPersistanceListener approvalPersistanceListener;
  
  /*
   * stickyLabelThreadLocal
   * When a sticky label is removed, we add it again. If we want to add it
   * however, we do not want to send the creation event (eventually sending
   * again an email or queueing another action), so we set this thread local
   * when creating the event. For the creation event, we can see that this
   * thread local is this label and we don't do anything
   */
  private ThreadLocal stickyLabelThreadLocal = new ThreadLocal();

  public TriggersListener(WorkflowAccessor workflowAccessor, ConfluenceIndexer indexer, WorkflowActionManager workflowActionManager, PermissionManager permissionManager, AttachmentManager attachmentManager, LabelManager labelManager, EventPublisher eventPublisher, StateListener stateListener, AtlassianMetadataHandler atlassianMetadataHandler, ApprovalPersistanceListener approvalPersistanceListener) {
    this.workflowAccessor = workflowAccessor;
    this.indexer = indexer;
    this.workflowActionManager = workflowActionManager;
    this.permissionManager = permissionManager;
    this.attachmentManager = attachmentManager;
    this.labelManager = labelManager;
    this.eventPublisher = eventPublisher;
    this.stateListener = stateListener;
    
    this.atlassianMetadataHandler = atlassianMetadataHandler;
    this.approvalPersistanceListener = approvalPersistanceListener;
  }

  /**
   * Dispatches one event: it picks a pre-trigger step by event type, runs every workflow's
   * triggers, then runs the post-trigger steps. Any exception or Error is logged here and never
   * thrown back to the publisher.
   */
  public void handleEvent(Event event) {
    if(event.getSource() == null) { //other node in a clustered environment
      if(log.isDebugEnabled()) {
        log.debug("Ignoring other node source event: " + event);
      }
      return;
    }

    if(log.isDebugEnabled()) {
      log.debug("Handling event: " + event);
    }

    try {
      //not interested in non piece of content
      if (event instanceof LabelEvent && !(((LabelEvent)event).getLabelled() instanceof AbstractPage)) return;

      // Passing null for the page makes the accessor resolve the content from the event itself; a
      // null result means no workflow applies, and then triggers, approval handling and
      // persistence are all skipped.
      PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(null, (ConfluenceEvent)event);
      if (pageWorkflows == null) return;

      if (event instanceof StateTransitionEvent) {

        StateTransitionEvent transitionEvent = (StateTransitionEvent)event;
        
        // When updateProperties returns true, the workflows are loaded again for the same page, so
        // StateListener and the trigger loop below work on the reloaded set rather than the
        // earlier one.
        if (atlassianMetadataHandler.updateProperties((AbstractPage)transitionEvent.getContent(), pageWorkflows)){
          pageWorkflows = this.workflowAccessor.getWorkflows(pageWorkflows.getPage(), (ConfluenceEvent)event);
        }

         stateListener.handle(transitionEvent, pageWorkflows);

      } else {

        // Raw attachment events stop here, so they never reach the trigger loop or approval
        // persistence; those steps happen when the republished workflow attachment events come
        // back through handleEvent. The content is reindexed once per raw event.
        if (event instanceof AttachmentEvent) {

          generateWorkflowAttachmentEvent((AttachmentEvent)event);
          indexer.reIndex(((AttachmentEvent)event).getContent());
          return;

        } else if (event instanceof PageCreateEvent) {

          PageCreateEvent pageCreateEvent = (PageCreateEvent)event;
          stateListener.handle(pageCreateEvent, pageWorkflows);

        } else if (event instanceof BlogPostCreateEvent) {
          BlogPostCreateEvent blogCreateEvent = (BlogPostCreateEvent) event;
          stateListener.handle(blogCreateEvent, pageWorkflows);
        } else if (event instanceof AllTasksCompleteEvent) {
          stateListener.handle((AllTasksCompleteEvent) event, pageWorkflows);
        } else if (event instanceof PageUpdateEvent) {

          PageUpdateEvent pageUpdateEvent = (PageUpdateEvent)event;
          // An update without an original page returns early, skipping triggers and approval
          // persistence.
          if(pageUpdateEvent.getOriginalPage() == null) return;

          Page newPage = pageUpdateEvent.getPage();
          AbstractPage oldPage = pageUpdateEvent.getOriginalPage();
          // Only a real new version goes on: for example, page 42 at version 7 before and after is
          // ignored, while version 7 to 8 falls through to the trigger loop.
          if(newPage.getId() == oldPage.getId() && newPage.getVersion() == oldPage.getVersion()) return;



        } else if (event instanceof PageMoveEvent) {
          
          // Page moves and blog post updates only call setViewDraft and then fall through to the
          // shared trigger loop.
          Page page = ((PageEvent)event).getPage();
          ViewPageCookieUtils.setViewDraft(page);
          
        } else if (event instanceof LabelRemoveEvent && addLabelAgainIfSticky(pageWorkflows, (LabelEvent)event)) {

          // The removal of a sticky label that was just restored stops here, so no triggers fire
          // for it. Non-sticky labels, and removals by administrators, fall through to the trigger
          // loop.
          return;

        } else if (event instanceof LabelAddEvent) {
          // The thread local only holds a label while addLabelAgainIfSticky is inside addLabel; at
          // any other time it holds null, equals returns false, and the add is handled normally.
          if (((LabelEvent)event).getLabel().equals(stickyLabelThreadLocal.get())) return; // this label was added again by us
          stateListener.handle((LabelAddEvent)event, pageWorkflows);
        } else if (event instanceof BlogPostUpdateEvent) {

          BlogPostUpdateEvent blogPostUpdateEvent = (BlogPostUpdateEvent)event;
          ViewPageCookieUtils.setViewDraft(blogPostUpdateEvent.getBlogPost());

        }

      }

      // All workflows of the content share one value store. Each workflow is evaluated separately,
      // so a failure in one is logged and the rest still run.
      ValueStore valueStore = pageWorkflows.getValueStore();
      for (Object o: pageWorkflows.getWorkflows()) {
        Workflow workflow = (Workflow) o;
        try {
          evaluateTriggers(workflow, valueStore, (ConfluenceEvent)event);
        } catch (WorkflowException e) {
          log.error("error evaluating trigger on event " + TriggerEvents.eventToString((ConfluenceEvent)event) + ": " + e.getMessage());
        } catch (Exception e) {
          log.error("error evaluating trigger on event " + TriggerEvents.eventToString((ConfluenceEvent)event), e);
        }
      }

      // Runs after the trigger loop, so triggers for an approval event have already acted before
      // StateListener handles it.
      if (event instanceof InternalApprovalEvent) {
        stateListener.handle((InternalApprovalEvent)event, pageWorkflows);
      }

      // Because raw attachment events returned earlier, the WorkflowAttachmentEvent reaching this
      // point is always one republished by generateWorkflowAttachmentEvent.
      if (event instanceof PageUpdateEvent) {
        approvalPersistanceListener.handle((PageUpdateEvent)event);
      } else if (event instanceof WorkflowAttachmentEvent) {
        approvalPersistanceListener.handle((WorkflowAttachmentEvent)event);
      }

    } catch (WorkflowException e) {
      // With debug logging on, the full stack trace is written at error level; otherwise only the
      // message is written.
      if(log.isDebugEnabled()) log.error("", e);
      else log.error(e.getMessage());
    } catch (Exception e) {
      log.error("", e);
    } catch (Error e) {
      // Errors are also caught, so a failure inside a workflow action never propagates out of the
      // event dispatch.
      log.error("", e);
    }
  }

  /**
   * Picks a constructor with the signature (Object, Attachment, AbstractPage) from the raw event
   * type, then publishes one derived event plus one WorkflowAttachmentChangedEvent per attachment.
   * A version removal becomes a full removal only when the latest version exists and
   * getAllVersions for it returns exactly one entry. If that lookup returns three, or the latest
   * version is null, a version-remove event is used instead.
   */
  private void generateWorkflowAttachmentEvent(AttachmentEvent event) {
    Constructor constructor;
    try {
      if (event instanceof AttachmentCreateEvent) {
        constructor = WorkflowAttachmentCreateEvent.class.getConstructor(Object.class, Attachment.class, AbstractPage.class);
      } else if (event instanceof AttachmentUpdateEvent) {
        constructor = WorkflowAttachmentUpdateEvent.class.getConstructor(Object.class, Attachment.class, AbstractPage.class);
      } else if (event instanceof AttachmentVersionRemoveEvent && ((AttachmentVersionRemoveEvent)event).getAttachment().getLatestVersion() != null && attachmentManager.getAllVersions((Attachment) ((AttachmentVersionRemoveEvent)event).getAttachment().getLatestVersion()).size() == 1) {
        constructor = WorkflowAttachmentRemoveEvent.class.getConstructor(Object.class, Attachment.class, AbstractPage.class);
      } else if (event instanceof AttachmentVersionRemoveEvent) {
        constructor = WorkflowAttachmentVersionRemoveEvent.class.getConstructor(Object.class, Attachment.class, AbstractPage.class);
      } else {
        log.error("invalid event " + event);
        return;
      }
    } catch (NoSuchMethodException e) {
      log.error("could not create constructor", e);
      return;
    }

    // The argument array must match the order of the getConstructor signature above: source,
    // attachment, content. If one instantiation fails, the method returns and the remaining
    // attachments get no events, not even the changed event.
    for (Object o: event.getAttachments()) {
      Attachment attachment = (Attachment) o;
      try {
        eventPublisher.publish((Event)constructor.newInstance(new Object[]{ event.getSource(), attachment, event.getContent() }));
      } catch (Exception e) {
        log.error("Error instantiating attachment event", e);
        return;
      }
      // The content is cast to AbstractPage, as the constructor signature expects.
      eventPublisher.publish(new WorkflowAttachmentChangedEvent(event.getSource(), attachment, (AbstractPage) event.getContent()));
    }
  }

  /**
   * Gets only the triggers the workflow attaches to this event, then works in two passes. First
   * every trigger is evaluated against the value store and the results are stored in flags. Then,
   * in order, each trigger that was flagged is evaluated again just before acting. A trigger
   * therefore acts only if it was true in the first pass and is still true after the actions of
   * earlier triggers in the same pass. One that was false at first never acts in this call.
   */
  private void evaluateTriggers(Workflow workflow, ValueStore valueStore, ConfluenceEvent event) throws WorkflowException {
    Trigger[] triggers = workflow.getTriggers(event);
    final boolean debug = log.isDebugEnabled();
    if(debug) {
      // reflectionToString and the two toString calls are costly, so they run only when debug is
      // on. Newlines are escaped so each entry stays on one log line.
      log.debug(event.getSource() + " fired " + ToStringBuilder.reflectionToString(event));
      log.debug(workflow.toString().replaceAll("\n", "\\\\n"));
      log.debug("triggers " + Arrays.asList(triggers).toString().replaceAll("\n", "\\\\n"));
    }

    boolean[] flags = new boolean[triggers.length];
    for (int i = 0; i < triggers.length; ++i) {
      flags[i] = triggers[i].evaluate(valueStore);
    }

    if(debug) {
      StringBuffer sb = new StringBuffer("[");
      for (int i = 0; i < triggers.length; ++i) {
        sb.append(flags[i]).append(" ");
      }
      sb.append("]");
      log.debug("Flags " + sb);
    }

    for (int i = 0; i < triggers.length; ++i) {
      if (flags[i]) {
        Trigger trigger = triggers[i];
        if (trigger.evaluate(valueStore)) {
          // Queued triggers go to the action manager's queue; others run at once on the event
          // thread, where any thrown WorkflowException reaches handleEvent's per-workflow catch.
          if (trigger.isQueue()) {
            if(log.isDebugEnabled()) log.debug("queueing trigger: " + trigger);
            workflowActionManager.queueAction(workflow, valueStore, trigger);
          } else {
            if(log.isDebugEnabled()) log.debug("executing trigger, no queueing: " + trigger);
            workflowActionManager.doAction(workflow, valueStore, trigger);
          }
        }
      }
    }
  }

  /*
   *  returns true if the sticky label was added again and no further processing is needed,
   *  false otherwise
   */
  private boolean addLabelAgainIfSticky(PageWorkflows pageWorkflows, LabelEvent event) {
    if (!pageWorkflows.isLabelSticky(event.getLabel())) return false;

    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    if (permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION) || permissionManager.hasPermission(user, Permission.ADMINISTER, ((AbstractPage)event.getLabelled()).getSpace())) return false;
    // Set before addLabel so the LabelAddEvent it produces, if delivered on this thread during the
    // call, matches in handleEvent and returns early.
    stickyLabelThreadLocal.set(event.getLabel());
    try {
      labelManager.addLabel(event.getLabelled(), event.getLabel());
    } finally {
      // Cleared in finally, even if addLabel throws, so later genuine adds of the same label on
      // this thread still fire triggers.
      stickyLabelThreadLocal.set(null);
    }
    return true;
  }

  /**
   * The event system delivers only instances of these classes to handleEvent.
   */
  public Class[] getHandledEventClasses() {
    return HANDLED_EVENTS;
  }
}
