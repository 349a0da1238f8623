/*
 * Fills one of three approver sets on a WorkflowsReportData from a JSON property value.
 * UsersContentPropertiesKeys.fromString picks the constant that both resolves the JSON into user
 * models through UserAccessor and decides which setter receives them. An unknown key leaves the
 * report as it is, apart from creating it when null.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.workflow.documentReport.UsersContentPropertiesKeys;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

public class UsersMapper implements DocumentReportJsonPropertyMapper {

    private final UserAccessor userAccessor;

    public UsersMapper( UserAccessor userAccessor ) {
        this.userAccessor = userAccessor;
    }

    @Override
    public WorkflowsReportData map( String key, String json, WorkflowsReportData result ) {

        Optional<UsersContentPropertiesKeys> userDataEnum = UsersContentPropertiesKeys.fromString( key );

        if( result == null) {
            result = new WorkflowsReportData();
        }

        if (userDataEnum.isPresent()) {
            List<UserContentPropertyModel> userContentPropertyModels = userDataEnum.map(
                    dataEnum -> dataEnum.getUserData( json, userAccessor )
            ).orElse(Collections.emptyList());

            // Other constants of the enum reach the default branch, and their resolved users are
            // discarded.
            switch ( userDataEnum.get() ) {
                case COMALA_WORKFLOWS_PENDING_APPROVERS:
                    // Copying into a HashSet collapses users that are equal under
                    // UserContentPropertyModel's equals and drops the list order.
                    result.setPendingApprovers(new HashSet<>(userContentPropertyModels));
                    break;
                case COMALA_WORKFLOWS_FINISHED_APPROVERS:
                    result.setFinishedApprovers(new HashSet<>(userContentPropertyModels));
                    break;
                case COMALA_WORKFLOWS_LAST_FINAL_VERSION_APPROVERS:
                    result.setLastFinalVersionApprovers(new HashSet<>(userContentPropertyModels));
                    break;
                default:
                    break;
            }
        }

        return result;
    }
}
