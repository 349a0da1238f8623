/*
 * Notification sent when someone is assigned within a workflow state. The title names the page and
 * the state, and the description is the assignment comment.
 */
package com.brineren.confluence.workflow.mywork.notification.state;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.workflow.event.ContentAssignEvent;

public class StateAssigneeNotification extends AbstractStateNotification {
    /**
     * Shadows the superclass event with the narrower type so that getAssignment is available.
     */
    protected ContentAssignEvent event;

    public StateAssigneeNotification(ContentAssignEvent event) {
        super(event);
        this.event = event;
    }

    public String getItemTitle() {
        // The arguments are the page title, then the state name, the reverse of the approval
        // titles' order.
        return ComalaI18nBean.getComalaI18nBean().getText("com.brineren.confluence.workflow.mywork.state.assigned.itemTitle", new String[]{this.page.getDisplayTitle(), this.event.getState().getName()});
    }

    public String getDescription() {
        // Returned as stored, with no blank check.
        return this.event.getAssignment().getComment();
    }

    public String getAction() {
        return "assigned";
    }
}
