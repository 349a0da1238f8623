/*
 * Looks up approval activity records for one content id and approval name through
 * ActivityRecordAccessor. Each lookup builds an ApprovalActivitySearchCriteria holding a single
 * action subtype. Assignee lookups return the raw records. The fully approved and fully rejected
 * lookups map the first matching record to an Activity with a mapper built from both user
 * accessors.
 */
package com.brineren.confluence.documentActivity.service;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.accesor.ActivityRecordAccessor;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.ao.mapper.ActivityRecordMapper;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApprovalActivityServiceImpl implements ApprovalActivityService {

    private static final Logger log = LoggerFactory.getLogger(ApprovalActivityServiceImpl.class);

    private final ActivityRecordAccessor activityRecordAccessor;
    private final ActivityRecordMapper activityRecordMapper;

    public ApprovalActivityServiceImpl(final ActivityRecordAccessor activityRecordAccessor,
                                       @ComponentImport UserAccessor userAccessor,
                                       final WorkflowUserAccessor workflowUserAccessor) {
        this.activityRecordAccessor = activityRecordAccessor;
        // The mapper and its actor helper are built here rather than injected; the user accessors
        // are reached only through them.
        final ActorUtils actorUtils = new ActorUtils(userAccessor, workflowUserAccessor);
        this.activityRecordMapper = new ActivityRecordMapper(actorUtils);
    }

    @Override
    public List<BaseActivityRecord> getApprovalAssignees(final long contentId, final String approvalName, final String actionSubType) {
        return activityRecordAccessor.searchByApproval(buildCriteria(Collections.singletonList(actionSubType), approvalName, contentId));
    }

    @Override
    public Activity getLatestFullyApproved(final long contentId, final String approvalName) {
        return getApprovalInstance(buildCriteria(Collections.singletonList(ActionType.Subtype.APPROVAL_FULLY_APPROVED.getValue()), approvalName, contentId));
    }

    @Override
    public Activity getLatestFullyRejected(final long contentId, final String approvalName) {
        return getApprovalInstance(buildCriteria(Collections.singletonList(ActionType.Subtype.APPROVAL_FULLY_REJECTED.getValue()), approvalName, contentId));
    }

    /**
     * Takes the first record the accessor returns as the result, so which approval counts as
     * latest depends on the accessor's ordering; with no match, null is handed to the mapper.
     */
    private Activity getApprovalInstance(final ApprovalActivitySearchCriteria searchCriteria) {
        final List<BaseActivityRecord> baseActivityRecords = activityRecordAccessor.searchByApproval(searchCriteria);
        try {
            return activityRecordMapper.recordToActivity(baseActivityRecords.stream().findFirst().orElse(null));
        } catch (Exception e) {
            log.error("There has been an error during the map of the activity record for the page {}: {}", searchCriteria.getContentId(), e.getMessage());
            return null;
        }
    }

    /**
     * Wraps the subtype in a list because the criteria take a list of subtypes, though every
     * caller here supplies exactly one.
     */
    private ApprovalActivitySearchCriteria buildCriteria(final List<String> subtype, final String approvalName, final Long contentId) {
        return ApprovalActivitySearchCriteria.builder()
                .actionSubType(subtype)
                .approvalName(approvalName)
                .contentId(contentId)
                .build();
    }

}
