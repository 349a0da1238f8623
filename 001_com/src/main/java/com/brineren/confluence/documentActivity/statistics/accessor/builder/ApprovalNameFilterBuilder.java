package com.brineren.confluence.documentActivity.statistics.accessor.builder;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.statistics.accessor.criteria.WorkflowStatsSearchCriteria;

import net.java.ao.Query;

/**
 * Restricts the records to those with an approval-name detail of the criteria's approval.
 */
public class ApprovalNameFilterBuilder implements WorkflowStatsFilterBuilder {
    /**
     * The table of the activity details (CwActivityDetails) of this plug-in.
     */
    private static final String DETAILS_TABLE = "AO_5DB36C_CW_ACTIVITY_DETAILS";

    @Override
    public Query build(WorkflowStatsSearchCriteria criteria) {
        return criteria.getApprovalName() == null ? null
                : Query.select().where("ID IN (SELECT ACTIVITY_ID FROM " + DETAILS_TABLE + " WHERE TYPE = ? AND VALUE = ?)",
                        ActionDetailType.APPROVAL_NAME.getValue(), criteria.getApprovalName());
    }
}
