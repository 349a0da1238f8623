/*
 * Turns a PageState record into a document Activity typed STATE with subtype STATE_TRANSITION.
 * buildTransitionActivity takes the moment from the state's date and resolves the target content
 * for the state's page version. It builds the actor from the performer's user name, then wraps the
 * action type, actor and details into an Action. The details always include the state name; the
 * published flag, comment and colour are added only when present.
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

public class TransitionsMapper
{
    private final PageManager pageManager;
    private final ActorUtils actorUtils;

    public TransitionsMapper(PageManager pageManager, ActorUtils actorUtils)
    {
        this.pageManager = pageManager;
        this.actorUtils = actorUtils;
    }

    public Activity buildTransitionActivity(PageState pageState)
    {
        // Milliseconds since the epoch, taken from the state's date.
        final long moment = pageState.getDate().getTime();
        final Target target = mapContent(pageState);
        final Actor actor = mapPerformer(pageState);
        final ActionType actionType = mapAction();
        final Action action = mapTransition(actionType, actor, pageState);
        return new Activity(target, moment, action);
    }

    private Actor mapPerformer(final PageState pageState)
    {
        final String userName = pageState.getPerformer();
        return actorUtils.buildActor(userName, true);
    }

    private Target mapContent(final PageState pageState)
    {
        final Target target = new Target();
        final AbstractPage page = pageState.getPage();

        // Looks up the stored content for the state's version number.
        final ContentEntityObject content = pageManager.getOtherVersion(page, pageState.getVersion());

        // When no content exists for that version, the target gets no id but still receives a
        // version and a space.
        if (content != null)
        {
            target.setTargetId(content.getId());
        }
        target.setTargetVersion(pageState.getVersion());
        // The space comes from the current page object, not from the looked-up version.
        target.setSpaceId(page.getSpace().getId());
        return target;
    }

    private ActionType mapAction()
    {
        final ActionType actionType = new ActionType();
        actionType.setType(ActionType.Type.STATE);
        actionType.setSubtype(ActionType.Subtype.STATE_TRANSITION);
        return actionType;
    }

    private Action mapTransition(final ActionType actionType, final Actor actor, final PageState pageState)
    {
        final Action action = new Action();
        action.setActionType(actionType);
        action.setActor(actor);
        action.setActionDetails(mapActionDetails(pageState));
        return action;
    }

    private ActionDetails mapActionDetails(final PageState pageState)
    {
        final ActionDetails details = new ActionDetails();
        // Only a true flag is recorded; an unpublished state adds no IS_PUBLISHED entry rather
        // than "false".
        if (pageState.isPublished())
        {
            details.addDetail(ActionDetailType.IS_PUBLISHED, "true");
        }
        if (pageState.getComment() != null)
        {
            details.addDetail(ActionDetailType.STATE_COMMENT, pageState.getComment());
        }
        if (pageState.getColour() != null)
        {
            details.addDetail(ActionDetailType.STATE_COLOUR, pageState.getColour());
        }
        // Added unconditionally, even when the name is null.
        details.addDetail(ActionDetailType.STATE_NAME, pageState.getName());

        return details;
    }
}
