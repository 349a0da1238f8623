/*
 * Computes the maximum, minimum and average time spent in a workflow state from stored activity
 * detail records. Every public method first calls validateAndBuild. It checks spaces, dates and
 * the state name, then builds criteria for closed state records that carry the state time-lapsed
 * detail. The records are then searched, and their string values are parsed as longs and reduced.
 * A null or empty search result gives 0L for the extremes and 0.0 for the average.
 */
package com.brineren.confluence.documentActivity.statistics;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.statistics.accessor.WorkflowStatsRecordAccessor;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;
import com.brineren.confluence.documentActivity.statistics.validator.UsageStatsValidator;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.statistics.StateStatsFilter;
import com.brineren.workflow.statistics.StateStatsService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class DefaultStateStatsService implements StateStatsService {

    /**
     * Runs the search built by validateAndBuild; the callers treat a null result the same as an
     * empty one.
     */
    private final WorkflowStatsRecordAccessor workflowStatsRecordAccessor;
    /**
     * Validates the filter's space keys, date range and state name; validateSpaces also returns
     * the resolved spaces.
     */
    private final UsageStatsValidator statsValidator;

    public DefaultStateStatsService(final WorkflowStatsRecordAccessor workflowStatsRecordAccessor,
                                    final UsageStatsValidator statsValidator) {
        this.workflowStatsRecordAccessor = workflowStatsRecordAccessor;
        this.statsValidator = statsValidator;
    }

    @Override
    public Long getMaximumTimeElapsedInState(final StateStatsFilter filter)
            throws WorkflowException {

        WorkflowStatsSearchCriteria searchCriteria = validateAndBuild(filter);

        List<BaseActivityDetailsRecord> stateDetails = workflowStatsRecordAccessor.search(searchCriteria);

        // A null or empty result counts as no data and gives 0L. Each value is parsed with
        // Long.parseLong, so a non-numeric value throws NumberFormatException.
        if (stateDetails != null && !stateDetails.isEmpty()) {
            return stateDetails.stream()
                    .mapToLong(act -> Long.parseLong(act.getValue()))
                    .max()
                    .orElse(0);
        }

        return 0L;
    }

    @Override
    public Long getMinimumTimeElapsedInState(final StateStatsFilter filter)
            throws WorkflowException {

        WorkflowStatsSearchCriteria searchCriteria = validateAndBuild(filter);

        List<BaseActivityDetailsRecord> stateDetails = workflowStatsRecordAccessor.search(searchCriteria);

        if (stateDetails != null && !stateDetails.isEmpty()) {
            return stateDetails.stream()
                    .mapToLong(act -> Long.parseLong(act.getValue()))
                    .min()
                    .orElse(0);
        }

        return 0L;
    }

    @Override
    public Double getAverageTimeElapsedInState(final StateStatsFilter filter)
            throws WorkflowException {

        WorkflowStatsSearchCriteria searchCriteria = validateAndBuild(filter);

        List<BaseActivityDetailsRecord> stateDetails = workflowStatsRecordAccessor.search(searchCriteria);

        if (stateDetails != null && !stateDetails.isEmpty()) {
            // Mean of the parsed values; for example, "60", "90" and "150" give 100.0.
            return stateDetails.stream()
                    .mapToLong(act -> Long.parseLong(act.getValue()))
                    .average()
                    .orElse(0.0);
        }

        return 0.0;
    }

    /**
     * Validation runs in this order: spaces, then dates, then state name. A bad space key is
     * therefore caught before a bad state name.
     */
    private WorkflowStatsSearchCriteria validateAndBuild(final StateStatsFilter filter)
            throws WorkflowException {

        final List<Space> spaces = statsValidator.validateSpaces(filter.getSpaceKeys());
        statsValidator.validateDates(filter.getFromDate(), filter.getToDate());
        statsValidator.validateState(filter.getStateName());

        // Unlike the approval criteria, no approval name or assignee is set. spaceIds is null when
        // no spaces were resolved; otherwise it is the list of their entity ids.
        return WorkflowStatsSearchCriteria.builder()
                .stateName(filter.getStateName())
                .actionType(ActionType.Type.STATE.getValue())
                .actionSubType(ActionType.Subtype.STATE_CLOSED.getValue())
                .detailType(ActionDetailType.STATE_TIME_LAPSED.getValue())
                .spaceIds(spaces != null && !spaces.isEmpty()
                        ? spaces.stream().map(EntityObject::getId).collect(Collectors.toList()) : null)
                .fromDate(filter.getFromDate())
                .toDate(filter.getToDate())
                .build();
    }
}
