/*
 * True when the event in the value store is a page or blog post update flagged as a minor edit;
 * other events and a missing event give false.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class IsMinorChangeCondition extends BooleanCondition {

    public IsMinorChangeCondition(boolean not, String ignore) {
        super(not, ignore);
    }

    @Override
    protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException {
        ConfluenceEvent event = valueStore.getEvent();
        // With no event, for example when the evaluation is not triggered by an update, the result
        // is false.
        if (event == null) return false;
        if (event instanceof PageUpdateEvent) {
            PageUpdateEvent pageUpdateEvent = (PageUpdateEvent) event;
            return pageUpdateEvent.isMinorEdit();
        } else if (event instanceof BlogPostUpdateEvent) {
            BlogPostUpdateEvent blogPostUpdateEvent = (BlogPostUpdateEvent) event;
            return blogPostUpdateEvent.isMinorEdit();
        }

        return false;
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        // Serialized as a boolean: true for the plain condition, false for the negated one.
        macro.addParameter("isminorchange", !not);
    }

    @Override
    public String toString(ValueStore valueStore) {
        return "update is " + (not ? " not " : "") + " a minor change";
    }
}
