/*
 * Base class for workflow-state notifications. It keys identifiers by page and state, and uses a
 * fixed icon path.
 */
package com.brineren.confluence.workflow.mywork.notification.state;

import com.brineren.confluence.workflow.mywork.notification.AbstractAdhocNotification;
import com.brineren.workflow.event.WorkflowEvent;

public abstract class AbstractStateNotification extends AbstractAdhocNotification {
    protected AbstractStateNotification(WorkflowEvent event) {
        super(event);
    }

    public String getIconUrlPath() {
        // The plugin key is written into this path, unlike approvals, which take it as a
        // parameter.
        return "/download/resources/com.brineren.workflow/images/approval.gif";
    }

    public String getEntity() {
        return "state";
    }

    public String globalId() {
        // For example, page 123 in state "A" gives "123-65". The grouping id is the same.
        return this.page.getIdAsString() + "-" + this.event.getState().getName().hashCode();
    }

    public String getGroupingId() {
        return this.page.getIdAsString() + "-" + this.event.getState().getName().hashCode();
    }
}
