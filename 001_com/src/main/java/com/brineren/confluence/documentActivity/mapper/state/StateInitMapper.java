/*
 * Records a workflow state set with the SPACE_INITIALISE change reason. map handles the page and
 * blog post init events, and StatesMapper calls buildActivity directly for states carrying that
 * reason. The activity holds the target state's details, the previous state's name if there is
 * one, and a comment. It is credited to the state's performer and dated by the state.
 */
package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.event.blogpost.BlogPostStateInitEvent;
import com.brineren.confluence.states.event.page.PageStateInitEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.WorkflowUserException;

public class StateInitMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public StateInitMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    @Override
    public Activity map(ConfluenceEvent event) throws WorkflowUserException {
        if (event instanceof PageStateInitEvent) {
            PageStateInitEvent pageStateInitEvent = (PageStateInitEvent) event;
            return buildActivity(pageStateInitEvent.getPage(), pageStateInitEvent.getState(), pageStateInitEvent.getPreviousEvent());
        }

        if (event instanceof BlogPostStateInitEvent) {
            BlogPostStateInitEvent blogPostStateInitEvent = (BlogPostStateInitEvent) event;
            return buildActivity(blogPostStateInitEvent.getBlogPost(), blogPostStateInitEvent.getState(), blogPostStateInitEvent.getPreviousEvent());
        }

        return null;
    }

    protected Activity buildActivity(AbstractPage abstractPage, PageState targetState, PageState sourceState) throws WorkflowUserException {
        ActionDetails details = new ActionDetails();
        // Unlike StateClosedMapper, the details describe the state being entered, not the one
        // being left.
        details.addAll(buildStateActionDetails(targetState));

        if (sourceState != null) {
            // STATE_SOURCE is added only when a previous state exists.
            details.addDetail(ActionDetailType.STATE_SOURCE, sourceState.getName());
        }

        // A STATE_COMMENT detail is added on both branches: the state's own comment when it is
        // non-empty, otherwise the translated name of its change reason, so a null or empty
        // comment still gives readable text.
        if(targetState.getComment() != null && !targetState.getComment().isEmpty()) {
            details.addDetail(ActionDetailType.STATE_COMMENT, targetState.getComment());
        } else {
            // This branch needs a non-null change reason, or getI18nName() throws
            // NullPointerException; StatesMapper calls this method only after checking that the
            // reason is SPACE_INITIALISE.
            details.addDetail(ActionDetailType.STATE_COMMENT, ComalaI18nBean.getComalaI18nBean().getText(targetState.getStateChangeReason().getI18nName()));
        }

        // The actor is the target state's performer, and the activity time is that state's date in
        // epoch milliseconds.
        Action action = new Action(new ActionType(ActionType.Type.STATE, ActionType.Subtype.STATE_INIT), actorUtils.buildActor(targetState.getPerformer()), details);
        return new Activity(buildTarget(abstractPage), targetState.getDate().getTime(), action);

    }
}
