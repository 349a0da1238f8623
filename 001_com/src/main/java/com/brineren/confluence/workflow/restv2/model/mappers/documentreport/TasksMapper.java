/*
 * Turns a page's task JSON property into the task section of a WorkflowsReportData, and acts only
 * when the key equals KEY, ignoring case. The JSON is read into PageTasksContentPropertyModel, and
 * its pending and completed lists are converted into TaskReport entries. Assignee and assigner
 * names are resolved through UserAccessor into user models with a profile picture path. Elapsed
 * time is measured against the current clock for pending tasks and against the completion date for
 * completed ones. Any failure is logged, and the report is returned without task data.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.tasks.extractor.model.CompletedTasksContentProperty;
import com.brineren.confluence.tasks.extractor.model.PageTasksContentPropertyModel;
import com.brineren.confluence.tasks.extractor.model.PendingTasksContentProperty;
import com.brineren.confluence.workflow.restv2.model.documentreport.TaskReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.TaskReportData;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TasksMapper implements DocumentReportJsonPropertyMapper {

    private static final Logger log = LoggerFactory.getLogger( TasksMapper.class );
    private static final String KEY = "comalaworkflowstasks";
    private final UserAccessor userAccessor;
    /**
     * Shared by every instance and configured once in the static block. Unknown JSON fields are
     * ignored, and a single object is accepted where a list is expected.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
        mapper.configure( DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true );
    }

    public TasksMapper( UserAccessor userAccessor ) {
        this.userAccessor = userAccessor;
    }

    @Override
    public WorkflowsReportData map( String key, String json, WorkflowsReportData workflowReportData ) {

        if ( workflowReportData == null ) {
            workflowReportData = new WorkflowsReportData();
        }

        // Because KEY is the receiver, a null key is simply treated as a mismatch.
        if ( KEY.equalsIgnoreCase( key ) ) {
            try {
                // Both task lists are streamed without null checks, so a JSON value that omits
                // either list throws inside this try and is logged like a parse error.
                PageTasksContentPropertyModel pageTasksContentPropertyModel = mapper.readValue( json, PageTasksContentPropertyModel.class );
                TaskReportData taskReportData = TaskReportData.builder()
                        .pendingTasks( mapPendingTaskPropertyModel( pageTasksContentPropertyModel.getPendingTasksContentProperties() ) )
                        .completedTasks( mapCompletedTaskPropertyModel( pageTasksContentPropertyModel.getCompletedTasksContentProperties() ) )
                        .build();
                workflowReportData.setTaskReportData( taskReportData );
            } catch ( Exception e ) {
                log.warn( "Cannot map {}  to object : {}  ", KEY, json, e );
            }
        }

        return workflowReportData;
    }

    /**
     * Each pending task is copied field by field. Both user fields are looked up separately, so
     * every task costs at least two UserAccessor calls.
     */
    private List<TaskReport> mapPendingTaskPropertyModel( List<PendingTasksContentProperty> pendingTasksContentProperties ) {
        return pendingTasksContentProperties
                .stream()
                .map( pendingTasksContentProperty -> TaskReport.builder()
                        .id( pendingTasksContentProperty.getId() )
                        .name( pendingTasksContentProperty.getName() )
                        .note( pendingTasksContentProperty.getNote() )
                        .assignedTo( mapUser( pendingTasksContentProperty.getAssignedTo() ) )
                        .assignedBy( mapUser( pendingTasksContentProperty.getAssignedBy() ) )
                        .assignmentDate( pendingTasksContentProperty.getAssignmentDate() )
                        .dueDate( pendingTasksContentProperty.getDueDate() )
                        .timeSpent( calculateTimeSpent( pendingTasksContentProperty.getAssignmentDate() ) )
                        .build() )
                .collect( Collectors.toList() );
    }

    /**
     * Zero is treated as "no assignment date" and yields zero. Otherwise the current epoch
     * milliseconds minus the assignment date are returned, so the date must be in milliseconds: an
     * assignment at 1000 read at 5000 gives 4000.
     */
    private long calculateTimeSpent( long assignmentDate ) {
        if ( assignmentDate == 0 ) {
            return 0;
        }
        return  new Date().toInstant().toEpochMilli() - assignmentDate;
    }

    /**
     * Returns null when no user has that name, so TaskReport user fields can be null. The final
     * boolean passed to the model is always true here.
     */
    private UserContentPropertyModel mapUser( String user ) {
        ConfluenceUser confUser = userAccessor.getUserByName( user );
        if ( Objects.isNull( confUser ) ) {
            return null;
        }

        ProfilePictureInfo userProfilePicture = getUserProfilePicture( confUser );
        // A user without a profile picture keeps a null path instead of being dropped.
        String path = Objects.nonNull( userProfilePicture ) ? userProfilePicture.getUriReference() : null;

        return new UserContentPropertyModel( confUser.getName(), confUser.getFullName(), path, confUser.getKey().getStringValue(), true );
    }

    private ProfilePictureInfo getUserProfilePicture( ConfluenceUser confUser ) {
        return userAccessor.getUserProfilePicture( confUser );
    }

    private List<TaskReport> mapCompletedTaskPropertyModel( List<CompletedTasksContentProperty> completedTasksContentProperties ) {
        return completedTasksContentProperties
                .stream()
                .map( completedTasksContentProperty -> {
                    // Time spent is completion minus assignment, for example 2000 minus 500 gives
                    // 1500. A zero assignment date keeps it at 0, the same rule calculateTimeSpent
                    // applies to pending tasks.
                    long timeSpent = 0;
                    if (completedTasksContentProperty.getAssignmentDate() != 0) {
                        timeSpent = completedTasksContentProperty.getCompletionDate() - completedTasksContentProperty.getAssignmentDate();
                    }
                    return TaskReport.builder()
                            .id( completedTasksContentProperty.getId() )
                            .name( completedTasksContentProperty.getName() )
                            .note( completedTasksContentProperty.getNote() )
                            .assignedTo( mapUser( completedTasksContentProperty.getAssignedTo() ) )
                            .assignedBy( mapUser( completedTasksContentProperty.getAssignedBy() ) )
                            .assignmentDate( completedTasksContentProperty.getAssignmentDate() )
                            .dueDate( completedTasksContentProperty.getDueDate() )
                            .timeSpent( timeSpent )
                            .build();
                } )
                .collect( Collectors.toList() );
    }
}
