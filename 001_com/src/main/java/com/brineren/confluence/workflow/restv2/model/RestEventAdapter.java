/*
 * Converts workflow events between the RestEvent subclasses and a flat AdaptedRestEvent holder
 * that JAXB can read and write, since this class is an XmlAdapter. Unmarshalling picks the
 * subclass from the type string and then copies only the fields that subclass carries. Marshalling
 * does the reverse: it writes the type string and the matching fields. Both directions depend on
 * the same type strings in createEventInstance and getTypeName and on mirrored field branches. A
 * new event kind or field therefore has to be added in all four places.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter for transforming event classes while unmarshalling.
 */
public class RestEventAdapter extends XmlAdapter<RestEventAdapter.AdaptedRestEvent, RestEvent> {

    /**
     * Flat union of every field that any event kind may carry; each kind reads or writes only its
     * own subset, and the rest stay null.
     */
    public static class AdaptedRestEvent {
        public String type;
        public String name;
        public Boolean initial;
        public Boolean partial;
        public String state;
        public String sourceEvent;
        public String content;
        public String approval;
        public String label;
        public String parameter;
        public Boolean success;
        public String task;
        public Long ackTimestamp;
        public Set<ConfluenceUser> users;
    }

    @Override
    public RestEvent unmarshal(AdaptedRestEvent adaptedRestEvent) throws Exception {
        
        // Create an instance of the event using the type from the xml
        RestEvent event = createEventInstance(adaptedRestEvent.type);
        // An unrecognized type string makes createEventInstance return null, which raises this
        // exception; a null type fails earlier, because a switch on a null String throws
        // NullPointerException.
        if (event == null) {
            throw new IllegalArgumentException("Unknown event type: " + adaptedRestEvent.type);
        }

        // The name is copied for every kind. Content and attachment events have no branch below,
        // so the name is the only field they get.
        event.name = adaptedRestEvent.name;

        // Example: type "label" with label "draft" yields a RestLabelEvent with its name and label
        // set; any state, content or task values in the input are dropped.
        if (event instanceof RestEvent.RestStateEvent) {
            RestEvent.RestStateEvent stateEvent = (RestEvent.RestStateEvent) event;
            stateEvent.state = adaptedRestEvent.state;
            stateEvent.initial = adaptedRestEvent.initial;
            stateEvent.sourceEvent = adaptedRestEvent.sourceEvent;
        } else if (event instanceof RestEvent.RestApprovalEvent) {
            RestEvent.RestApprovalEvent approvalEvent = (RestEvent.RestApprovalEvent) event;
            approvalEvent.content = adaptedRestEvent.content;
            approvalEvent.approval = adaptedRestEvent.approval;
            approvalEvent.partial = adaptedRestEvent.partial;
        } else if (event instanceof RestEvent.RestLabelEvent) {
            RestEvent.RestLabelEvent labelEvent = (RestEvent.RestLabelEvent) event;
            labelEvent.label = adaptedRestEvent.label;
        } else if (event instanceof RestEvent.RestWorkflowPageParameterEvent) {
            RestEvent.RestWorkflowPageParameterEvent parameterEvent = (RestEvent.RestWorkflowPageParameterEvent) event;
            parameterEvent.parameter = adaptedRestEvent.parameter;
        } else if (event instanceof RestEvent.RestCustomEvent) {
            RestEvent.RestCustomEvent customEvent = (RestEvent.RestCustomEvent) event;
            customEvent.success = adaptedRestEvent.success;
        } else if (event instanceof RestEvent.RestReadAckEvent) {
            RestEvent.RestReadAckEvent readAckEvent = (RestEvent.RestReadAckEvent) event;
            readAckEvent.content = adaptedRestEvent.content;
            readAckEvent.ackTimestamp = adaptedRestEvent.ackTimestamp;
            // The set is assigned, not copied, so the event and the adapted object share the same
            // Set instance.
            readAckEvent.users = adaptedRestEvent.users;
        } else if (event instanceof RestEvent.RestTaskEvent) {
            RestEvent.RestTaskEvent taskEvent = (RestEvent.RestTaskEvent) event;
            taskEvent.task = adaptedRestEvent.task;
            // Task events reuse the shared state field, the same one that state events read and
            // write.
            taskEvent.state = adaptedRestEvent.state;
        }

        return event;
    }

    @Override
    public AdaptedRestEvent marshal(RestEvent event) {

        AdaptedRestEvent adaptedRestEvent = new AdaptedRestEvent();
        // Each subclass that must survive a round trip needs a name here that matches a case in
        // createEventInstance; an unlisted subclass gets a null type.
        adaptedRestEvent.type = getTypeName(event);
        adaptedRestEvent.name = event.name;

        if (event instanceof RestEvent.RestStateEvent) {
            RestEvent.RestStateEvent stateEvent = (RestEvent.RestStateEvent) event;
            adaptedRestEvent.state = stateEvent.state;
            adaptedRestEvent.initial = stateEvent.initial;
            adaptedRestEvent.sourceEvent = stateEvent.sourceEvent;
        } else if (event instanceof RestEvent.RestApprovalEvent) {
            RestEvent.RestApprovalEvent approvalEvent = (RestEvent.RestApprovalEvent) event;
            adaptedRestEvent.content = approvalEvent.content;
            adaptedRestEvent.approval = approvalEvent.approval;
            adaptedRestEvent.partial = approvalEvent.partial;
        } else if (event instanceof RestEvent.RestLabelEvent) {
            RestEvent.RestLabelEvent labelEvent = (RestEvent.RestLabelEvent) event;
            adaptedRestEvent.label = labelEvent.label;
        } else if (event instanceof RestEvent.RestWorkflowPageParameterEvent) {
            RestEvent.RestWorkflowPageParameterEvent parameterEvent = (RestEvent.RestWorkflowPageParameterEvent) event;
            adaptedRestEvent.parameter = parameterEvent.parameter;
        } else if (event instanceof RestEvent.RestCustomEvent) {
            RestEvent.RestCustomEvent customEvent = (RestEvent.RestCustomEvent) event;
            adaptedRestEvent.success = customEvent.success;
        } else if (event instanceof RestEvent.RestReadAckEvent) {
            RestEvent.RestReadAckEvent readAckEvent = (RestEvent.RestReadAckEvent) event;
            adaptedRestEvent.content = readAckEvent.content;
            adaptedRestEvent.ackTimestamp = readAckEvent.ackTimestamp;
            adaptedRestEvent.users = readAckEvent.users;
        } else if (event instanceof RestEvent.RestTaskEvent) {
            RestEvent.RestTaskEvent taskEvent = (RestEvent.RestTaskEvent) event;
            adaptedRestEvent.task = taskEvent.task;
            adaptedRestEvent.state = taskEvent.state;
        }

        return adaptedRestEvent;
    }

    /**
     * Maps the type string to a new, empty event. The match is exact and case-sensitive, so
     * "State" is unknown and yields null.
     */
    private RestEvent createEventInstance(String type) throws Exception {
        switch (type) {
            case "state":
                return new RestEvent.RestStateEvent();
            case "content":
                return new RestEvent.RestContentEvent();
            case "task":
                return new RestEvent.RestTaskEvent();
            case "approval":
                return new RestEvent.RestApprovalEvent();
            case "label":
                return new RestEvent.RestLabelEvent();
            case "parameter":
                return new RestEvent.RestWorkflowPageParameterEvent();
            case "custom":
                return new RestEvent.RestCustomEvent();
            case "readack":
                return new RestEvent.RestReadAckEvent();
            case "attachment":
                return new RestEvent.RestAttachmentEvent();
        }
        return null;
    }

    /**
     * Inverse of createEventInstance. The instanceof checks run in this order, so if one listed
     * class extends another, the first match wins.
     */
    private String getTypeName(RestEvent event) {
        if (event instanceof RestEvent.RestStateEvent)
            return "state";
        if (event instanceof RestEvent.RestContentEvent)
            return "content";
        if (event instanceof RestEvent.RestTaskEvent)
            return "task";
        if (event instanceof RestEvent.RestApprovalEvent)
            return "approval";
        if (event instanceof RestEvent.RestLabelEvent)
            return "label";
        if (event instanceof RestEvent.RestWorkflowPageParameterEvent)
            return "parameter";
        if (event instanceof RestEvent.RestCustomEvent)
            return "custom";
        if (event instanceof RestEvent.RestReadAckEvent)
            return "readack";
        if (event instanceof RestEvent.RestAttachmentEvent)
            return "attachment";
        return null;
    }
}
