/*
 * Builds a read-acknowledgement summary for a page and turns it into a string through
 * ReadAckContentPropertyModelMapper. getJsonOf calls extractFrom, which takes the user bound to
 * the current thread, asks the permission manager whether that user can view workflows in the
 * page's space, and passes that flag to the read-ack manager to get the page status. The status,
 * user counts and due date are copied into a new model, which serialize hands to the mapper.
 * Mapper failures in either direction are turned into a null result, and deserialize offers the
 * reverse path as a static helper.
 */
package com.brineren.confluence.readack.dataextractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.mapper.ReadAckContentPropertyModelMapper;
import com.brineren.confluence.readack.model.ReadAckContentPropertyModel;
import com.brineren.confluence.readack.model.ReadAckPageStatus;
import com.brineren.confluence.readack.service.ReadAckManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReadAckPropertyExtractor {

    private static final Logger log = LoggerFactory.getLogger(ReadAckPropertyExtractor.class);

    private final ReadAckManager readAckManager;
    private final WorkflowPermissionManager workflowPermissionManager;

    public ReadAckPropertyExtractor(ReadAckManager readAckManager, WorkflowPermissionManager workflowPermissionManager) {
        this .readAckManager = readAckManager;
        this .workflowPermissionManager = workflowPermissionManager;
    }

    /**
     * Returns null when the mapper throws while serializing the model.
     */
    public String getJsonOf(AbstractPage page) {
        ReadAckContentPropertyModel data = extractFrom(page);
        return data != null ? serialize(data) : null;
    }

    private ReadAckContentPropertyModel extractFrom(AbstractPage page) {
        // Defaults hold when no status is found or the lookup throws ReadAckException: an empty
        // status string and null counts and date. A model is still built from them.
        String readAckStatus = "";
        Integer pendingUsers = null;
        Integer ackUsers = null;
        Date dueDate = null;
        ReadAckPageStatus readAckPageStatus = null;
        try {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            boolean canViewWorkflows = workflowPermissionManager.canViewWorkflows(page.getSpace(), user);
            readAckPageStatus = readAckManager.getPageStatus(page, canViewWorkflows, true);
            if (readAckPageStatus != null) {
                readAckStatus = readAckPageStatus.getPageStatus().toString();
                pendingUsers = readAckPageStatus.getPendingUsers();
                ackUsers = readAckPageStatus.getAckUsers();
                if (readAckPageStatus.getDueDate() != null) {
                    // The due date value is passed straight to the Date constructor, which reads
                    // it as milliseconds since the epoch.
                    dueDate = new Date( readAckPageStatus.getDueDate());
                }
            }
        } catch (ReadAckException r) {
            // Only ReadAckException is logged and absorbed here; any other exception thrown while
            // reading the status reaches the caller of getJsonOf.
            log.error("Problems getting the read ack status related to " + page, r);
        }

        ReadAckContentPropertyModel contentPropertyModel = new ReadAckContentPropertyModel();
        contentPropertyModel.readAckStatus = readAckStatus;
        contentPropertyModel.ackUsers = ackUsers;
        contentPropertyModel.pendingUsers = pendingUsers;
        contentPropertyModel.readAckDueDate = dueDate;

        return contentPropertyModel;
    }

    /**
     * Catches every exception from the mapper, logs it and returns null, so getJsonOf never throws
     * from the serialization step.
     */
    private static String serialize(ReadAckContentPropertyModel data) {
        try {
            return ReadAckContentPropertyModelMapper.map(data);
        } catch (Exception e) {
            log.error("ReadAckContentPropertyModel could not be serialised", e);
            return null;
        }
    }

    /**
     * Returns null when the mapper throws WorkflowException; other exceptions are not caught and
     * reach the caller.
     */
    public static ReadAckContentPropertyModel deserialize(String jsonCP){
        try {
            return ReadAckContentPropertyModelMapper.map(jsonCP);
        } catch (WorkflowException e) {
            return null;
        }
    }
}
