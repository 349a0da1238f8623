package com.brineren.confluence.readack.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckPage;

import javax.annotation.Nullable;

/**
 * Stores, loads and changes a page's read confirmation config and status.
 */
public interface ReadAckConfigManager {


/**
     * Setup a new Read Acknowledgement in the page according to the specified configuration, using the participants from its conditions.
     *
     * @param readAckPage the page and workflow where the Read Acknowledgement is defined
     */
    ReadAckConfig setupReadAckConfig(ReadAckPage readAckPage);


    /**
     * Loads the stored Read Acknowledgement
     * @param page         the page to retrieve the config from
     */
    @Nullable
    ReadAckConfig loadReadAckConfig(AbstractPage page) throws ReadAckException;

    /**
     * With initialise true, a page with nothing stored but with a standalone read confirmation
     * gets one created and stored. Otherwise this is the same as the one-argument form and may
     * return null.
     */
    @Nullable
    ReadAckConfig loadReadAckConfig(AbstractPage page, boolean initialise)  throws ReadAckException;


    /**
     * Sets the Read acknowledgement as acknowledged
     * @param page            the page from which we need to update the readAck
     * @param readAckConfig
     * @param ackTimestamp timestamp corresponding to the time when the page was ackowledged
     */
    void setReadAckAsCompleted(AbstractPage page, ReadAckConfig readAckConfig, Long ackTimestamp) throws ReadAckException;


    /**
     * Sets a Read Acknowledgment as overdue
     * @param page      the page whose readAck is set as overdue
     * @param readAckConfig
     */
    void setReadAckAsOverdue(AbstractPage page, ReadAckConfig readAckConfig) throws ReadAckException;


    /**
     * Sends a ReadAckOverdueNotificationEvent to the listeners
     * @param page
     */
    void sendNotificationOverdue(AbstractPage page);

    /**
     * Reopens a Read Acknowledgement after it has been acknowledged to allow the users to re-acknowledge it
     * @param page         the page from which we will reopen the readAck
     * @param readAckConfig
     */
    void reopenReadAck(AbstractPage page, ReadAckConfig readAckConfig) throws ReadAckException;

    /**
     * Resets the read acknowledgment config by creating it again
     * @param page              the page from which we will reset the readAck
     * @param readAckConfig
     */
    ReadAckConfig resetReadAckConfig(AbstractPage page, ReadAckConfig readAckConfig) throws ReadAckException;

    /**
     * Removes only the stored config, not the per-user records.
     */
    void removeReadAckConfig(AbstractPage pageObject);

    /**
     * Overwrites the stored config with the given one.
     */
    void updateReadAckConfig(AbstractPage newTargetPage, ReadAckConfig readAckConfig) throws ReadAckException;

    /**
     * A true value also publishes a suppression event.
     */
    void setSuppressNotificationValue(AbstractPage page, Boolean isSuppressed);

    /**
     * Returns null when the value was never set on the page.
     */
    Boolean getSuppressNotificationValue(AbstractPage page);
}
