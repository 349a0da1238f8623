/*
 * Converts Confluence and workflow events to and from RestEvent transfer objects, and gives each
 * event type the macro name it belongs to. toRest(ConfluenceEvent) finds the first class in EVENTS
 * that the event is an instance of, then reflectively calls the public toRest overload declared
 * for exactly that class. Each overload copies a fixed name string and a few fields into a
 * RestEvent subtype. fromRest(RestEvent) dispatches on the RestEvent subtype, and each typed
 * fromRest switches on the name string to rebuild an event, mostly around newly constructed Page,
 * BlogPost, Comment or Space objects. For a round trip to work, the name strings in toRest and the
 * case labels in fromRest must stay identical, and unmatched input is logged at warn level and
 * yields null.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentCreateEvent;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentResolveEvent;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportSuccessEvent;
import com.brineren.confluence.readack.events.ReadAckCompletedEventImpl;
import com.brineren.confluence.readack.events.ReadAckCreatedEventImpl;
import com.brineren.confluence.readack.events.ReadAckOverdueEventImpl;
import com.brineren.confluence.readack.events.ReadAcknowledgedEventImpl;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.DummyTaskAssignEvent;
import com.brineren.confluence.tasks.event.DummyTaskCompleteEvent;
import com.brineren.confluence.tasks.event.DummyTaskCreateEvent;
import com.brineren.confluence.tasks.event.DummyTaskDueDateExpiredEvent;
import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.brineren.confluence.tasks.event.TaskCompleteEvent;
import com.brineren.confluence.tasks.event.TaskCreateEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.DefaultApprovalUnassignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentChangedEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentCreateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentUpdateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentVersionRemoveEvent;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.events.WorkflowPageParameterUpdatedEventImpl;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.WorkflowParameter;
import com.brineren.confluence.workflow.restv2.model.RestEvent;
import com.brineren.workflow.event.TaskDueDateExpiredEvent;
import com.brineren.workflow.event.TaskEvent;
import com.brineren.workflow.event.WorkflowPageParameterUpdatedEvent;
import com.brineren.workflow.event.readack.ReadAckCompletedEvent;
import com.brineren.workflow.event.readack.ReadAckCreatedEvent;
import com.brineren.workflow.event.readack.ReadAckOverdueEvent;
import com.brineren.workflow.event.readack.ReadAcknowledgedEvent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields, so every method works only on its argument and the static constants. The
 * mapper passes itself as the source argument of each event it rebuilds.
 */
public class EventMapper implements Mapper<ConfluenceEvent,RestEvent>
{
    private static final Logger log = LoggerFactory.getLogger(EventMapper.class);

    /**
     * Content tag written into approval and read-ack transfer objects. fromRest(RestApprovalEvent)
     * treats any value other than BLOG as a page.
     */
    private static final String PAGE = "page";
    /**
     * Compared with equals in fromRest(RestApprovalEvent) to choose the BlogPost variant of an
     * approval event.
     */
    private static final String BLOG = "blog";

    /**
     * Dispatch table for toRest(ConfluenceEvent). Order matters because the first entry the event
     * is an instance of wins, so a subclass has to come before any listed supertype. Every entry
     * needs a public toRest overload whose parameter type is exactly that class, or the reflective
     * lookup throws MapperException. Adding an event type means adding it here, writing that
     * overload, and adding a branch to toMacroName if it needs a macro name.
     */
    public static final Class<? extends  ConfluenceEvent>[] EVENTS = new Class[]{
            LabelAddEvent.class, LabelRemoveEvent.class,
            PageApprovalApproveEvent.class,PageApprovalRejectEvent.class, PageApprovalAssignedEvent.class,
            BlogPostApprovalApproveEvent.class,BlogPostApprovalRejectEvent.class, BlogPostApprovalAssignedEvent.class,
            DefaultApprovalUnassignedEvent.class,
            PageCreateEvent.class, PageUpdateEvent.class, PageMoveEvent.class,
            BlogPostCreateEvent.class, BlogPostUpdateEvent.class,
            PageStateTransitionEvent.class, StateExpireEvent.class, StateExpiryUpdatedEvent.class, BlogPostStateTransitionEvent.class,
            WorkflowAttachmentCreateEvent.class, WorkflowAttachmentUpdateEvent.class,
            WorkflowAttachmentRemoveEvent.class, WorkflowAttachmentVersionRemoveEvent.class,
            WorkflowAttachmentChangedEvent.class, TaskCreateEvent.class,
            TaskAssignEvent.class, TaskCompleteEvent.class, TaskDueDateExpiredEvent.class,
            WorkflowPageParameterUpdatedEvent.class,
            CommentCreateEvent.class, CommentUpdateEvent.class, CommentRemoveEvent.class,
            InlineCommentCreateEvent.class, InlineCommentResolveEvent.class,
            WorkflowCustomEvent.class, ReadAckCompletedEvent.class, ReadAckCreatedEvent.class, ReadAckOverdueEvent.class, ReadAcknowledgedEvent.class,
            PdfExportSuccessEvent.class, PdfExportErrorEvent.class
    };


    /**
     * Walks EVENTS in order, and for the first class that matches, getMethod resolves toRest with
     * that exact parameter type and invoke calls it on this mapper. The lookup uses the listed
     * class rather than the runtime class, so a subclass of PageUpdateEvent still reaches
     * toRest(PageUpdateEvent).
     */
    public RestEvent toRest(ConfluenceEvent object) {
        for(Class<? extends ConfluenceEvent> aClass : EVENTS){
            if(aClass.isInstance(object)){
                try {
                    // Example: a LabelAddEvent matches the first entry, so this resolves
                    // toRest(LabelAddEvent) and returns a RestLabelEvent named label-added. The
                    // cast is needed because invoke returns Object.
                    return (RestEvent)this.getClass().getMethod("toRest",aClass).invoke(this,object);
                } catch (NoSuchMethodException e) {
                    // Thrown when a class is listed in EVENTS but no public toRest overload takes
                    // exactly that type.
                    throw new MapperException("toRest support for class " + aClass.getName() + " is still not implemented", e );
                } catch (InvocationTargetException e) {
                    // InvocationTargetException wraps anything the overload itself throws, such as
                    // a NullPointerException when getLabel() or getState() returns null. The cause
                    // is kept in the MapperException.
                    throw new MapperException("cannot call to toRest(" + aClass.getName() + ")", e );
                } catch (IllegalAccessException e) {
                    // getMethod only returns public methods, so this would need a public overload
                    // that reflection still cannot invoke.
                    throw new MapperException("No access trying to call toRest(" + aClass.getName() + ")", e );
                }
            }
        }

        // Every type tested in this chain is also listed in EVENTS, so the loop above has already
        // returned for any event one of these branches would match.
        if (object instanceof LabelAddEvent) {
            return toRest((LabelAddEvent) object);
        } else if (object instanceof LabelRemoveEvent) {
            return toRest((LabelRemoveEvent) object);
        } else if (object instanceof PageApprovalApproveEvent) {
            return toRest((PageApprovalApproveEvent) object);
        } else if (object instanceof PageApprovalRejectEvent) {
            return toRest((PageApprovalRejectEvent) object);
        } else if (object instanceof PageApprovalAssignedEvent) {
            return toRest((PageApprovalAssignedEvent) object);
        } else if (object instanceof BlogPostApprovalApproveEvent) {
            return toRest((BlogPostApprovalApproveEvent) object);
        } else if (object instanceof BlogPostApprovalRejectEvent) {
            return toRest((BlogPostApprovalRejectEvent) object);
        } else if (object instanceof BlogPostApprovalAssignedEvent) {
            return toRest((BlogPostApprovalAssignedEvent) object);
        } else if (object instanceof DefaultApprovalUnassignedEvent) {
            return toRest((DefaultApprovalUnassignedEvent) object);
        } else if (object instanceof PageCreateEvent) {
            return toRest((PageCreateEvent) object);
        } else if (object instanceof PageUpdateEvent) {
            return toRest((PageUpdateEvent) object);
        } else if (object instanceof PageMoveEvent) {
            return toRest((PageMoveEvent) object);
        } else if (object instanceof BlogPostCreateEvent) {
            return toRest((BlogPostCreateEvent) object);
        } else if (object instanceof BlogPostUpdateEvent) {
            return toRest((BlogPostUpdateEvent) object);
        } else if (object instanceof PageStateTransitionEvent) {
            return toRest((PageStateTransitionEvent) object);
        } else if (object instanceof StateExpireEvent) {
            return toRest((StateExpireEvent) object);
        } else if (object instanceof StateExpiryUpdatedEvent) {
            return toRest((StateExpiryUpdatedEvent) object);
        } else if (object instanceof BlogPostStateTransitionEvent) {
            return toRest((BlogPostStateTransitionEvent) object);
        } else if (object instanceof WorkflowAttachmentCreateEvent) {
            return toRest((WorkflowAttachmentCreateEvent) object);
        } else if (object instanceof WorkflowAttachmentUpdateEvent) {
            return toRest((WorkflowAttachmentUpdateEvent) object);
        } else if (object instanceof WorkflowAttachmentRemoveEvent) {
            return toRest((WorkflowAttachmentRemoveEvent) object);
        } else if (object instanceof WorkflowAttachmentVersionRemoveEvent) {
            return toRest((WorkflowAttachmentVersionRemoveEvent) object);
        } else if (object instanceof WorkflowAttachmentChangedEvent) {
            return toRest((WorkflowAttachmentChangedEvent) object);
        } else if (object instanceof TaskCreateEvent) {
            return toRest((TaskCreateEvent) object);
        } else if (object instanceof TaskAssignEvent) {
            return toRest((TaskAssignEvent) object);
        } else if (object instanceof TaskCompleteEvent) {
            return toRest((TaskCompleteEvent) object);
        } else if (object instanceof TaskDueDateExpiredEvent) {
            return toRest((TaskDueDateExpiredEvent) object);
        } else if (object instanceof WorkflowPageParameterUpdatedEvent) {
            return toRest((WorkflowPageParameterUpdatedEvent) object);
        } else if (object instanceof CommentCreateEvent) {
            return toRest((CommentCreateEvent) object);
        } else if (object instanceof CommentUpdateEvent) {
            return toRest((CommentUpdateEvent) object);
        } else if (object instanceof CommentRemoveEvent) {
            return toRest((CommentRemoveEvent) object);
        } else if (object instanceof InlineCommentCreateEvent) {
            return toRest((InlineCommentCreateEvent) object);
        } else if (object instanceof InlineCommentResolveEvent) {
            return toRest((InlineCommentResolveEvent) object);
        } else if (object instanceof ReadAckOverdueEvent) {
            return toRest((ReadAckOverdueEvent) object);
        } else if (object instanceof ReadAckCompletedEvent) {
            return toRest((ReadAckCompletedEvent) object);
        } else if (object instanceof ReadAckCreatedEvent) {
            return toRest((ReadAckCreatedEvent) object);
        } else if (object instanceof ReadAcknowledgedEvent) {
            return toRest((ReadAcknowledgedEvent) object);
        }
        // Reached when the event is an instance of no listed class, and returns null instead of
        // throwing, so callers must handle null. A null event matches nothing, and getClass() here
        // then throws NullPointerException.
        log.warn("Unknown concrete Event subclass: " + object.getClass());
        return null;
    }

    /**
     * Picks the typed fromRest overload by the runtime RestEvent subtype. The cast makes the
     * compiler bind each call to that overload instead of recursing into this method. Each
     * overload then switches on the name field.
     */
    public ConfluenceEvent fromRest(RestEvent object) {

        if (object instanceof RestEvent.RestLabelEvent) {
            return fromRest((RestEvent.RestLabelEvent) object);
        } else if (object instanceof RestEvent.RestApprovalEvent) {
            return fromRest((RestEvent.RestApprovalEvent) object);
        } else if (object instanceof RestEvent.RestContentEvent) {
            return fromRest((RestEvent.RestContentEvent) object);
        } else if (object instanceof RestEvent.RestStateEvent) {
            return fromRest((RestEvent.RestStateEvent) object);
        } else if (object instanceof RestEvent.RestAttachmentEvent) {
            return fromRest((RestEvent.RestAttachmentEvent) object);
        } else if (object instanceof RestEvent.RestTaskEvent) {
            return fromRest((RestEvent.RestTaskEvent) object);
        } else if (object instanceof RestEvent.RestWorkflowPageParameterEvent) {
            return fromRest((RestEvent.RestWorkflowPageParameterEvent) object);
        } else if (object instanceof RestEvent.RestCustomEvent) {
            return fromRest((RestEvent.RestCustomEvent) object);
        } else if (object instanceof RestEvent.RestReadAckEvent) {
            return fromRest((RestEvent.RestReadAckEvent) object);
        }
        // Unrecognised subtype: logs a warning and returns null. A null argument throws
        // NullPointerException at the getClass() call.
        log.warn("Unknown concrete RestEvent subclass: " + object.getClass());
        return null;
    }

    /**
     * Returns the lowercase macro identifier for an event, which differs from the hyphenated
     * RestEvent names: LabelAddEvent gives labeladded here but label-added from toRest. Branches
     * are tested in written order and the first instanceof match wins. PageApprovalAssignedEvent,
     * BlogPostApprovalAssignedEvent and WorkflowCustomEvent have no branch of their own, so they
     * fall through to null unless they extend a tested type.
     */
    public String toMacroName(ConfluenceEvent object) {

        if (object instanceof LabelAddEvent) {
            return "labeladded";
        } else if (object instanceof LabelRemoveEvent) {
            return "labelremoved";
        } else if (object instanceof PageApprovalApproveEvent) {
            return "pageapproved";
        } else if (object instanceof PageApprovalRejectEvent) {
            return "pagerejected";
        } else if (object instanceof BlogPostApprovalApproveEvent) {
            return "newsapproved";
        } else if (object instanceof BlogPostApprovalRejectEvent) {
            return "newsrejected";
        } else if (object instanceof DefaultApprovalUnassignedEvent) {
            return "approvalunassigned";
        } else if (object instanceof PageCreateEvent) {
            return "pagecreated";
        } else if (object instanceof PageUpdateEvent) {
            return "pageupdated";
        } else if (object instanceof PageMoveEvent) {
            return "pagemoved";
        } else if (object instanceof BlogPostCreateEvent) {
            return "newscreated";
        } else if (object instanceof BlogPostUpdateEvent) {
            return "newsupdated";
        } else if (object instanceof PageStateTransitionEvent) {
            // A page state transition that carries a source event name returns that name instead
            // of the generic statechanged. A null source event falls back to statechanged, while
            // BlogPostStateTransitionEvent always gets newsstatechanged.
            if(((PageStateTransitionEvent) object).getSourceEvent() != null)
                return ((PageStateTransitionEvent) object).getSourceEvent();
            else
                return "statechanged";
        } else if (object instanceof StateExpireEvent) {
            return "stateexpired";
        } else if (object instanceof StateExpiryUpdatedEvent) {
            return "stateexpiryupdated";
        } else if (object instanceof BlogPostStateTransitionEvent) {
            return "newsstatechanged";
        } else if (object instanceof WorkflowAttachmentCreateEvent) {
            return "attachmentadded";
        } else if (object instanceof WorkflowAttachmentUpdateEvent) {
            return "attachmentupdated";
        } else if (object instanceof WorkflowAttachmentRemoveEvent) {
            return "attachmentremoved";
        } else if (object instanceof WorkflowAttachmentVersionRemoveEvent) {
            return "attachmentversionremoved";
        } else if (object instanceof WorkflowAttachmentChangedEvent) {
            return "attachmentschanged";
        } else if (object instanceof TaskCreateEvent) {
            return "taskcreated";
        } else if (object instanceof TaskAssignEvent) {
            return "taskassigned";
        } else if (object instanceof TaskCompleteEvent) {
            return "taskcompleted";
        } else if (object instanceof TaskDueDateExpiredEvent) {
            return "taskexpired";
        } else if (object instanceof WorkflowPageParameterUpdatedEvent) {
            return "pageparameterupdate";
        } else if (object instanceof CommentCreateEvent) {
            return "pagecommentcreated";
        } else if (object instanceof CommentUpdateEvent) {
            return "pagecommentupdated";
        } else if (object instanceof CommentRemoveEvent) {
            return "pagecommentremoved";
        } else if (object instanceof InlineCommentCreateEvent) {
            return "inlinecommentcreated";
        } else if (object instanceof InlineCommentResolveEvent) {
            return "inlinecommentresolved";
        } else if (object instanceof ReadAckCreatedEvent) {
            return "confirmationrequested";
        } else if (object instanceof ReadAckCompletedEvent) {
            return "confirmationcompleted";
        } else if (object instanceof ReadAckOverdueEvent) {
            return "confirmationdue";
        } else if (object instanceof ReadAcknowledgedEvent) {
            return "confirmationacknowledged";
        } else if (object instanceof PdfExportSuccessEvent) {
            return "pdf-export-success";
        } else if (object instanceof PdfExportErrorEvent) {
            return "pdf-export-error";
        }
        // No branch matched: logs a warning and returns null, so callers must handle a missing
        // macro name.
        log.warn("Unknown concrete Event subclass to get macro name: " + object.getClass());
        return null;
    }

    /*
        LabelAddEvent
     */
    public RestEvent.RestLabelEvent toRest(LabelAddEvent object) {
        // Only the label's toString() is carried, not the content the label was attached to.
        return new RestEvent.RestLabelEvent(
                        "label-added",
                            object.getLabel().toString()
                );
    }

    /*
        LabelRemoveEvent
     */
    public RestEvent.RestLabelEvent toRest(LabelRemoveEvent object) {
        // Same shape as label-added, so the name is the only thing that tells the two apart in
        // fromRest.
        return new RestEvent.RestLabelEvent(
                            "label-removed",
                            object.getLabel().toString()
        );
    }

    /**
     * Rebuilds a label event from the label string, passing null as the second constructor
     * argument. A null name throws NullPointerException from the String switch, and an unknown
     * name logs a warning and returns null.
     */
    public ConfluenceEvent fromRest(RestEvent.RestLabelEvent object) {

        switch (object.name) {
            case "label-added":
                // The Label is built from the string that toRest produced with toString(), so a
                // round trip depends on the Label constructor accepting that string.
                return new LabelAddEvent(new Label(object.label), null);
            case "label-removed":
                return new LabelRemoveEvent(new Label(object.label), null);
        }
        log.warn("Unknown concrete RestLabelEvent subclass: " + object.getClass());
        return null;
    }

    /*
        PageApprovalApproveEvent
     */
    public RestEvent.RestApprovalEvent toRest(PageApprovalApproveEvent object) {
        // isPartial() is boxed into a Boolean. The assigned overloads use the three-argument
        // constructor and pass no partial value.
        return new RestEvent.RestApprovalEvent(
                        "approval-approved",
                            PAGE,
                            object.getApprovalName(),
                            Boolean.valueOf(object.isPartial())
                );
    }

    /*
     PageApprovalRejectEvent
     */
    public RestEvent.RestApprovalEvent toRest(PageApprovalRejectEvent object) {
        // Same fields as the approve case. Only the name differs, and fromRest picks the reject
        // constructor from it.
        return new RestEvent.RestApprovalEvent(
                "approval-rejected",
                PAGE,
                object.getApprovalName(),
                Boolean.valueOf(object.isPartial())
        );
    }

    /*
     PageApprovalAssignedEvent
     */
    public RestEvent.RestApprovalEvent toRest(PageApprovalAssignedEvent object) {
        // No partial flag is passed. fromRest reads partial through BooleanUtils.isTrue, so if
        // this constructor leaves it null, the rebuilt event gets false.
        return new RestEvent.RestApprovalEvent(
                        "approval-assigned",
                            PAGE,
                            object.getApprovalName()
                );
    }
    /*
        BlogPostApprovalApproveEvent
     */
    public RestEvent.RestApprovalEvent toRest(BlogPostApprovalApproveEvent object) {
        // Identical to the page approve case except for the BLOG tag, which fromRest uses to
        // choose BlogPostApprovalApproveEvent.
        return new RestEvent.RestApprovalEvent(
                "approval-approved",
                BLOG,
                object.getApprovalName(),
                Boolean.valueOf(object.isPartial())
        );
    }

    /*
     BlogPostApprovalRejectEvent
     */
    public RestEvent.RestApprovalEvent toRest(BlogPostApprovalRejectEvent object) {
        // The BLOG tag together with approval-rejected maps back to BlogPostApprovalRejectEvent.
        return new RestEvent.RestApprovalEvent(
                "approval-rejected",
                BLOG,
                object.getApprovalName(),
                Boolean.valueOf(object.isPartial())
        );
    }
    /*
     BlogPostApprovalAssignedEvent
     */
    public RestEvent.RestApprovalEvent toRest(BlogPostApprovalAssignedEvent object) {
        // The BLOG tag together with approval-assigned maps back to BlogPostApprovalAssignedEvent.
        // No partial value is passed.
        return new RestEvent.RestApprovalEvent(
                "approval-assigned",
                BLOG,
                object.getApprovalName()
        );
    }
    /*
         DefaultApprovalUnassignedEvent
     */
    public RestEvent.RestApprovalEvent toRest(DefaultApprovalUnassignedEvent object) {
        // Content is null here. The approval-unassigned branch of fromRest never reads it, whereas
        // the other three branches call content.equals and would throw NullPointerException on
        // null.
        return new RestEvent.RestApprovalEvent(
                "approval-unassigned",
                null,
                object.getApprovalName()
        );
    }

    /**
     * Rebuilds approval events around a newly constructed Page or BlogPost and an ApprovalCheck
     * made from the approval name. The remaining constructor arguments are null, so whatever they
     * would fill is absent after a round trip.
     */
    public ConfluenceEvent fromRest(RestEvent.RestApprovalEvent object) {
        Page dummyPage = new Page();
        BlogPost dummyBlogPost = new BlogPost();

        // BooleanUtils.isTrue maps both null and false to false, so a transfer object without a
        // partial flag yields a non-partial event.
        boolean partial = BooleanUtils.isTrue(object.partial);

        switch (object.name) {
            case "approval-approved":
                // Any content value other than blog, including page, picks the page event. A null
                // content throws NullPointerException from equals.
                return (object.content.equals(BLOG) ?
                        new BlogPostApprovalApproveEvent(this, dummyBlogPost, null, new ApprovalCheck(object.approval), partial) :
                        new PageApprovalApproveEvent(this, dummyPage, null, new ApprovalCheck(object.approval), partial));
            case "approval-rejected":
                return (object.content.equals(BLOG) ?
                        new BlogPostApprovalRejectEvent(this, dummyBlogPost, null, new ApprovalCheck(object.approval), partial) :
                        new PageApprovalRejectEvent(this, dummyPage, null, new ApprovalCheck(object.approval), partial));
            case "approval-assigned":
                return (object.content.equals(BLOG) ?
                        new BlogPostApprovalAssignedEvent(this, dummyBlogPost, null, new ApprovalCheck(object.approval), partial, null, null) :
                        new PageApprovalAssignedEvent(this, dummyPage, null, new ApprovalCheck(object.approval), partial, null, null));
            case "approval-unassigned":
                // Unassigned events are rebuilt with partial fixed to false, whatever the transfer
                // object holds.
                return new DefaultApprovalUnassignedEvent(this, new ApprovalCheck(object.approval), null, null, false, null);
        }
        // Unknown approval name: logs a warning and returns null.
        log.warn("Unknown concrete RestApprovalEvent subclass: " + object.getClass());
        return null;
    }

    /*
        PageCreateEvent
     */
    public RestEvent.RestContentEvent toRest(PageCreateEvent object) {
        // Content events carry only a name, not which page or blog post was affected.
        return new RestEvent.RestContentEvent(
                        "page-created"
                );
    }
    /*
        PageUpdateEvent
    */
    public RestEvent.RestContentEvent toRest(PageUpdateEvent object) {
        // The name is page-update, not page-updated, and fromRest matches this exact spelling.
        return new RestEvent.RestContentEvent(
                "page-update"
        );
    }
    /*
        PageMoveEvent
     */
    public RestEvent.RestContentEvent toRest(PageMoveEvent object) {
        // page-moved is the name fromRest matches to rebuild a PageMoveEvent.
        return new RestEvent.RestContentEvent(
                "page-moved"
        );
    }
    /*
       BlogPostCreateEvent
     */
    public RestEvent.RestContentEvent toRest(BlogPostCreateEvent object){
        // blog-created maps back to BlogPostCreateEvent.
        return new RestEvent.RestContentEvent(
                "blog-created"
        );
    }
    /*
       BlogPostUpdateEvent
    */
    public RestEvent.RestContentEvent toRest(BlogPostUpdateEvent object){
        // blog-update, like page-update, has no trailing d and must match the fromRest case label.
        return new RestEvent.RestContentEvent(
                "blog-update"
        );
    }

    /*
         CommentCreateEvent
    */
    public RestEvent.RestContentEvent toRest(CommentCreateEvent object) {
        // Comment events share RestContentEvent with page events, so only the name identifies
        // them.
        return new RestEvent.RestContentEvent(
                "page-comment-created"
        );
    }

    /*
        CommentUpdateEvent
     */
    public RestEvent.RestContentEvent toRest(CommentUpdateEvent object) {
        // page-comment-updated maps back to CommentUpdateEvent around a newly constructed Comment.
        return new RestEvent.RestContentEvent(
                "page-comment-updated"
        );
    }
    /*
        CommentRemoveEvent
     */
    public RestEvent.RestContentEvent toRest(CommentRemoveEvent object) {
        // page-comment-removed maps back to CommentRemoveEvent, whose third argument fromRest sets
        // to null.
        return new RestEvent.RestContentEvent(
                "page-comment-removed"
        );
    }
    /*
         InlineCommentCreateEvent
    */
    public RestEvent.RestContentEvent toRest(InlineCommentCreateEvent object) {
        // Inline comment names start with inline- so fromRest can tell them apart from page
        // comments.
        return new RestEvent.RestContentEvent(
                "inline-comment-created"
        );
    }
    /*
        InlineCommentResolveEvent
     */
    public RestEvent.RestContentEvent toRest(InlineCommentResolveEvent object) {
        // inline-comment-resolved maps back to InlineCommentResolveEvent.
        return new RestEvent.RestContentEvent(
                "inline-comment-resolved"
        );
    }

    /*
        PdfExportSuccessEvent
     */
    public RestEvent.RestContentEvent toRest(PdfExportSuccessEvent _object) {
        // The argument is not read, and the name alone tells success from error. The overload is
        // reached through toRest(ConfluenceEvent) because PdfExportSuccessEvent is listed in
        // EVENTS.
        return new RestEvent.RestContentEvent(
                "pdf-export-success"
        );
    }
    /*
        PdfExportErrorEvent
     */
    public RestEvent.RestContentEvent toRest(PdfExportErrorEvent _object) {
        // The export error detail is not carried, and fromRest rebuilds the event with an empty
        // string as its last argument.
        return new RestEvent.RestContentEvent(
                "pdf-export-error"
        );
    }

    /**
     * Switches on the content name and builds the matching event with this mapper as source and a
     * newly constructed Page, BlogPost, Space or Comment in place of stored content. The other
     * constructor arguments are null, false or empty.
     */
    public ConfluenceEvent fromRest(RestEvent.RestContentEvent object) {
        Page dummyPage = new Page();
        BlogPost dummyBlogPost = new BlogPost();
        Space dummySpace = new Space();

        switch (object.name) {
            case "page-created":
                return new PageCreateEvent(this, dummyPage);
            case "page-update":
                // PageUpdateTrigger.UNKNOWN is used because no trigger is carried in the transfer
                // object.
                return new PageUpdateEvent(this, dummyPage, null, false, PageUpdateTrigger.UNKNOWN);
            case "page-moved":
                // PageMoveEvent gets an empty ArrayList<Page> and a new Space, and its remaining
                // arguments are null or false.
                return new PageMoveEvent(this, dummyPage, new ArrayList<Page>(), dummySpace, null, null, null, false);
            case "blog-created":
                return new BlogPostCreateEvent(this, dummyBlogPost);
            case "blog-update":
                return new BlogPostUpdateEvent(this, dummyBlogPost, null);
            case "page-comment-created":
                return new CommentCreateEvent(this, new Comment());
            case "page-comment-updated":
                return new CommentUpdateEvent(this, new Comment());
            case "page-comment-removed":
                return new CommentRemoveEvent(this, new Comment(), null);
            case "inline-comment-created":
                return new InlineCommentCreateEvent(this, new Comment());
            case "inline-comment-resolved":
                return new InlineCommentResolveEvent(this, new Comment());
            case "pdf-export-success":
                return new PdfExportSuccessEvent(this, dummyPage, null, null);
            case "pdf-export-error":
                return new PdfExportErrorEvent(this, dummyPage, null, "");
        }
        // Unknown content name: logs a warning and returns null.
        log.warn("Unknown concrete RestContentEvent subclass: " + object.getClass());
        return null;
    }

    /*
        PageStateTransitionEvent
     */
    public RestEvent.RestStateEvent toRest(PageStateTransitionEvent object) {
        // getState().getName() throws NullPointerException if the event has no state, and the
        // reflective dispatcher wraps that exception.
        RestEvent.RestStateEvent stateEvent = new RestEvent.RestStateEvent(
                "state-changed",
                object.getState().getName(),
                Boolean.valueOf(object.isInitial())
        );
        // sourceEvent is copied after construction because the three-argument constructor has no
        // slot for it. fromRest restores it, and toMacroName uses it as the macro name.
        stateEvent.sourceEvent = object.getSourceEvent();
        return stateEvent;
    }
    /*
        StateExpireEvent
     */
    public RestEvent.RestStateEvent toRest(StateExpireEvent object) {
        // Expiry events always send initial as false, and only the state name says which state
        // expired.
        return new RestEvent.RestStateEvent(
                "state-expired",
                object.getState().getName(),
                Boolean.valueOf(false)
        );
    }
    /*
        StateExpiryUpdatedEvent
    */
    public RestEvent.RestStateEvent toRest(StateExpiryUpdatedEvent object) {
        // Same payload as state-expired, so the name alone selects StateExpiryUpdatedEvent in
        // fromRest.
        return new RestEvent.RestStateEvent(
                "state-expiry-updated",
                object.getState().getName(),
                Boolean.valueOf(false)
        );
    }

    /*
        BlogPostStateTransitionEvent
     */
    public RestEvent.RestStateEvent toRest(BlogPostStateTransitionEvent object) {
        // Blog transitions send initial as false and no sourceEvent, so fromRest cannot restore
        // either of them.
        return new RestEvent.RestStateEvent(
                "blog-state-changed",
                object.getState().getName(),
                Boolean.valueOf(false)
        );
    }

    /**
     * Rebuilds state events around a PageState made from the state name. All four cases wrap the
     * name in PageState, including the blog one.
     */
    public ConfluenceEvent fromRest(RestEvent.RestStateEvent object) {
        Page dummyPage = new Page();
        BlogPost dummyBlogPost = new BlogPost();
        switch (object.name) {
            case "state-changed":
                PageStateTransitionEvent pageStateTransitionEvent = new PageStateTransitionEvent(
                        this,
                        dummyPage,
                        null,
                        new PageState(object.state)
                );
                // isTrue turns a null initial into false.
                pageStateTransitionEvent.setInitial(BooleanUtils.isTrue(object.initial));
                // sourceEvent is only set when present, so otherwise the value left by the
                // constructor stays in place.
                if(object.sourceEvent != null)
                    pageStateTransitionEvent.setSourceEvent(object.sourceEvent);
                return pageStateTransitionEvent;
            case "state-expired":
                // StateExpireEvent gets null as its fourth argument, so only page, state and
                // source are restored.
                return new StateExpireEvent(this, dummyPage, new PageState(object.state), null);
            case "state-expiry-updated":
                return new StateExpiryUpdatedEvent(this, dummyPage, new PageState(object.state));
            case "blog-state-changed":
                return new BlogPostStateTransitionEvent(this,dummyBlogPost, null,new PageState(object.state));
        }
        log.warn("Unknown concrete RestStateEvent subclass: " + object.getClass());
        return null;
    }

    /*
        WorkflowAttachmentCreateEvent
     */
    public RestEvent.RestAttachmentEvent toRest(WorkflowAttachmentCreateEvent object) {
        // Attachment events carry only a name. fromRest passes null as the second constructor
        // argument.
        return new RestEvent.RestAttachmentEvent(
                "attachment-added"
        );
    }

    /*
         WorkflowAttachmentRemoveEvent
    */
    public RestEvent.RestAttachmentEvent toRest(WorkflowAttachmentRemoveEvent object) {
        // attachment-removed maps back to WorkflowAttachmentRemoveEvent.
        return new RestEvent.RestAttachmentEvent(
                "attachment-removed"
        );
    }
    /*
        WorkflowAttachmentVersionRemoveEvent
     */
    public RestEvent.RestAttachmentEvent toRest(WorkflowAttachmentVersionRemoveEvent object) {
        // attachment-version-removed is checked as its own case, separate from attachment-removed.
        return new RestEvent.RestAttachmentEvent(
                "attachment-version-removed"
        );
    }
    /*
         WorkflowAttachmentUpdateEvent
    */
    public RestEvent.RestAttachmentEvent toRest(WorkflowAttachmentUpdateEvent object) {
        return new RestEvent.RestAttachmentEvent(
                "attachment-updated"
        );
    }
    /*
        WorkflowAttachmentChangedEvent
     */
    public RestEvent.RestAttachmentEvent toRest(WorkflowAttachmentChangedEvent object) {
        // attachment-change, without a trailing d, is the name for WorkflowAttachmentChangedEvent,
        // and fromRest matches that exact spelling.
        return new RestEvent.RestAttachmentEvent(
                "attachment-change"
        );
    }

    /**
     * Every branch builds its event from this mapper, a null second argument and a newly
     * constructed Page.
     */
    public ConfluenceEvent fromRest(RestEvent.RestAttachmentEvent object) {
        Page dummyPage = new Page();

        switch (object.name) {
            case "attachment-added":
                return new WorkflowAttachmentCreateEvent(this, null, dummyPage);
            case "attachment-removed":
                return new WorkflowAttachmentRemoveEvent(this, null, dummyPage);
            case "attachment-version-removed":
                return new WorkflowAttachmentVersionRemoveEvent(this, null, dummyPage);
            case "attachment-updated":
                return new WorkflowAttachmentUpdateEvent(this, null, dummyPage);
            case "attachment-change":
                return new WorkflowAttachmentChangedEvent(this, null, dummyPage);
        }
        // Unknown attachment name: logs a warning and returns null.
        log.warn("Unknown concrete RestAttachmentEvent subclass: " + object.getClass());
        return null;
    }

    /*
        TaskCreateEvent
     */
    public RestEvent.RestTaskEvent toRest(TaskCreateEvent object) {
        // getTaskName and getStateName return null instead of throwing, so a task event without a
        // task or state still converts, with null fields.
        return new RestEvent.RestTaskEvent(
                "task-created",
                getTaskName(object),
                getStateName(object)
        );
    }

    /*
        TaskAssignEvent
     */
    public RestEvent.RestTaskEvent toRest(TaskAssignEvent object) {
        return new RestEvent.RestTaskEvent(
                "task-assigned",
                getTaskName(object),
                getStateName(object)
        );
    }
    /*
        TaskCompleteEvent
     */
    public RestEvent.RestTaskEvent toRest(TaskCompleteEvent object) {
        return new RestEvent.RestTaskEvent(
                "task-completed",
                getTaskName(object),
                getStateName(object)
        );
    }
    /*
        TaskDueDateExpiredEvent
     */
    public RestEvent.RestTaskEvent toRest(TaskDueDateExpiredEvent object) {
        return new RestEvent.RestTaskEvent(
                "task-expired",
                getTaskName(object),
                getStateName(object)
        );
    }

    /**
     * Rebuilds task events as the Dummy event types from the task and state names alone, without
     * passing any Page.
     */
    public ConfluenceEvent fromRest(RestEvent.RestTaskEvent object) {
        Page dummyPage = new Page();

        switch (object.name) {
            case "task-created":
                return new DummyTaskCreateEvent(object.task , object.state);
            case "task-assigned":
                return new DummyTaskAssignEvent(object.task , object.state);
            case "task-completed":
                return new DummyTaskCompleteEvent(object.task , object.state);
            case "task-expired":
                return new DummyTaskDueDateExpiredEvent(object.task , object.state);
        }
        // Unknown task name: logs a warning and returns null.
        log.warn("Unknown concrete RestTaskEvent subclass: " + object.getClass());
        return null;
    }

    /*
        WorkflowPageParameterUpdatedEvent
     */
    public RestEvent.RestWorkflowPageParameterEvent toRest(WorkflowPageParameterUpdatedEvent object) {
        // Only the parameter name is sent. A null getWorkflowParameter() would throw inside the
        // reflective call.
        return new RestEvent.RestWorkflowPageParameterEvent(
                "parameter-updated",
                object.getWorkflowParameter().getName()
        );
    }

    /**
     * Has no name switch, so every RestWorkflowPageParameterEvent becomes a
     * WorkflowPageParameterUpdatedEventImpl whatever its name. The WorkflowParameter is built from
     * the parameter name, with empty strings, nulls and true for its other arguments.
     */
    public ConfluenceEvent fromRest(RestEvent.RestWorkflowPageParameterEvent object) {
        Page dummyPage = new Page();
        return new WorkflowPageParameterUpdatedEventImpl(
                this, dummyPage, null, new WorkflowParameter(object.parameter, "", null, "", "", true)
        );
    }

    /*
        WorkflowCustomEvent
     */
    public RestEvent.RestCustomEvent toRest(WorkflowCustomEvent object) {
        // The name is always custom, and only isSuccess() is carried.
        return new RestEvent.RestCustomEvent(
                "custom",
                Boolean.valueOf(object.isSuccess())
        );
    }

    /**
     * object.name is passed as the third constructor argument, so an event converted by toRest
     * comes back with custom there. The other two string arguments are empty.
     */
    public ConfluenceEvent fromRest(RestEvent.RestCustomEvent object) {
        Page dummyPage = new Page();
        return new WorkflowCustomEvent(
                "", dummyPage, object.name, object.success, ""
        );
    }

    /*
        Read Ack Overdue Event
     */
    public RestEvent.RestReadAckEvent toRest(ReadAckOverdueEvent object) {
        // Overdue and acknowledged events carry only the name and the PAGE tag. Completed adds
        // getAckTimestamp() and created adds getUsers() through other constructors.
        return new RestEvent.RestReadAckEvent(
                "readack-overdue",
                PAGE
        );
    }
    /*
        Read Ack Completed Event
     */
    public RestEvent.RestReadAckEvent toRest(ReadAckCompletedEvent object) {
        return new RestEvent.RestReadAckEvent(
                "readack-completed",
                PAGE,
                object.getAckTimestamp()
        );
    }

    /*
        Read Ack Created Event
     */
    public RestEvent.RestReadAckEvent toRest(ReadAckCreatedEvent object) {
        return new RestEvent.RestReadAckEvent(
                "readack-created",
                PAGE,
                object.getUsers()
        );
    }

    /*
        Read Ack Acknowledged Event
     */
    public RestEvent.RestReadAckEvent toRest(ReadAcknowledgedEvent object) {
        return new RestEvent.RestReadAckEvent(
                "readack-acknowledged",
                PAGE
        );
    }

    /**
     * Ignores the content tag and rebuilds every read-ack event around a newly constructed Page.
     * It restores ackTimestamp for completed and users for created, and the completed event gets
     * null as its fourth argument.
     */
    public ConfluenceEvent fromRest(RestEvent.RestReadAckEvent object)
    {
        Page dummyPage = new Page();

        switch (object.name) {
            case "readack-overdue":
                return new ReadAckOverdueEventImpl(this, dummyPage);
            case "readack-completed":
                return new ReadAckCompletedEventImpl(this, dummyPage, object.ackTimestamp, null);
            case "readack-created":
                return new ReadAckCreatedEventImpl(this, dummyPage, object.users);
            case "readack-acknowledged":
                return new ReadAcknowledgedEventImpl(this, dummyPage);
        }
        // Unknown read-ack name: logs a warning and returns null.
        log.warn("Unknown concrete RestReadAckEvent subclass: " + object.getClass());
        return null;
    }


    /**
     * Returns null when the task event has no state, instead of calling getName() on null.
     */
    private static String getStateName(TaskEvent taskEvent) {
        return (taskEvent.getState() != null) ? taskEvent.getState().getName() : null;
    }

    /**
     * Returns null when the task event has no task, so toRest can still build the RestTaskEvent.
     */
    private static String getTaskName(TaskEvent taskEvent) {
        return (taskEvent.getTask() != null) ? taskEvent.getTask().getName() : null;
    }

}
