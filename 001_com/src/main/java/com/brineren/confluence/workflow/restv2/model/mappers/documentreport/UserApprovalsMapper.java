/*
 * Builds the per-approval entries of a WorkflowsReportData from a JSON array stored under KEY,
 * ignoring case. For each approval it copies name and status, resolves pending approver keys into
 * user models, and reduces the completed actions to one per user, keeping the latest by date. Both
 * user lookups go through the pending approvers constant of UsersContentPropertiesKeys with the
 * injected UserAccessor. Entries are appended to the report's existing approvals list, so calling
 * map twice with the same data adds duplicates.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.model.ApprovalContentPropertyModel;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.workflow.documentReport.UsersContentPropertiesKeys;
import com.brineren.confluence.workflow.restv2.model.documentreport.UserApprovalContent;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserApprovalsMapper implements DocumentReportJsonPropertyMapper {

    private static final Logger log = LoggerFactory.getLogger(UserApprovalsMapper.class );
    private static final String KEY = "comalaworkflowsapprovals";
    private final UserAccessor userAccessor;
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
        mapper.configure( DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true );
    }

    public UserApprovalsMapper( UserAccessor userAccessor ) {
        this.userAccessor = userAccessor;
    }

    @Override
    public WorkflowsReportData map( String key, String json, WorkflowsReportData result ) {

        if ( result == null ) {
            result = new WorkflowsReportData();
        }

        if ( KEY.equalsIgnoreCase( key ) ) {
            // This one constant serves every user lookup in this class, whichever approval kind is
            // being mapped.
            UsersContentPropertiesKeys usersContentPropertiesKeys = UsersContentPropertiesKeys.COMALA_WORKFLOWS_PENDING_APPROVERS;
            try {
                // The same ignore-unknown and single-value-as-array settings as TasksMapper apply,
                // so a lone object is read as a one-element array.
                ApprovalContentPropertyModel[] approvalContentPropertyModels = mapper.readValue( json, ApprovalContentPropertyModel[].class );

                for ( ApprovalContentPropertyModel storedModel : approvalContentPropertyModels ) {

                    UserApprovalContent userApprovalContent = new UserApprovalContent();
                    userApprovalContent.name = storedModel.name;
                    userApprovalContent.status = storedModel.status;
                    // The set of keys is copied into a list for getUserData, so the order of
                    // approvers follows the set's iteration order.
                    userApprovalContent.pendingApprovers = mapPendingApprovers( storedModel.pendingApprovers.getUserKeyList(), usersContentPropertiesKeys );
                    userApprovalContent.completed = mapCompletedContentPropertyModel( storedModel, usersContentPropertiesKeys );

                    // Each approval is added as soon as it is built. If a later element throws,
                    // the earlier ones stay in the report.
                    result.getApprovals().add( userApprovalContent );
                }
            } catch ( Exception e ) {
                log.warn( "Cannot map {}  to object : {}  ", KEY, json, e );
            }
        }

        return result;
    }

    private List<UserContentPropertyModel> mapPendingApprovers( Set<String> userKeys, UsersContentPropertiesKeys dataEnum ) {
        List<String> keys = new ArrayList<>( userKeys );
        return dataEnum.getUserData( keys, userAccessor );
    }

    /**
     * Completed actions whose user key resolves to no user are dropped. The rest are passed
     * through filterUserApprovals, so the returned list holds at most one entry per user key.
     */
    private List<UserApprovalContent.CompletedContentPropertyModel> mapCompletedContentPropertyModel( ApprovalContentPropertyModel approvalContentPropertyModel, UsersContentPropertiesKeys dataEnum ) {
        List<UserApprovalContent.CompletedContentPropertyModel> result = new ArrayList<>();
        for ( ApprovalContentPropertyModel.CompletedContentPropertyModel currentCompletedModel : approvalContentPropertyModel.completed ) {
            UserApprovalContent.CompletedContentPropertyModel mappedResult = new UserApprovalContent.CompletedContentPropertyModel();
            mappedResult.action = currentCompletedModel.action;
            mappedResult.date = currentCompletedModel.date;
            mappedResult.user = dataEnum.getUserDataFromKey( currentCompletedModel.getUser(), userAccessor );

            if ( Objects.nonNull( mappedResult.user ) ) {

                filterUserApprovals( result, mappedResult );
            }
        }
        return result;
    }

    /**
     * Deduplicates by userKeyProperty: the first action for a user is added, and a later action
     * replaces it only if its date is strictly later. With dates 100 then 200, the 200 entry
     * remains and moves to the end of the list. With equal dates, the first one seen is kept.
     */
    private void filterUserApprovals( List<UserApprovalContent.CompletedContentPropertyModel> result, UserApprovalContent.CompletedContentPropertyModel mappedResult ) {
        UserApprovalContent.CompletedContentPropertyModel completedContentPropertyModel =
                result.stream().filter( contentPropertyModel -> contentPropertyModel.user.userKeyProperty.equals( mappedResult.user.userKeyProperty ) ).findFirst().orElse(null);

        if ( Objects.isNull(completedContentPropertyModel) ) {
            result.add( mappedResult );
            return;
        }
        // Dates are strings holding epoch seconds. A non-numeric value throws
        // NumberFormatException, which the catch in map logs.
        Instant mappedDate = Instant.ofEpochSecond(Long.parseLong(mappedResult.date));
        Instant findDate = Instant.ofEpochSecond(Long.parseLong(completedContentPropertyModel.date));
        if(mappedDate.isAfter(findDate)){
            result.remove(completedContentPropertyModel);
            result.add( mappedResult );
        }
    }
}
