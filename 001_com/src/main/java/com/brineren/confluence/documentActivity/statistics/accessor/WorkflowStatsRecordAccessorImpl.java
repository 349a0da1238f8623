/*
 * Reads statistic details for both the state and the approval statistics. Each search starts from
 * a fresh Query.select(), lets its own filter processor add the where clause built from the
 * criteria, then hands the query to findDetails. findDetails loads the matching activity records
 * within one transaction and returns their details, optionally narrowed to a single detail type.
 */
package com.brineren.confluence.documentActivity.statistics.accessor;

import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.states.ApprovalStatsFiltersProcessor;
import com.brineren.confluence.documentActivity.statistics.accessor.builder.states.StateStatsFiltersProcessor;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;
import com.brineren.confluence.util.ActiveObjectsAccessor;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

/**
 * Finds the activity records that match the statistics filters, then returns their details of the
 * requested type.
 */
public class WorkflowStatsRecordAccessorImpl extends ActiveObjectsAccessor
        implements WorkflowStatsRecordAccessor, WorkflowApprovalStatsRecordAccessor {

    /**
     * Each accessor builds its own processors rather than having them injected.
     */
    private final StateStatsFiltersProcessor stateStatsFiltersProcessor = new StateStatsFiltersProcessor();
    private final ApprovalStatsFiltersProcessor approvalStatsFiltersProcessor = new ApprovalStatsFiltersProcessor();

    @Override
    public List<BaseActivityDetailsRecord> search(WorkflowStatsSearchCriteria criteria) {
        // State statistics filters.
        return findDetails(stateStatsFiltersProcessor.addFiltersToQuery(Query.select(), criteria), criteria);
    }

    @Override
    public List<BaseActivityDetailsRecord> getApprovalStatsRecords(WorkflowStatsSearchCriteria criteria) {
        // Approval statistics filters; only the processor differs from search.
        return findDetails(approvalStatsFiltersProcessor.addFiltersToQuery(Query.select(), criteria), criteria);
    }

    private List<BaseActivityDetailsRecord> findDetails(Query query, WorkflowStatsSearchCriteria criteria) {
        // Runs in an ActiveObjects transaction; activities with no details array are skipped,
        // since Arrays.stream(null) would throw. The detail type is checked in Java after loading,
        // not in SQL: a null detail type keeps every detail, otherwise the type string must match
        // exactly, e.g. "stateTimeLapsed" keeps only those details.
        return getAo().executeInTransaction(() -> Arrays.stream(getAo().find(ActivityRecordEntity.class, query))
                .filter(activity -> activity.getActivityDetails() != null)
                .flatMap(activity -> Arrays.stream(activity.getActivityDetails()))
                .filter(detail -> criteria.getDetailType() == null || criteria.getDetailType().equals(detail.getType()))
                .collect(Collectors.toList()));
    }
}
