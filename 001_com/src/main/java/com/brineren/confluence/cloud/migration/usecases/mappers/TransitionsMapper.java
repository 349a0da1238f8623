/*
 * Turns a page's recorded workflow state into a document-activity record. buildTransitionActivity
 * reads the state's date as a numeric moment. It then builds three parts from the same PageState:
 * a target for the matching page version, an actor from the performer name, and a state-transition
 * action. The action carries the state name, plus either a published flag or the state's comment.
 * The page manager and actor utilities are held for the mapper's lifetime and used on every call.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.domain.entities.Target;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;

public class TransitionsMapper {

    private final PageManager pageManager;

    private ActorUtils actorUtils;

    public TransitionsMapper(PageManager pageManager, ActorUtils actorUtils){
        this.pageManager = pageManager;
        this.actorUtils = actorUtils;
    }

    public Activity buildTransitionActivity(PageState pageState) {
        long moment = pageState.getDate().getTime();
        Target documentTarget = mapContent(pageState);
        Actor performer = mapPerformer(pageState);
        ActionType actionType = mapAction();
        Action action = mapTransition(actionType, performer, pageState);
        return new Activity(documentTarget, moment, action);
    }

    private Actor mapPerformer(PageState pageState) {
        String userName = pageState.getPerformer();
        return actorUtils.buildActor(userName, true);
    }

    private Target mapContent(PageState pageState) {
        Target target = new Target();
        AbstractPage content = pageState.getPage();
        // Looks up the stored object for the state's version number of this page, so the target id
        // names that version and not the current page.
        ContentEntityObject others = pageManager.getOtherVersion(content, pageState.getVersion());
        // When no such version is found the target id stays unset, but the version number and
        // space key below are still filled in.
        if(others != null)
            target.setTargetId(others.getId());
        target.setTargetVersion(pageState.getVersion());
        target.setSpaceKey(content.getSpaceKey());
        return target;
    }

    private ActionType mapAction() {
        ActionType actionType = new ActionType();
        actionType.setType(ActionType.Type.STATE);
        actionType.setSubtype(ActionType.Subtype.STATE_TRANSITION);
        return actionType;
    }

    private Action mapTransition(ActionType actionType, Actor actor, PageState pageState){
        return new Action(actionType, actor, mapActionDetails(pageState));
    }

    private ActionDetails mapActionDetails(PageState pageState) {
        ActionDetails details = new ActionDetails();
        // A published state records only the published flag, so any comment it has is dropped; the
        // comment is kept only for unpublished states where it is non-null.
        if(pageState.isPublished()){
            details.addDetail(ActionDetailType.IS_PUBLISHED, "true");
        } else if(pageState.getComment() != null) {
            details.addDetail(ActionDetailType.STATE_COMMENT, pageState.getComment());
        }
        // Added in every case, after the flag or comment.
        details.addDetail(ActionDetailType.STATE_NAME, pageState.getName());
        return details;
    }

}
