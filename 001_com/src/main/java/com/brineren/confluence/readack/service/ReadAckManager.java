package com.brineren.confluence.readack.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckPageStatus;
import com.brineren.confluence.readack.model.ReadAckUserStatus;
import com.brineren.confluence.readack.resources.ReadAckResource;

import java.util.List;
import java.util.Map;

/**
 * Keeps the per-user read confirmation records and the status derived from them.
 */
public interface ReadAckManager {

    /**
     * Gets the Read Acknowledgement status for the specified page
     * @param page            The page to inspect for read acks
     * @param canViewWorkflows Whether the current user may view workflows (only then are the page status and the readers given)
     * @param expand          Whether to include the list of readers
     * @return                The Read Acknowledgement status for the specified Page and ready to be serialized as a JSON string
     */
    ReadAckPageStatus getPageStatus(AbstractPage page, boolean canViewWorkflows, boolean expand) throws ReadAckException;


    /**
     * Acknowledges the specified page that had pending Read Acknowledgement
     * @param page            The page to acknowledge
     * @param canViewWorkflows Whether the current user may view workflows (only then is the page status given)
     * @return                The page status after the page was acknowledged (or no update was done in the case of the page not being under read acknowledgement)
     */
    ReadAckPageStatus acknowledge(AbstractPage page, boolean canViewWorkflows) throws ReadAckException;

    /**
     * Creates a record for each user, with its assignment type, against the given config. The
     * config has already been saved when this is called.
     */
    void setupUsersReadAck(List<Map.Entry<ConfluenceUser, BaseReadAckRecord.ReadAckAssignmentType>> users, ReadAckConfig readAckConfig);

    /**
     * This method cancel all pending read acknowledgements.
     * @param readAckConfig
     */
    void closePendingReadAcks(ReadAckConfig readAckConfig);

    /**
     * Removes the page's per-user records; the stored config is not part of this.
     */
    void removeReadAckUserRecords(AbstractPage page);

    /**
     * Updates the Read Acknowledgement list on the specified page, removing or adding the specified users
     * @param page          The page that will have the Read Acknowledgment list modified
     * @param userUpdates   The users to add or remove
     * @param canViewWorkflows Whether the current user may view workflows (only then are the page status and the readers given)
     * @return              The page status
     */
    ReadAckPageStatus updateReadAckReaders(AbstractPage page, Map<ReadAckResource.UserUpdateCommand, List<String>> userUpdates, boolean canViewWorkflows) throws ReadAckException;

    ReadAckPageStatus createOrUpdateReadAckDueDate(AbstractPage page, Long dueDate, boolean canViewWorkflows) throws ReadAckException;

    ReadAckPageStatus resetReadConfirmation(AbstractPage page) throws ReadAckException ;

    /**
     * The current user's read confirmation status on the page; null when the page has none.
     */
    ReadAckUserStatus getUserStatus(AbstractPage page) throws ReadAckException;

    /**
     * Adds the manually added readers of the given config to users. It is called before that
     * config's pending acknowledgements are closed.
     */
    void appendManualUsers(ReadAckConfig readAckConfig, List<Map.Entry<ConfluenceUser, BaseReadAckRecord.ReadAckAssignmentType>> users);
}
