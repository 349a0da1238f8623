/*
 * Fills one of three approval-name lists on a shared WorkflowsReportData from a JSON property
 * value, chosen by the property key. The key is resolved through ApprovalsDataEnum.fromString, and
 * the matched constant both parses the JSON into names and selects which setter receives them. A
 * key that matches no constant leaves the report unchanged, apart from creating it when null.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.brineren.confluence.workflow.documentReport.ApprovalsDataEnum;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ApprovalsMapper implements DocumentReportJsonPropertyMapper {

    @Override
    public WorkflowsReportData map( String key, String json, WorkflowsReportData result) {
        Optional<ApprovalsDataEnum> approvalsDataEnum = ApprovalsDataEnum.fromString( key );

        if ( result == null ) {
            result = new WorkflowsReportData();
        }

        if( approvalsDataEnum.isPresent()){
            List<String> approvalsNameList = approvalsDataEnum.map(dataEnum -> dataEnum.getApprovalsData(json)).orElse(Collections.emptyList());

            // Only the pending, approved and rejected constants are stored; any other constant
            // reaches the default branch, and its parsed list is discarded.
            switch (approvalsDataEnum.get()) {
                case COMALA_WORKFLOWS_PENDING_APPROVALS:
                    result.setPendingApprovals( approvalsNameList );
                    break;
                case COMALA_WORKFLOWS_APPROVED_APPROVALS:
                    result.setApprovedApprovals( approvalsNameList );
                    break;
                case COMALA_WORKFLOWS_REJECTED_APPROVALS:
                    result.setRejectedApprovals( approvalsNameList );
                    break;
                default:
                    break;
            }
        }
        return result;
    }
}
