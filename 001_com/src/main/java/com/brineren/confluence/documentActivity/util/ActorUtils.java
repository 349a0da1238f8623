/*
 * Turns usernames, user keys and Confluence users into Actor entities, and maps an Actor to its
 * public form. Name-based lookups first handle the anonymous and workflow add-on identities. They
 * then try the Confluence user by name and then by key. If both fail, they fall back to a
 * deleted-user placeholder. Real users are the only actors built with showAsLink true and their
 * stored profile picture. Every synthetic actor uses a fixed or add-on avatar path.
 */
package com.brineren.confluence.documentActivity.util;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.documentActivity.api.entities.PublicActor;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import org.apache.commons.lang3.StringUtils;

public class ActorUtils {
    public static final String ANONYMOUS_USERNAME = "com.brineren.anonymous";
    public static final String ANONYMOUS_PROFILE_PIC_PATH = "/images/icons/profilepics/anonymous.png";
    public static final String DELETED_USERNAME = "com.brineren.deleted";

    private final UserAccessor userAccessor;
    private final WorkflowUserAccessor workflowUserAccessor;

    public ActorUtils(UserAccessor userAccessor,
                      WorkflowUserAccessor workflowUserAccessor) {
        this.userAccessor = userAccessor;
        this.workflowUserAccessor = workflowUserAccessor;
    }

    /**
     * Sets only the five given fields on a new Actor. Every other builder in the class ends here.
     */
    public static Actor buildActor(String id,
                                   String username,
                                   String fullName,
                                   String profilePictureInfo,
                                   boolean showAsLink) {
        Actor actor = new Actor();
        actor.setId(id);
        actor.setName(username);
        actor.setDisplayName(fullName);
        actor.setProfilePicPath(profilePictureInfo);
        actor.setShowAsLink(showAsLink);
        return actor;
    }

    public Actor buildActor(String userName) {
        return buildActor(userName, false);
    }

    /**
     * An empty or null name is caught here before any lookup, so it becomes the anonymous actor
     * and never the deleted placeholder. The name is tried first as a username and then as a user
     * key, because callers may hold either. Only when both lookups return null does the deleted
     * fallback run.
     */
    public Actor buildActor(String userName, boolean isCloudMigration) {
        if (ANONYMOUS_USERNAME.equals(userName) || StringUtils.isEmpty(userName)) {
            return buildAnonymousActor();
        } else if (WorkflowsFeatureManagerImpl.isWorkflowsUser(userName)) {
            return buildWorkflowActor();
        }
        ConfluenceUser user = userAccessor.getUserByName(userName);
        if (user == null) {
            user = userAccessor.getUserByKey(new UserKey(userName));
        }
        if (user != null) {
            return buildActor(user);
        }
        return buildDeletedActor(userName, isCloudMigration);
    }

    /**
     * The order differs from buildActor(String): the workflow check runs before the anonymous
     * check, and the key lookup runs first. An unresolved key falls through to
     * buildActor(userKey), which repeats the anonymous and workflow checks, tries the name lookup,
     * tries the key again, and finally returns the deleted placeholder.
     */
    public Actor buildActorWithKey(String userKey) throws WorkflowUserException {
        if (WorkflowsFeatureManagerImpl.isWorkflowsUser(userKey)) {
            return buildWorkflowActor();
        } else if (ANONYMOUS_USERNAME.equals(userKey)) {
            return buildAnonymousActor();
        } else {
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
            if (user != null) {
                return buildActor(user);
            }
        }
        return buildActor(userKey);
    }

    /**
     * The id is the user key's string value, not the username. Callers that match actors by id
     * must therefore compare against keys. A null user gives the anonymous actor rather than an
     * exception.
     */
    public Actor buildActor(ConfluenceUser user) {
        if (user == null) {
            return buildAnonymousActor();
        }
        String profilePictureUri = userAccessor.getUserProfilePicture(user).getUriReference();
        return buildActor(user.getKey().getStringValue(), user.getName(), user.getFullName(),
            profilePictureUri, true);
    }

    /**
     * The add-on user's name is used as both the id and the name. The actor is not shown as a
     * link.
     */
    public Actor buildWorkflowActor() {
        return buildActor(workflowUserAccessor.getAddonUser().getName(),
            workflowUserAccessor.getAddonUser().getName(),
            workflowUserAccessor.getAddonUser().getFullName(),
            workflowUserAccessor.getAddonUserAvatarPath(),
            false);
    }

    public Actor buildAnonymousActor() {
        return buildActor(ANONYMOUS_USERNAME, ANONYMOUS_USERNAME, ANONYMOUS_USERNAME, ANONYMOUS_PROFILE_PIC_PATH, false);
    }

    /**
     * This is reached only for non-empty names. A whitespace-only name such as "   " passes the
     * isEmpty check upstream but is blank here, so it gets the DELETED_USERNAME placeholder. The
     * placeholder is also used whenever isCloudMigration is true. Otherwise the raw name is kept
     * as id, name and display name, with the anonymous avatar.
     */
    private Actor buildDeletedActor(String userName, boolean isCloudMigration) {
        if (isCloudMigration || StringUtils.isBlank(userName)) {
            return buildActor(DELETED_USERNAME, DELETED_USERNAME, DELETED_USERNAME, ANONYMOUS_PROFILE_PIC_PATH, false);
        }
        return buildActor(userName, userName, userName, ANONYMOUS_PROFILE_PIC_PATH, false);
    }

    /**
     * Four fields are copied. showAsLink is not carried into the public form.
     */
    public PublicActor actorToPublic(Actor actor) {
        return PublicActor.builder()
            .id(actor.getId())
            .displayName(actor.getDisplayName())
            .name(actor.getName())
            .profilePicPath(actor.getProfilePicPath())
            .build();
    }
}
