/*
 * The data every queued job carries: the user to run it as and the expiry-job flag.
 */
package com.brineren.confluence.workflow.tasks.model;

import java.io.Serializable;

public interface QueuedJobModel extends Serializable {

    String getUserName();

    Boolean isInExpiryJob();

}
