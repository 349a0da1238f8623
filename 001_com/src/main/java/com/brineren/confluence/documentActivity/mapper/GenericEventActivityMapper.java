/*
 * Shared helpers for the event mappers. The static buildTarget methods turn either raw ids or a
 * Confluence content object into a Target with its attachment snapshot. The instance methods
 * package page state, approval and role data into ActionDetails as string values. The actorUtils
 * field is stored for subclasses and is not used here.
 */
package com.brineren.confluence.documentActivity.mapper;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.Target;
import com.brineren.confluence.documentActivity.domain.entities.TargetAttachment;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GenericEventActivityMapper {

    /**
     * Set once by the constructor and exposed to subclasses for resolving actors.
     */
    protected final ActorUtils actorUtils;

    public GenericEventActivityMapper(ActorUtils actorUtils) {
        this.actorUtils = actorUtils;
    }

    /**
     * spaceKey is never set by this builder. Each attachment becomes one TargetAttachment in list
     * order; e.g. two attachments yield a two-entry list with their ids and versions.
     */
    public static Target buildTarget(long id, int version, Long spaceId, List<Attachment> pageAttachments) {
        Target target = new Target();
        target.setTargetId(id);
        target.setTargetVersion(version);
        target.setSpaceId(spaceId);

        // A null or empty attachment list leaves attachmentList null rather than empty, so readers
        // of Target must handle null.
        if (pageAttachments != null && !pageAttachments.isEmpty()) {
            List<TargetAttachment> targetAttachments = new ArrayList<>();
            for (Attachment attachment : pageAttachments) {
                TargetAttachment targetAttachment = new TargetAttachment();
                targetAttachment.setTargetAttachmentId(attachment.getId());
                targetAttachment.setTargetAttachmentVersion(attachment.getVersion());
                targetAttachments.add(targetAttachment);
            }
            target.setAttachmentList(targetAttachments);
        }

        return target;
    }

    /**
     * Returns null for null content. Only pages and blog posts in a space carry a space id, so other
     * content gets a null spaceId.
     */
    public static Target buildTarget(ContentEntityObject content) {
        if (content == null) {
            return null;
        }

        Long spaceId = null;
        // A page or blog post without a space, or any content that is not an AbstractPage, keeps
        // spaceId null.
        if (content instanceof AbstractPage && ((AbstractPage) content).getSpace() != null) {
            spaceId = ((AbstractPage) content).getSpace().getId();
        }
        return buildTarget(content.getId(), content.getVersion(), spaceId, content.getAttachments());
    }

    /**
     * A null state still yields an empty ActionDetails, never null. isPublished is stored as
     * "true" or "false".
     */
    protected ActionDetails buildStateActionDetails(PageState state) {
        ActionDetails stateDetails = new ActionDetails();
        if (state != null) {
            stateDetails.addDetail(ActionDetailType.STATE_NAME, state.getName());
            stateDetails.addDetail(ActionDetailType.STATE_ID, String.valueOf(state.getId()));
            stateDetails.addDetail(ActionDetailType.IS_PUBLISHED, String.valueOf(state.isPublished()));
        }
        return stateDetails;
    }

    /**
     * The numeric check id is stored as text, e.g. 42 becomes "42".
     */
    protected ActionDetails buildApprovalsActionDetails(String approvalName, int approvalCheckId, String comment) {
        ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetailType.APPROVAL_NAME, approvalName);
        details.addDetail(ActionDetailType.APPROVAL_ID, String.valueOf(approvalCheckId));

        // A null or empty comment is left out, so only the name and id details are present.
        if (comment != null && !StringUtils.isEmpty(comment)) {
            details.addDetail(ActionDetailType.APPROVAL_COMMENT, comment);
        }

        return details;
    }

    protected ActionDetails buildRoleNameActionDetails(String roleName) {
        ActionDetails actionDetails = new ActionDetails();

        // A null or empty role name gives an empty ActionDetails instead of a detail with a blank
        // value.
        if (!org.apache.commons.lang.StringUtils.isEmpty(roleName)) {
            actionDetails.addDetail(ActionDetailType.APPROVAL_ROLE, roleName);
        }

        return actionDetails;
    }
}
