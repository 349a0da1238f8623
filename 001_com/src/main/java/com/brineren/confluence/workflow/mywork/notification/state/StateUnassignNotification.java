/*
 * Notification sent when someone is unassigned within a workflow state. The title names the page
 * and the state, and the description is the assignment comment.
 */
package com.brineren.confluence.workflow.mywork.notification.state;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.workflow.event.ContentUnassignEvent;

public class StateUnassignNotification extends AbstractStateNotification {
    /**
     * Private and shadowing the superclass event so that getAssignment is available here.
     */
    private ContentUnassignEvent event;

    public StateUnassignNotification(ContentUnassignEvent event) {
        super(event);
        this.event = event;
    }

    public String getItemTitle() {
        // The arguments are the page title, then the state name.
        return ComalaI18nBean.getComalaI18nBean().getText("com.brineren.confluence.workflow.mywork.state.unassigned.itemTitle", new String[]{this.page.getDisplayTitle(), this.event.getState().getName()});
    }

    public String getDescription() {
        // Returned as stored, with no blank check.
        return this.event.getAssignment().getComment();
    }

    public String getAction() {
        return "unassigned";
    }
}
