package com.brineren.workflow.model;

import java.util.Date;

public interface Activity
{
    String getActivityId();

    /**
     * Deprecated; getPerformer also covers groups and multiple users.
     */
    @Deprecated
    String getUserName();

    /**
     * Generic string representation of a performer, could be user name, group name, multiple user names, ..
     */
    String getPerformer();

    Date getDate();

    String getComment();
}
