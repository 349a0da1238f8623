/*
 * Notification sent when a page's workflow state changes. It overrides the icon and the
 * identifiers so that all changes on one page share a group, while each target state keeps its own
 * id.
 */
package com.brineren.confluence.workflow.mywork.notification.state;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.event.StateChangeEvent;

import org.apache.commons.lang3.StringUtils;

public class StateChangeNotification extends AbstractStateNotification {
    protected StateChangeEvent event;

    public StateChangeNotification(StateChangeEvent event) {
        super(event);
        this.event = event;
    }

    public String getItemTitle() {
        return ComalaI18nBean.getComalaI18nBean().getText("com.brineren.confluence.workflow.mywork.state.changed.itemTitle", new String[]{this.page.getDisplayTitle(), this.event.getState().getName()});
    }

    public String getDescription() {
        // Requires the event to be a StateTransitionEvent as well. Otherwise this cast throws
        // ClassCastException.
        PageState pageState = ((StateTransitionEvent)this.event).getState();
        // A null, empty or whitespace-only comment becomes "", so callers never receive null here.
        return StringUtils.isNotBlank(pageState.getComment()) ? pageState.getComment() : "";
    }

    public String getAction() {
        return "changed";
    }

    public String getIconUrlPath() {
        return "/download/resources/com.brineren.workflow/images/workflow.gif";
    }

    public String globalId() {
        // Uses the raw state name, not its hash. For example, page 123 moving to "Review" gives
        // "123-statechanged-Review".
        return this.page.getIdAsString() + "-" + "statechanged" + "-" + this.event.getState().getName();
    }

    public String getGroupingId() {
        // Leaves out the state, so every change on page 123 groups under "123-statechanged".
        return this.page.getIdAsString() + "-" + "statechanged";
    }
}
