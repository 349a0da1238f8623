/*
 * Computes maximum, minimum and average approval durations from stored activity detail records.
 * Each public method fetches records through one of two paths: whole-approval times (fully
 * approved subtype, time-lapsed detail) or per-assignee times (approved subtype, assignee
 * time-to-approve detail). It then reduces the numeric strings held in the record values. Both
 * paths validate their inputs and build the same kind of search criteria, which adds space, date
 * and state restrictions from the filter. Empty results give null for the whole-approval
 * statistics and zero for the assignee statistics.
 */
package com.brineren.confluence.documentActivity.statistics;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.statistics.accessor.WorkflowApprovalStatsRecordAccessor;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;
import com.brineren.confluence.documentActivity.statistics.validator.UsageStatsValidator;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.ApprovalStatsFilter;
import com.brineren.workflow.statistics.ApprovalStatsService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class DefaultApprovalStatsService implements ApprovalStatsService {
    /**
     * Validates approval names, assignees, space keys and date ranges before any search; for
     * spaces it also returns the resolved Space objects.
     */
    private final UsageStatsValidator statsValidator;
    /**
     * Reads the stored approval statistics records that match a search criteria object.
     */
    private final WorkflowApprovalStatsRecordAccessor workflowStatsRecordAccessor;
    /**
     * Turns the assignee user name into the user key that the stored records are searched by.
     */
    private final UserAccessor userAccessor;

    public DefaultApprovalStatsService(final UsageStatsValidator statsValidator,
                                       final WorkflowApprovalStatsRecordAccessor workflowStatsRecordAccessor,
                                       @ComponentImport final UserAccessor userAccessor) {
        this.statsValidator = statsValidator;
        this.workflowStatsRecordAccessor = workflowStatsRecordAccessor;
        this.userAccessor = userAccessor;
    }

    @Override
    public Long getMaximumTimeElapsedForApproval(final ApprovalStatsFilter statsFilter)
            throws WorkflowException {

        // When no records match the filter, the result is null rather than zero. Each value is
        // parsed as a long, so a non-numeric value throws NumberFormatException.
        List<BaseActivityDetailsRecord> activityDetailsRecordEntityList = getSpecificApprovalRecords(statsFilter);
        if(activityDetailsRecordEntityList.isEmpty())
            return null;

        return activityDetailsRecordEntityList.stream()
                .mapToLong(act -> Long.parseLong(act.getValue()))
                .max()
                .orElse(0);
    }

    @Override
    public Long getMinimumTimeElapsedForApproval(final ApprovalStatsFilter statsFilter)
            throws WorkflowException {

        List<BaseActivityDetailsRecord> activityDetailsRecordEntityList = getSpecificApprovalRecords(statsFilter);
        if(activityDetailsRecordEntityList.isEmpty())
            return null;

        return activityDetailsRecordEntityList.stream()
                .mapToLong(act -> Long.parseLong(act.getValue()))
                .min()
                .orElse(0);
    }

    @Override
    public Double getAverageTimeElapsedForApproval(final ApprovalStatsFilter statsFilter)
            throws WorkflowException {

        List<BaseActivityDetailsRecord> activityDetailsRecordEntityList = getSpecificApprovalRecords(statsFilter);
        if(activityDetailsRecordEntityList.isEmpty())
            return null;

        // Average of the parsed values as a double; for example, values "120" and "300" give
        // 210.0.
        return activityDetailsRecordEntityList.stream()
                .mapToLong(act -> Long.parseLong(act.getValue()))
                .average()
                .orElse(0.0);
    }

    @Override
    public Long getMaximumTimeAssigneeTookToApprove(final ApprovalStatsFilter statsFilter)
            throws WorkflowException {

        // Unlike the whole-approval statistics, an empty result here gives 0L instead of null.
        List<BaseActivityDetailsRecord> activityDetailsRecordEntityList = getAssigneeTimeRecords(statsFilter);
        if(activityDetailsRecordEntityList.isEmpty())
            return 0L;

        return activityDetailsRecordEntityList.stream()
                .mapToLong(act -> Long.parseLong(act.getValue()))
                .max()
                .orElse(0);
    }

    @Override
    public Long getMinimumTimeAssigneeTookToApprove(final ApprovalStatsFilter statsFilter)
            throws WorkflowException {

        List<BaseActivityDetailsRecord> activityDetailsRecordEntityList = getAssigneeTimeRecords(statsFilter);
        if(activityDetailsRecordEntityList.isEmpty())
            return 0L;

        return activityDetailsRecordEntityList.stream()
                .mapToLong(act -> Long.parseLong(act.getValue()))
                .min()
                .orElse(0);
    }

    @Override
    public Double getAverageTimeAssigneeTookToApprove(final ApprovalStatsFilter statsFilter)
            throws WorkflowException {

        List<BaseActivityDetailsRecord> activityDetailsRecordEntityList = getAssigneeTimeRecords(statsFilter);
        // An empty result gives 0.0 rather than null.
        if(activityDetailsRecordEntityList.isEmpty())
            return 0.0;

        return activityDetailsRecordEntityList.stream()
                .mapToLong(act -> Long.parseLong(act.getValue()))
                .average()
                .orElse(0.0);
    }

    private List<BaseActivityDetailsRecord> getSpecificApprovalRecords(final ApprovalStatsFilter statsFilter)
            throws WorkflowException {

        // The approval name is checked first, before the spaces and dates that are checked while
        // the criteria are built.
        statsValidator.validateApprovalName(statsFilter.getApprovalName());

        return workflowStatsRecordAccessor.getApprovalStatsRecords(buildSearchCriteria(statsFilter,
                ActionType.Subtype.APPROVAL_FULLY_APPROVED.getValue(),
                ActionDetailType.APPROVAL_TIME_LAPSED.getValue()));
    }

    private List<BaseActivityDetailsRecord> getAssigneeTimeRecords(final ApprovalStatsFilter statsFilter)
            throws WorkflowException {

        // Validation runs on the user name before it is replaced by the user key. The caller's
        // user name is put back on the filter once the records are read.
        final String assigneeName = statsFilter.getAssignee();
        statsValidator.validateAssignee(assigneeName);

        // The search criteria match on the user key, not the user name
        statsFilter.setAssignee(userAccessor.getUserByName(assigneeName).getKey().getStringValue());

        try {
            return workflowStatsRecordAccessor.getApprovalStatsRecords(buildSearchCriteria(statsFilter,
                    ActionType.Subtype.APPROVAL_APPROVED.getValue(),
                    ActionDetailType.ASSIGNEE_TIME_TO_APPROVE.getValue()));
        } finally {
            // This runs even when the search throws, so the filter the caller passed in ends up
            // holding its original user name again.
            statsFilter.setAssignee(assigneeName);
        }
    }

    /**
     * Validates the spaces and the date range, then builds criteria for the approval action type
     * with the given subtype and detail type. The filter's state name, dates, approval name and
     * assignee are copied unchanged.
     */
    private WorkflowStatsSearchCriteria buildSearchCriteria(final ApprovalStatsFilter filter,
                                                            final String subType,
                                                            final String detailType)
            throws WorkflowException {

        final List<Space> spaces = statsValidator.validateSpaces(filter.getSpaceKeys());
        statsValidator.validateDates(filter.getFromDate(), filter.getToDate());

        // When validation yields no spaces, spaceIds is set to null instead of an empty list;
        // otherwise it holds the entity id of each space.
        return WorkflowStatsSearchCriteria.builder()
                .stateName(filter.getStateName())
                .actionType(ActionType.Type.APPROVAL.getValue())
                .actionSubType(subType)
                .detailType(detailType)
                .spaceIds(spaces != null && !spaces.isEmpty() ?
                        spaces.stream().map(EntityObject::getId).collect(Collectors.toList()) : null)
                .fromDate(filter.getFromDate())
                .toDate(filter.getToDate())
                .approvalName(filter.getApprovalName())
                .assignee(filter.getAssignee())
                .build();
    }
}
