/*
 * Declares reading, appending to and clearing the read-ack activity history kept for a page.
 */
package com.brineren.confluence.readack.activity;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.List;

public interface ReadAckActivityManager {
    List<ReadAckActivityModel> getReadAckActivities(AbstractPage page);
    void addReadAckActivity(AbstractPage page, ReadAckActivityModel readAckActivity);
    void removeReadAckActivities(AbstractPage page);
}
