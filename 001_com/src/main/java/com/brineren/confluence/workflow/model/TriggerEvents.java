/*
 * Turns Confluence and workflow event objects into readable descriptions, the concrete event
 * classes to match as triggers, and the page or label they concern. The string constants are the
 * keys declared as supported triggers. eventToString(Class) picks a fixed phrase for the first
 * matching event type, and eventToString(ConfluenceEvent) adds details from the instance, falling
 * back to the class version. getTriggerEvents expands a generic event into its page and blog post
 * classes or a default one, and getPage and getLabel pull content out of an event. Every member is
 * static and no state is shared between calls.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentCreateEvent;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentResolveEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportSuccessEvent;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.states.event.StateSelectEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostAssignEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateSelectEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostUnassignEvent;
import com.brineren.confluence.states.event.page.PageAssignEvent;
import com.brineren.confluence.states.event.page.PageStateSelectEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageUnassignEvent;
import com.brineren.confluence.tasks.event.DefaultTaskDueDateExpiredEvent;
import com.brineren.confluence.tasks.event.TaskAssignEvent;
import com.brineren.confluence.tasks.event.TaskCompleteEvent;
import com.brineren.confluence.tasks.event.TaskCreateEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCompleteEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskCreateEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCompleteEvent;
import com.brineren.confluence.tasks.event.page.PageTaskCreateEvent;
import com.brineren.confluence.workflow.events.AllApprovalsEvent;
import com.brineren.confluence.workflow.events.AllApproveEvent;
import com.brineren.confluence.workflow.events.AllRejectEvent;
import com.brineren.confluence.workflow.events.BlogPostAllApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostAllRejectEvent;
import com.brineren.confluence.workflow.events.DefaultApprovalDueDateExpiredEvent;
import com.brineren.confluence.workflow.events.InternalApprovalEvent;
import com.brineren.confluence.workflow.events.PageAllApproveEvent;
import com.brineren.confluence.workflow.events.PageAllRejectEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentCreateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentUpdateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentVersionRemoveEvent;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.workflow.event.ApprovalDueDateExpiredEvent;
import com.brineren.workflow.event.TaskDueDateExpiredEvent;
import com.brineren.workflow.event.WorkflowEvent;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;
import com.brineren.workflow.event.approval.ApprovalRejectedEvent;
import com.brineren.workflow.event.approval.ApprovalUnassignedEvent;
import com.brineren.workflow.event.readack.ReadAckCompletedEvent;
import com.brineren.workflow.event.readack.ReadAckCreatedEvent;
import com.brineren.workflow.event.readack.ReadAckOverdueEvent;
import com.brineren.workflow.event.readack.ReadAcknowledgedEvent;

/**
 * Has no fields besides the constants, so each method's result depends only on its argument.
 */
public class TriggerEvents {

   // supported Triggers
   public static final String EVENT_LABEL_ADDED = "labeladded";
   public static final String EVENT_LABEL_REMOVED = "labelremoved";
   public static final String EVENT_PAGE_APPROVED = "pageapproved";
   public static final String EVENT_PAGE_REJECTED = "pagerejected";
   public static final String EVENT_PAGE_CREATED = "pagecreated";
   public static final String EVENT_PAGE_UPDATED = "pageupdated";
   public static final String EVENT_PAGE_MOVED = "pagemoved";
   /**
    * Blog post triggers use a "news" prefix in their key text even though the constant names say
    * BLOG.
    */
   public static final String EVENT_BLOG_CREATED = "newscreated";
   public static final String EVENT_BLOG_UPDATED = "newsupdated";
   public static final String EVENT_BLOG_APPROVED = "newsapproved";
   public static final String EVENT_BLOG_REJECTED = "newsrejected";
   public static final String EVENT_STATE_CHANGE = "statechanged";
   public static final String EVENT_STATE_EXPIRED = "stateexpired";
   public static final String EVENT_STATE_EXPIRY_UPDATED = "stateexpiryupdated";
   public static final String EVENT_APPROVAL_EXPIRED = "approvalexpired";
   public static final String EVENT_PAGESTATE_CHANGE = "pagestatechanged";
   public static final String EVENT_BLOGSTATE_CHANGE = "newsstatechanged";
   public static final String EVENT_PAGE_APPROVAL_ASSIGNED = "pageapprovalassigned";
   public static final String EVENT_BLOG_POST_APPROVAL_ASSIGNED = "newsapprovalassigned";
   public static final String EVENT_APPROVAL_UNASSIGNED = "approvalunassigned";
   public static final String EVENT_ATTACHMENTS_CHANGED = "attachmentschanged";
   public static final String EVENT_ATTACHMENT_ADDED = "attachmentadded";
   public static final String EVENT_ATTACHMENT_UPDATED = "attachmentupdated";
   public static final String EVENT_ATTACHMENT_REMOVED = "attachmentremoved";
   public static final String EVENT_ATTACHMENT_VERSION_REMOVED = "attachmentversionremoved";
   public static final String EVENT_TASK_CREATED = "taskcreated";
   public static final String EVENT_TASK_ASSIGNED = "taskassigned";
   public static final String EVENT_TASK_COMPLETED = "taskcompleted";
   public static final String EVENT_TASK_EXPIRED = "taskexpired";
   public static final String EVENT_PAGE_PARAMETER_UPDATE = "pageparameterupdate";
   public static final String EVENT_PAGE_COMMENT_CREATED = "pagecommentcreated";
   public static final String EVENT_PAGE_COMMENT_REMOVED = "pagecommentremoved";
   public static final String EVENT_PAGE_COMMENT_UPDATED = "pagecommentupdated";
   public static final String EVENT_INLINE_COMMENT_CREATED = "inlinecommentcreated";
   public static final String EVENT_INLINE_COMMENT_RESOLVED = "inlinecommentresolved";
   /**
    * Read acknowledgement triggers are keyed with "confirmation" wording rather than "readack".
    */
   public static final String EVENT_READ_ACK_COMPLETED = "confirmationcompleted";
   public static final String EVENT_READ_ACK_CREATED = "confirmationrequested";
   public static final String EVENT_READ_ACK_OVERDUE = "confirmationdue";
   public static final String EVENT_READ_ACK_ACKNOWLEDGED = "confirmationacknowledged";
   /**
    * The PDF export keys are the only ones written with hyphens; the others are one lowercase
    * word.
    */
   public static final String EVENT_PDF_EXPORT_SUCCESS = "pdf-export-success";
   public static final String EVENT_PDF_EXPORT_ERROR = "pdf-export-error";

   /**
    * Tests the class against each supertype in turn with isAssignableFrom and returns the phrase
    * of the first match. A class matching several tests gets the earliest one, so a more specific
    * type must be tested before its supertype. A class that matches nothing falls through to its
    * simple name.
    */
   public static String eventToString(Class event) {
      if (LabelAddEvent.class.isAssignableFrom(event))
         return "label is added";
      if (LabelRemoveEvent.class.isAssignableFrom(event))
         return "label is removed";
      if (PageCreateEvent.class.isAssignableFrom(event))
         return "page gets created";
      if (PageUpdateEvent.class.isAssignableFrom(event))
         return "page gets updated";
      if (StateSelectEvent.class.isAssignableFrom(event))
         return "state is selected";

      // Tested before ApprovalApprovedEvent and ApprovalRejectedEvent so an all-approvals class
      // gets the summary phrase instead of a single-approval one. Within it, any class that is not
      // an ApprovalApprovedEvent is described as receiving all rejections.
      if (AllApprovalsEvent.class.isAssignableFrom(event)) {
         if (ApprovalApprovedEvent.class.isAssignableFrom(event))
            return "content receives all approvals in state";
         else
            return "content receives all rejections in state";
      }

      if (ApprovalApprovedEvent.class.isAssignableFrom(event))
         return "content is approved";
      if (ApprovalRejectedEvent.class.isAssignableFrom(event))
         return "content is rejected";
      if (BlogPostCreateEvent.class.isAssignableFrom(event))
         return "news entry get created";
      if (BlogPostUpdateEvent.class.isAssignableFrom(event))
         return "news entry get updated";
      // The four specific attachment types come first because the WorkflowAttachmentEvent test
      // below would also match them.
      if (WorkflowAttachmentCreateEvent.class.isAssignableFrom(event))
         return "Attachment is added";
      if (WorkflowAttachmentRemoveEvent.class.isAssignableFrom(event))
         return "Attachment is removed";
      if (WorkflowAttachmentVersionRemoveEvent.class.isAssignableFrom(event))
         return "Attachment version is removed";
      if (WorkflowAttachmentUpdateEvent.class.isAssignableFrom(event))
         return "Attachment is updated";
      // Catches any other attachment event subtype that none of the specific tests above matched.
      if (WorkflowAttachmentEvent.class.isAssignableFrom(event))
         return "Attachments are changed";
      if (BlogPostAssignEvent.class.isAssignableFrom(event))
         return "blog post is assigned";
      if (BlogPostUnassignEvent.class.isAssignableFrom(event))
         return "Blogpost is unassigned";
      if (PageAssignEvent.class.isAssignableFrom(event))
         return "Page is assigned";
      if (PageUnassignEvent.class.isAssignableFrom(event))
         return "Page is unassigned";
      if (TaskAssignEvent.class.isAssignableFrom(event))
         return "Task is assigned";
      if (TaskCompleteEvent.class.isAssignableFrom(event))
         return "Task is completed";
      if (TaskCreateEvent.class.isAssignableFrom(event))
         return "Task is created";
      if (TaskDueDateExpiredEvent.class.isAssignableFrom(event))
         return "Task Due Date Expired";
      if (ApprovalDueDateExpiredEvent.class.isAssignableFrom(event))
         return "Approval Due Date Expired";
      if (ApprovalUnassignedEvent.class.isAssignableFrom(event))
         return "Approval is unassigned";
      if (StateExpireEvent.class.isAssignableFrom(event))
         return "State is expired";
      if (StateExpiryUpdatedEvent.class.isAssignableFrom(event))
         return "State expiry date is updated";
      if (WorkflowCustomEvent.class.isAssignableFrom(event))
         return "Custom event is fired";
      if (PageStateTransitionEvent.class.isAssignableFrom(event))
         return "page's state changes";
      if (BlogPostStateTransitionEvent.class.isAssignableFrom(event))
         return "blog post's state changes";
      if (CommentCreateEvent.class.isAssignableFrom(event))
         return "A comment was added";
      if (CommentRemoveEvent.class.isAssignableFrom(event))
         return "A comment was removed";
      if (CommentUpdateEvent.class.isAssignableFrom(event))
         return "A comment was updated";
      if (InlineCommentCreateEvent.class.isAssignableFrom(event))
         return "An inline comment was created";
      if (InlineCommentResolveEvent.class.isAssignableFrom(event))
         return "An inline comment was resolved";
      // The read acknowledgement types are each tested on their own, so their order only matters
      // if one extends another.
      if (ReadAckOverdueEvent.class.isAssignableFrom(event))
         return "A read confirmation was overdue";
      if (ReadAckCreatedEvent.class.isAssignableFrom(event))
         return "A read confirmation was created";
      if (ReadAckCompletedEvent.class.isAssignableFrom(event))
         return "A read confirmation status was changed to complete";
      if (ReadAcknowledgedEvent.class.isAssignableFrom(event))
         return "A read confirmation acknowledged occurred";
      if (PdfExportSuccessEvent.class.isAssignableFrom(event))
         return "A pdf export success occurred";
      if (PdfExportErrorEvent.class.isAssignableFrom(event))
         return "A pdf export error occurred";

      // Keeps the text after the last dot of the class name, e.g. "com.x.events.FooEvent" gives
      // "FooEvent". For a class in no package, lastIndexOf returns -1 and substring(0) keeps the
      // whole name. A nested class keeps its "Outer$Inner" form, because getName separates nested
      // classes with '$' and not a dot.
      return event.getName().substring(event.getName().lastIndexOf(".") + 1);
   }

   /**
    * Uses the runtime type of the event to add instance data, such as the label name, custom event
    * name, target state or approval name, to the description. AllApprovalsEvent is tested before
    * the single approval types, matching the order in the class version. Any other event gets the
    * same fixed phrase as its class.
    */
   public static String eventToString(ConfluenceEvent event) {
      if (event instanceof LabelAddEvent) {
         // A label named "draft" gives "label {{draft}} is added"; the double braces wrap the name
         // in the text.
         return "label {{" + ((LabelEvent) event).getLabel().getName() + "}} is added";
      } else if (event instanceof LabelRemoveEvent) {
         return "label {{" + ((LabelEvent) event).getLabel().getName() + "}} is removed";
      } else if (event instanceof AllApprovalsEvent) {
         // Uses the page-or-news wording of allApprovalText, not the "content" wording the class
         // version gives for the same type.
         return allApprovalText((AllApprovalsEvent) event);
      } else if (event instanceof WorkflowCustomEvent) {
         WorkflowCustomEvent customEvent = (WorkflowCustomEvent) event;
         // A custom event named "publish" with isSuccess false gives "event publish (failure) gets
         // published".
         return "event " + customEvent.getEventName() + " (" + (customEvent.isSuccess() ? "success" : "failure") + ") gets published";
      } else if (event instanceof PageStateTransitionEvent) {
         PageStateTransitionEvent stateTransition = (PageStateTransitionEvent) event;
         // The state name is wrapped in underscores, e.g. state "Review" gives "page's state
         // changes to _Review_".
         return "page's state changes to _" + stateTransition.getState().getState() + "_";
      } else if (event instanceof BlogPostStateTransitionEvent) {
         BlogPostStateTransitionEvent stateTransition = (BlogPostStateTransitionEvent) event;
         return "blog post's state changes to _" + stateTransition.getState().getState() + "_";
      } else if (event instanceof ApprovalApprovedEvent) {
         return "content is approved (" + ((ApprovalApprovedEvent)event).getApprovalName() + ")";
      } else if (event instanceof ApprovalRejectedEvent) {
         return "content is rejected (" + ((ApprovalRejectedEvent)event).getApprovalName() + ")";
      } else {
         // Delegates with the runtime class, so the fixed phrase or the simple class name is
         // returned.
         return eventToString(event.getClass());
      }
   }

   /**
    * Maps a generic event to the concrete classes that triggers are matched against. The paired
    * events expand to both a page and a blog post class, the due date events map to a default
    * implementation class, and the state expiry events map to their own base type. Any other event
    * returns a one-element array holding its runtime class. A new array is built on every call, so
    * the caller can change it.
    */
   public static Class[] getTriggerEvents(ConfluenceEvent event) {

      // Tested in this order, so an event that is both an AllApproveEvent and one of the types
      // further down gets only the approve pair.
      if (event instanceof AllApproveEvent)
         return new Class[] { BlogPostAllApproveEvent.class, PageAllApproveEvent.class };
      if (event instanceof AllRejectEvent)
         return new Class[] { BlogPostAllRejectEvent.class, PageAllRejectEvent.class };
      if (event instanceof StateSelectEvent)
         return new Class[] { PageStateSelectEvent.class, BlogPostStateSelectEvent.class };
      if (event instanceof TaskCreateEvent)
         return new Class[] { PageTaskCreateEvent.class, BlogPostTaskCreateEvent.class };
      if (event instanceof TaskAssignEvent)
         return new Class[] { PageTaskAssignEvent.class, BlogPostTaskAssignEvent.class };
      if (event instanceof TaskCompleteEvent)
         return new Class[] { PageTaskCompleteEvent.class, BlogPostTaskCompleteEvent.class };
      if (event instanceof TaskDueDateExpiredEvent)
         return new Class[] { DefaultTaskDueDateExpiredEvent.class };
      if (event instanceof ApprovalDueDateExpiredEvent)
         return new Class[] { DefaultApprovalDueDateExpiredEvent.class };
      // Returns the base type even when the event's runtime class is a subclass, which the
      // fallback at the end would not do.
      if (event instanceof StateExpireEvent)
         return new Class[] { StateExpireEvent.class };
      if (event instanceof StateExpiryUpdatedEvent)
         return new Class[] { StateExpiryUpdatedEvent.class };

      return new Class[] { event.getClass() };
   }

   /**
    * Any all-approvals event that is not an AllApproveEvent is described as receiving all
    * rejections.
    */
   public static String allApprovalText(AllApprovalsEvent event) {
      if (event instanceof AllApproveEvent)
         return "Page/News entry receives all approvals on state";
      return "Page/News entry receives all rejections on state";
   }

   /**
    * Casts without a check, so the event must be an InternalApprovalEvent or a ClassCastException
    * is thrown. The text is built in this order: page or news entry, "gets", an optional
    * "partial", the approval check name between underscores, then approval or rejection.
    */
   public static String approvalText(ConfluenceEvent event) {
      final InternalApprovalEvent approvalEvent = (InternalApprovalEvent) event;
      StringBuffer sb = new StringBuffer();
      // Only a BlogPostEvent is called a news entry; every other approval event is called a page.
      if (approvalEvent instanceof BlogPostEvent)
         sb.append("news entry");
      else
         sb.append("page");

      // getApprovalCheck must be non-null here, or getName throws a NullPointerException.
      final String approvalName = approvalEvent.getApprovalCheck().getName();

      sb.append(" gets ").append(approvalEvent.isPartial() ? " partial " : "").append(" _").append(approvalName).append("_");
      // Any approval event that is not an ApprovalApprovedEvent is described as a rejection.
      if (approvalEvent instanceof ApprovalApprovedEvent)
         sb.append(" approval");
      else
         sb.append(" rejection");

      return sb.toString();
   }

   /**
    * Finds the page or blog post an event concerns by testing its type in this order: label,
    * attachment, workflow, then generic content event. An event that fits none of these, or whose
    * content is not a page or blog post, gives null.
    */
   public static AbstractPage getPage(ConfluenceEvent e) {
      if (e instanceof LabelEvent) {
         // Labels can sit on other labelable objects, so only an AbstractPage is returned and any
         // other labelled object gives null.
         Labelable labelable = ((LabelEvent) e).getLabelled();
         return labelable instanceof AbstractPage ? (AbstractPage) labelable : null;

      } else if (e instanceof AttachmentEvent) {
         ContentEntityObject ceo = ((AttachmentEvent) e).getContent();
         // Attachment events whose content is not an AbstractPage drop through to the null at the
         // end.
         if (ceo instanceof AbstractPage)
            return (AbstractPage) ceo;
      } else if (e instanceof WorkflowEvent) {
         // Casts without a check: workflow content that is not an AbstractPage throws a
         // ClassCastException, while null content returns null.
         return (AbstractPage) ((WorkflowEvent) e).getContent();
      } else if (e instanceof ContentEvent) {
         ContentEntityObject ceo = ((ContentEvent) e).getContent();
         // A comment event carries the comment, not the page, so a page comment is resolved
         // through its container.
         if (ceo instanceof AbstractPage) {
            return (AbstractPage) ceo;
         } else if (ceo instanceof Comment) {
            // really ugly fallback
            ContentEntityObject container = ((Comment)ceo).getContainer();
            // A comment whose container is not an AbstractPage falls through and gives null.
            if(container instanceof AbstractPage)
               return (AbstractPage) container;
         }
      }
      // Reached for every branch that did not return a page.
      return null;
   }

   /**
    * Returns the label carried by a label event, or null for a null event or any other event type.
    */
   public static Label getLabel(ConfluenceEvent event) {
      if (event == null) {
         return null;
      }
      if (event instanceof LabelEvent) {
         return ((LabelEvent) event).getLabel();
      } else {
         return null;
      }
   }
}
