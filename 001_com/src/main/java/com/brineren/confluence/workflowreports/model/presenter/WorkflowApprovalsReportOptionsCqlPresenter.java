/*
 * Extends the common presenter for the approvals report. present adds the columns to show to the
 * common map, and addReportConditions adds a pending-approver condition for the assignee plus,
 * when an approval name is set, a condition chosen by the approval status.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlFilterParameter;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlInnerGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlOperators;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opensymphony.util.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds the CQL and parameters of the approvals report: pages with the named approval in the
 * given status (approved, pending or rejected; any of them without a status) and with the assignee
 * among the pending approvers.
 */
public class WorkflowApprovalsReportOptionsCqlPresenter extends ReportOptionsCqlPresenter
{
    /**
     * Map key for the approvals report's column selection.
     */
    protected static final String COLUMNS_TO_SHOW_KEY = "columnsToShow";

    private final WorkflowApprovalsReportOptions options;

    public WorkflowApprovalsReportOptionsCqlPresenter(WorkflowApprovalsReportOptions options, ObjectMapper objectMapper)
    {
        super(options, objectMapper);
        this.options = options;
    }

    @Override
    public Map<String, Object> present()
    {
        // The common map, CQL included, is built first; the column entry is then put into that
        // same map.
        Map<String, Object> propertiesMap = super.present();
        propertiesMap.put(COLUMNS_TO_SHOW_KEY, options.getColumnsToShow());
        return propertiesMap;
    }

    @Override
    protected void addReportConditions(CqlGroup cqlGroup)
    {
        // Added before the name check, so the assignee filter applies even without an approval
        // name; a blank assignee gives null, meaning no condition.
        cqlGroup.addCqlElement(param(CqlFilterParameter.PENDING_APPROVAL_USER.getCqlField(), Collections.singletonList(options.getAssignee())));
        // Without an approval name, no status condition is added at all, even when a status is
        // set.
        if (!TextUtils.stringSet(options.getApprovalName())) {
            return;
        }
        List<String> name = Collections.singletonList(options.getApprovalName());
        // The status is compared upper-cased, so "approved" and "Approved" both select APPROVED;
        // null becomes empty and falls through to default.
        String status = options.getApprovalStatus() != null ? options.getApprovalStatus().toUpperCase() : "";
        switch (status) {
            case "APPROVED":
                cqlGroup.addCqlElement(param(CqlFilterParameter.APPROVED_APPROVAL_NAME.getCqlField(), name));
                break;
            case "PENDING":
                cqlGroup.addCqlElement(param(CqlFilterParameter.PENDING_APPROVAL_NAME.getCqlField(), name));
                break;
            case "REJECTED":
                cqlGroup.addCqlElement(param(CqlFilterParameter.REJECTED_APPROVAL_NAME.getCqlField(), name));
                break;
            // Any other status, empty included, matches the name in any of the three statuses,
            // with the three conditions joined by OR in an inner group.
            default:
                cqlGroup.addCqlElement(new CqlInnerGroup()
                    .joinOperator(CqlOperators.LogicalOperators.OR)
                    .addCqlElement(param(CqlFilterParameter.APPROVED_APPROVAL_NAME.getCqlField(), name))
                    .addCqlElement(param(CqlFilterParameter.PENDING_APPROVAL_NAME.getCqlField(), name))
                    .addCqlElement(param(CqlFilterParameter.REJECTED_APPROVAL_NAME.getCqlField(), name)));
        }
    }
}
