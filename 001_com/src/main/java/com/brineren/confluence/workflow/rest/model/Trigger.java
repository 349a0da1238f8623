/*
 * Converts a stored workflow trigger into a REST model with three public fields: a typed event
 * descriptor, a list of conditions and an action string. The constructor maps the trigger's
 * Confluence event class to a fixed event name. It picks one of the nested Event subclasses to
 * hold whatever detail that event carries: a label, approval, state, task or parameter name. Each
 * model condition is turned into a REST Condition by writing its macro parameters into a scratch
 * SerializableMacro and passing the parsed parameters to Condition.build. The nested classes are
 * plain field holders with no-arg constructors, which JAXB and Jackson need to create them when
 * reading.
 */
package com.brineren.confluence.workflow.rest.model;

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
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentCreateEvent;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentResolveEvent;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostAssignEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostUnassignEvent;
import com.brineren.confluence.states.event.page.PageAssignEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageUnassignEvent;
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
import com.brineren.confluence.workflow.events.WorkflowPageParameterUpdatedEventImpl;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.event.TaskDueDateExpiredEvent;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Field access means JAXB binds the three public fields directly; the class has no getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Trigger {

    /**
     * The type property written into the JSON names the Event subclass, for example
     * {"type":"label","name":"label-added","label":...} for a LabelEvent, while a plain Event uses
     * "event". The mapping is declared once with the codehaus Jackson 1 annotations and again with
     * the fasterxml Jackson 2 ones, and the two lists must stay identical or the two mappers would
     * disagree on a name.
     */
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property = "type")
    @org.codehaus.jackson.annotate.JsonSubTypes({
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Event.class, name = "event"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = TaskEvent.class, name = "task"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = StateEvent.class, name = "state"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = ApprovalEvent.class, name = "approval"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = LabelEvent.class, name = "label"),
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = WorkflowPageParameterEvent.class, name = "parameter"),
    })
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = Event.class, name = "event"),
            @JsonSubTypes.Type(value = TaskEvent.class, name = "task"),
            @JsonSubTypes.Type(value = StateEvent.class, name = "state"),
            @JsonSubTypes.Type(value = ApprovalEvent.class, name = "approval"),
            @JsonSubTypes.Type(value = LabelEvent.class, name = "label"),
            @JsonSubTypes.Type(value = WorkflowPageParameterEvent.class, name = "parameter"),
    })
    public Event event;

    /**
     * Each Condition subclass is named by the type property, for example "haslabel" for
     * HasLabelCondition. As with event, both Jackson annotation sets list the same ten names and
     * must be changed together.
     */
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property = "type")
    @org.codehaus.jackson.annotate.JsonSubTypes({
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.PermissionCondition.class, name = "permission"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.MetadataCondition.class, name = "metadata"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.StateCondition.class, name = "state"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.SpaceCondition.class, name = "space"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.PageCondition.class, name = "page"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.UserCondition.class, name = "user"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.GroupCondition.class, name = "group"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.ExcludeCondition.class, name = "exclude"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.HasApprovalCondition.class, name = "hasapproval"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = Condition.HasLabelCondition.class, name = "haslabel"),
    })
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = Condition.PermissionCondition.class, name = "permission"),
            @JsonSubTypes.Type(value = Condition.MetadataCondition.class, name = "metadata"),
            @JsonSubTypes.Type(value = Condition.StateCondition.class, name = "state"),
            @JsonSubTypes.Type(value = Condition.SpaceCondition.class, name = "space"),
            @JsonSubTypes.Type(value = Condition.PageCondition.class, name = "page"),
            @JsonSubTypes.Type(value = Condition.UserCondition.class, name = "user"),
            @JsonSubTypes.Type(value = Condition.GroupCondition.class, name = "group"),
            @JsonSubTypes.Type(value = Condition.ExcludeCondition.class, name = "exclude"),
            @JsonSubTypes.Type(value = Condition.HasApprovalCondition.class, name = "hasapproval"),
            @JsonSubTypes.Type(value = Condition.HasLabelCondition.class, name = "haslabel"),
    })
    public List<Condition> conditions;
    public String action;
    /**
     * No-arg constructor for deserialisation; leaves event, conditions and action null.
     */
    public Trigger() {}

    /**
     * Only the first matching instanceof branch runs, so if one of these event classes extends
     * another, the subclass test must stay above its parent's. An event of a class not listed here
     * leaves event null, and the trigger is still built with its conditions and action.
     */
    public Trigger(com.brineren.confluence.workflow.model.Trigger trigger) {
        ConfluenceEvent en = trigger.getEvent();
        if (en instanceof LabelAddEvent) {
            LabelAddEvent e = (LabelAddEvent) en;
            // The label is rendered with its toString(), not getName(), before it is stored in the
            // label field.
            event = new LabelEvent("label-added", e.getLabel().toString());
        } else if (en instanceof LabelRemoveEvent) {
            LabelRemoveEvent e = (LabelRemoveEvent) en;
            event = new LabelEvent("label-removed", e.getLabel().toString());
        } else if (en instanceof PageApprovalApproveEvent) {
            PageApprovalApproveEvent e = (PageApprovalApproveEvent) en;
            // Approve and reject events carry the partial flag. Content is "page" in these
            // branches and "blog" in the blog post branches below.
            event = new ApprovalEvent("approval-approved","page",e.getApprovalName(),e.isPartial());
        } else if (en instanceof PageApprovalRejectEvent) {
            PageApprovalRejectEvent e = (PageApprovalRejectEvent) en;
            event = new ApprovalEvent("approval-rejected","page",e.getApprovalName(),e.isPartial());
        } else if (en instanceof PageApprovalAssignedEvent) {
            PageApprovalAssignedEvent e = (PageApprovalAssignedEvent) en;
            // Assignment uses the three-argument constructor, so partial stays null.
            event = new ApprovalEvent("approval-assigned","page",e.getApprovalName());
        } else if (en instanceof BlogPostApprovalApproveEvent) {
            BlogPostApprovalApproveEvent e = (BlogPostApprovalApproveEvent) en;
            event = new ApprovalEvent("approval-approved","blog",e.getApprovalName(),e.isPartial());
        } else if (en instanceof BlogPostApprovalRejectEvent) {
            BlogPostApprovalRejectEvent e = (BlogPostApprovalRejectEvent) en;
            event = new ApprovalEvent("approval-rejected","blog",e.getApprovalName(),e.isPartial());
        } else if (en instanceof BlogPostApprovalAssignedEvent) {
            BlogPostApprovalAssignedEvent e = (BlogPostApprovalAssignedEvent) en;
            event = new ApprovalEvent("approval-assigned","blog",e.getApprovalName());
        } else if (en instanceof DefaultApprovalUnassignedEvent) {
            DefaultApprovalUnassignedEvent e = (DefaultApprovalUnassignedEvent) en;
            // No page or blog distinction is made for unassignment, so content is null.
            event = new ApprovalEvent("approval-unassigned",null,e.getApprovalName());
        } else if (en instanceof PageCreateEvent) {
            event = new Event("page-created");
        } else if (en instanceof PageUpdateEvent) {
            event = new Event("page-updated");
        } else if (en instanceof PageMoveEvent) {
            event = new Event("page-moved");
        } else if (en instanceof BlogPostCreateEvent) {
            event = new Event("blog-created");
        } else if (en instanceof BlogPostUpdateEvent) {
            event = new Event("blog-updated");
        } else if (en instanceof PageStateTransitionEvent) {
            PageStateTransitionEvent e = (PageStateTransitionEvent) en;
            // Only page state transitions pass the event's initial flag. The expiry, expiry-update
            // and blog post state branches pass false, which StateEvent stores as null.
            event = new StateEvent("state-changed",e.getState().getName(),e.isInitial());
        } else if (en instanceof StateExpireEvent) {
            StateExpireEvent e = (StateExpireEvent) en;
            event = new StateEvent("state-expired",e.getState().getName(),false);
        } else if (en instanceof StateExpiryUpdatedEvent) {
            StateExpiryUpdatedEvent e = (StateExpiryUpdatedEvent) en;
            event = new StateEvent("state-expiry-updated",e.getState().getName(),false);
        } else if (en instanceof BlogPostStateTransitionEvent) {
            BlogPostStateTransitionEvent e = (BlogPostStateTransitionEvent) en;
            event = new StateEvent("blog-state-changed",e.getState().getName(),false);
        } else if (en instanceof WorkflowAttachmentCreateEvent) {
            event = new Event("attachment-added");
        } else if (en instanceof WorkflowAttachmentRemoveEvent) {
            event = new Event("attachment-removed");
        } else if (en instanceof WorkflowAttachmentVersionRemoveEvent) {
            event = new Event("attachment-version-removed");
        } else if (en instanceof WorkflowAttachmentUpdateEvent) {
            event = new Event("attachment-updated");
        } else if (en instanceof WorkflowAttachmentChangedEvent) {
            event = new Event("attachments-change");
        } else if (en instanceof PageAssignEvent) {
            event = new Event("page-assigned");
        } else if (en instanceof PageUnassignEvent) {
            event = new Event("page-unassigned");
        } else if (en instanceof BlogPostAssignEvent) {
            event = new Event("blog-assigned");
        } else if (en instanceof BlogPostUnassignEvent) {
            event = new Event("blog-unassigned");
        } else if (en instanceof TaskCreateEvent) {
            // getTaskName casts en to the tasks TaskEvent type, so each of these four event
            // classes must be one; task is null when the event holds no task.
            event = new TaskEvent("task-created",getTaskName(en));
        } else if (en instanceof TaskAssignEvent) {
            event = new TaskEvent("task-assigned",getTaskName(en));
        } else if (en instanceof TaskCompleteEvent) {
            event = new TaskEvent("task-completed",getTaskName(en));
        } else if (en instanceof TaskDueDateExpiredEvent) {
            event = new TaskEvent("task-expired",getTaskName(en));
        } else if (en instanceof WorkflowPageParameterUpdatedEventImpl) {
            // The parameter field holds the workflow parameter's name, not its value.
            event = new WorkflowPageParameterEvent("page-parameter-update",((WorkflowPageParameterUpdatedEventImpl)en).getWorkflowParameter().getName());
        } else if (en instanceof CommentCreateEvent) {
            event = new Event("page-comment-created");
        } else if (en instanceof CommentRemoveEvent) {
            event = new Event("page-comment-removed");
        } else if (en instanceof CommentUpdateEvent) {
            event = new Event("page-comment-updated");
        } else if (en instanceof InlineCommentCreateEvent) {
            event = new Event("inline-comment-created");
        } else if (en instanceof InlineCommentResolveEvent) {
            event = new Event("inline-comment-resolved");
        }
        // Conditions stays null, not an empty list, when the model trigger has none.
        if (!trigger.getConditions().isEmpty()) {
            conditions = new ArrayList<Condition>();
            for (com.brineren.confluence.workflow.model.Condition c : trigger.getConditions()) {
                // A throwaway macro serves as a parameter sink: the model condition writes its
                // macro parameters into it, and those parsed parameters are what Condition.build
                // reads.
                SerializableMacro m = new SerializableMacro("dummy");
                c.addMacroParameters(m);
                SerializableMacro.ParsedParameters params = m.getParameters();
                Condition con = Condition.build(params);
                // Conditions that build cannot map come back null and are dropped, so the list can
                // be shorter than the model's and may even end up empty.
                if (con != null) {
                    conditions.add(con);
                }
            }
        }
        action = trigger.getAction();
    }

    /**
     * Precondition: en must be a com.brineren.confluence.tasks.event.TaskEvent, otherwise the
     * cast throws ClassCastException. Returns null when the event has no task.
     */
    private String getTaskName(ConfluenceEvent en) {
        com.brineren.confluence.tasks.event.TaskEvent te = (com.brineren.confluence.tasks.event.TaskEvent) en;
        if (te.getTask() == null) {
            return null;
        } else {
            return te.getTask().getName();
        }
    }

    /**
     * Base descriptor holding only the event name, for example "page-created"; it is used directly
     * for events that carry no further detail.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Event {
        public String name;
        public Event() { }
        public Event(String name) {
            this.name = name;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TaskEvent extends Event {
        /**
         * Package-private unlike the other fields, but JAXB field access still binds it.
         */
        String task;
        public TaskEvent() {}
        public TaskEvent(String name, String task) {
            super(name);
            this.task = task;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StateEvent extends Event {
        public String state;
        /**
         * Boxed Boolean so that false can be stored as null.
         */
        public Boolean initial;
        public StateEvent() { }
        public StateEvent(String name, String state, Boolean initial) {
            super(name);
            this.state = state;
            // A true flag becomes Boolean.TRUE and false becomes null. The argument is unboxed
            // here, so passing a null Boolean throws NullPointerException.
            this.initial = initial?Boolean.TRUE : null;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ApprovalEvent extends Event {
        /**
         * Content kind the approval belongs to: "page", "blog" or null, as set by the Trigger
         * constructor.
         */
        public String content;
        public String approval;
        /**
         * Null unless set to TRUE through the four-argument constructor.
         */
        public Boolean partial;
        public ApprovalEvent() { }
        public ApprovalEvent(String name, String content, String approval) {
            super(name);
            this.content = content;
            this.approval = approval;
        }

        public ApprovalEvent(String name, String content, String approval, Boolean partial) {
           this(name,content,approval);
            // Same mapping as StateEvent.initial: true gives Boolean.TRUE, false gives null, and a
            // null argument throws NullPointerException on unboxing.
            this.partial = partial?Boolean.TRUE : null;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LabelEvent extends Event {
        /**
         * Label text as produced by the label's toString() in the Trigger constructor.
         */
        public String label;
        public LabelEvent() { }
        public LabelEvent(String name, String label) {
            super(name);
            this.label = label;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class WorkflowPageParameterEvent extends Event {
        /**
         * Name of the workflow parameter whose update fired the trigger.
         */
        public String parameter;
        public WorkflowPageParameterEvent() { }
        public WorkflowPageParameterEvent(String name, String parameter) {
            super(name);
            this.parameter = parameter;
        }
    }
}
