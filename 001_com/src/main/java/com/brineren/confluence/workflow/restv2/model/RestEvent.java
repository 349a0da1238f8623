/*
 * Defines the REST shapes of workflow events: a base class carries the event name, and static
 * subclasses add the fields each kind needs. Those fields cover task and state, state entry,
 * approval details, a label, a page parameter, a success flag or read-acknowledgement data. All
 * are field-bound beans with public no-argument constructors for binders. Two constructors turn a
 * false Boolean into null, so those fields hold either TRUE or nothing.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestEvent {
    public String name;

    public RestEvent() {
    }

    public RestEvent(String name) {
        this.name = name;
    }
    /**
     * Adds no fields; the subclass type alone marks a content event.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestContentEvent extends RestEvent {

        public RestContentEvent() {
        }

        public RestContentEvent(String name) {
            super(name);
        }
    }
    /**
     * Also adds no fields, so it is told apart from RestContentEvent only by class.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestAttachmentEvent extends RestEvent {
        public RestAttachmentEvent() {
        }

        public RestAttachmentEvent(String name) {
            super(name);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestTaskEvent extends RestEvent {
        public String task;
        public String state;

        public RestTaskEvent() {
        }

        public RestTaskEvent(String name, String task, String state) {
            super(name);
            this.task = task;
            this.state = state;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestStateEvent extends RestEvent {
        public String state;
        public Boolean initial;
        /**
         * No constructor sets this; callers assign it directly.
         */
        public String sourceEvent;

        public RestStateEvent() {
        }

        public RestStateEvent(String name, String state, Boolean initial) {
            super(name);
            this.state = state;
            // The ternary unboxes initial, so a null argument throws NullPointerException; true is
            // stored as TRUE and false as null.
            this.initial = initial ? true : null;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestApprovalEvent extends RestEvent {
        public String content;
        public String approval;
        public Boolean partial;

        public RestApprovalEvent() {
        }

        public RestApprovalEvent(String name, String content, String approval) {
            super(name);
            this.content = content;
            this.approval = approval;
        }

        public RestApprovalEvent(String name, String content, String approval, Boolean partial) {
            this(name, content, approval);
            // Same true-or-null rule as RestStateEvent.initial: partial=false leaves the field
            // null, and a null argument throws when it is unboxed.
            this.partial = partial ? true : null;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestLabelEvent extends RestEvent {
        public String label;

        public RestLabelEvent() {
        }

        public RestLabelEvent(String name, String label) {
            super(name);
            this.label = label;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestWorkflowPageParameterEvent extends RestEvent {
        public String parameter;

        public RestWorkflowPageParameterEvent() {
        }

        public RestWorkflowPageParameterEvent(String name, String parameter) {
            super(name);
            this.parameter = parameter;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestCustomEvent extends RestEvent {
        public Boolean success;

        public RestCustomEvent() {
        }

        public RestCustomEvent(String name, Boolean success) {
            super(name);
            this.success = success;
        }
    }

    /**
     * The constructors chain through (name, content) and then set either ackTimestamp or users,
     * never both; the two-argument constructor leaves both null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RestReadAckEvent extends RestEvent {
        public String content;
        public Long ackTimestamp;
        public Set<ConfluenceUser> users;

        public RestReadAckEvent() {
        }

        public RestReadAckEvent(String name, String content) {
            super(name);
            this.content = content;
        }

        public RestReadAckEvent(String name, String content, Long ackTimestamp) {
            this(name, content);
            this.ackTimestamp = ackTimestamp;
        }

        public RestReadAckEvent(String name, String content, Set<ConfluenceUser> users) {
            this(name, content);
            // The caller's set is kept by reference, so later changes to it show through this
            // event.
            this.users = users;
        }
    }
}
