/*
 * Turns a page's workflow approvals content property into pending-approval entries for one user.
 * map acts only when the property key matches the approvals key and the page resolves. It parses
 * the JSON array and keeps the approvals whose pending approvers include the user's key. For each
 * one it looks up the latest approval check in the current state and builds an entry with content,
 * assignment and assigner details. Approvals without a check are dropped; in every other case the
 * given result comes back with no pending approvals set, or as a new one if the caller passed
 * null.
 */
package com.brineren.confluence.documentActions.mappers;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.brineren.confluence.dataextractor.model.ApprovalContentPropertyModel;
import com.brineren.confluence.documentActions.rest.model.ActionReport;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.PendingApprovals;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.StateService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingApprovalsMapper implements DocumentActionsMapper {

    private static final Logger log = LoggerFactory.getLogger(PendingApprovalsMapper.class);

    public static final String COMALA_WORKFLOWS_APPROVALS_KEY = "comalaworkflowsapprovals";
    /**
     * Entry ids join this prefix with the String hashCode of the approval check name, so two
     * checks with the same name get the same id.
     */
    public static final String APPROVALS_NAME_PREFIX = "approvalv2-";

    private final ObjectMapper jsonMapper;
    private final PageManager pageManager;
    private final ApprovalAccessor approvalAccessor;
    private final StateService stateService;
    private final UserAccessor userAccessor;

    public PendingApprovalsMapper(ObjectMapper jsonMapper, ApprovalAccessor approvalAccessor, PageManager pageManager,
        StateService stateService, UserAccessor userAccessor) {
        this.jsonMapper = jsonMapper;
        this.approvalAccessor = approvalAccessor;
        this.pageManager = pageManager;
        this.stateService = stateService;
        this.userAccessor = userAccessor;
    }

    @Override public ActionsSearchResult map(ActionsSearchResult actionsSearchResult,
        ConfluenceUser assignedUser, Content contentEntity, Map.Entry<String, JsonContentProperty> jsonContentEntry) {
        // The caller may pass null, and a fresh result is created so that a non-null value is
        // always returned.
        if (actionsSearchResult == null) {
            actionsSearchResult = new ActionsSearchResult();
        }
        // Properties under any other key leave the result untouched.
        if (jsonContentEntry != null && COMALA_WORKFLOWS_APPROVALS_KEY.equals(jsonContentEntry.getKey())) {
            AbstractPage page = pageManager.getAbstractPage(contentEntity.getId().asLong());

            // If the page cannot be found, pending approvals are not set at all, not even to an
            // empty list.
            if (page != null) {
                List<PendingApprovals> pendingApprovals = mapJsonToApprovalsContent(jsonContentEntry.getValue().getValue())
                    .stream()
                    .filter(approvalPropertyModel -> isAssignedUserPresent(approvalPropertyModel, assignedUser))
                    .map(approvalPropertyModel -> toPendingApprovals(retrieveApprovalCheck(approvalPropertyModel, page),
                        approvalPropertyModel, page, assignedUser))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
                actionsSearchResult.setPendingApprovals(pendingApprovals);
            }
        }
        return actionsSearchResult;
    }

    /**
     * Approvers are matched by user key string here, while the assignee history below is matched
     * by username.
     */
    private boolean isAssignedUserPresent(ApprovalContentPropertyModel approval, ConfluenceUser assignedUser) {
        return approval.pendingApprovers != null
            && approval.pendingApprovers.getUserKeyList().contains(assignedUser.getKey().getStringValue());
    }

    private ApprovalCheck retrieveApprovalCheck(ApprovalContentPropertyModel approval, AbstractPage page) {
        return approvalAccessor.getLatestApprovalCheckInCurrentState(page, approval.name);
    }

    private List<ApprovalContentPropertyModel> mapJsonToApprovalsContent(JsonString approvalsJsonContent) {
        ApprovalContentPropertyModel[] approvals = null;
        try {
            // A parse failure is logged at warn and treated as no approvals, so map sets an empty
            // list.
            approvals = jsonMapper.readValue(approvalsJsonContent.getValue(), ApprovalContentPropertyModel[].class);
        } catch (Exception ex) {
            log.warn("Cannot extract approvals data list {} : {}", approvalsJsonContent, this, ex);
        }
        return (approvals != null) ? Arrays.asList(approvals) : Collections.emptyList();
    }

    private PendingApprovals toPendingApprovals(ApprovalCheck approvalCheck,
        ApprovalContentPropertyModel approvalPropertyModel, AbstractPage page, ConfluenceUser assignedUser) {
        PendingApprovals approval = new PendingApprovals();
        // A null return here is removed by the nonNull filter in map, so approvals with no check
        // in the current state never appear.
        if (approvalCheck == null) {
            log.info("Approval Check is null for approval " + approvalPropertyModel.name);
            return null;
        }
        // map only calls this with a page it has already checked for null, so content details are
        // always filled from there.
        if (page != null) {
            setContentDetails(approval, page);
        }
        approval.setType(ActionTypes.APPROVAL);
        approval.setName(approvalCheck.getName());
        approval.setId(APPROVALS_NAME_PREFIX + approvalCheck.getName().hashCode());
        approval.setHasCondition(approvalPropertyModel.hasCondition);
        // Takes the first history entry assigned to the user's name; if none matches, details,
        // dates and assigner are left unset.
        Optional<ApprovalCheck.AssigneeHistory> assigneeHistory = approvalCheck.getAssigneeHistory().stream()
            .filter(assignee -> assignee.isUserAssigned(assignedUser.getName()))
            .findFirst();
        assigneeHistory.ifPresent(history -> setAssigneeHistory(approval, history));

        return approval;
    }

    private void setAssigneeHistory(PendingApprovals approval, ApprovalCheck.AssigneeHistory assigneeHistory) {
        // A blank or whitespace-only comment is stored as null.
        approval.setDetails(StringUtils.trimToNull(assigneeHistory.getComment()));
        // The assignment and due dates are stored as epoch milliseconds, and each is set only when
        // present.
        if(assigneeHistory.getDate()!= null) {
            approval.setAssignmentDate(assigneeHistory.getDate().toInstant().toEpochMilli());
        }
        if (assigneeHistory.getDueDate() != null)
        {
            approval.setDueDate(assigneeHistory.getDueDate().toInstant().toEpochMilli());
        }

        ActionReport.AssignerDetails assignerDetails = new ActionReport.AssignerDetails();
        // The username always comes from the performer; display name and avatar are added only
        // when that name resolves to a user.
        assignerDetails.setUsername(assigneeHistory.getPerformer());
        ConfluenceUser assignerUser = userAccessor.getUserByName(assigneeHistory.getPerformer());
        if (assignerUser != null){
            assignerDetails.setDisplayName(assignerUser.getFullName());
            ProfilePictureInfo userProfilePicture = userAccessor.getUserProfilePicture(assignerUser);
            assignerDetails.setAvatarUrl(userProfilePicture.getUriReference());
        }
        approval.setAssignerDetails(assignerDetails);
    }

    private void setContentDetails(PendingApprovals pendingApproval, AbstractPage content){
        ActionReport.ContentDetails contentDetails = new ActionReport.ContentDetails();
        contentDetails.setId(content.getId());
        contentDetails.setUrl(content.getUrlPath());
        contentDetails.setSpaceName(content.getSpace().getName());
        contentDetails.setTitle(content.getDisplayTitle());
        contentDetails.setType(content.getTypeEnum().getRepresentation());
        // The home-page flag applies only to pages, and the cast relies on the PAGE type meaning
        // the object is a Page.
        if(ContentTypeEnum.PAGE==content.getTypeEnum()) {
            contentDetails.setHome(((Page) content).isHomePage());
        }
        pendingApproval.setContentDetails(contentDetails);
    }
}
