/*
 * Stores and looks up publish records by local page and configuration name, and the publishing
 * managers read the latest record to find a page's remote manifest.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.remotepublishing.model.PublishHistoryInfo;

public interface PublishHistoryManager {
    PublishHistoryInfo getLatestPublishHistoryInfo(AbstractPage page, String configName);
    void addPublishHistoryInfo(AbstractPage page, String configName, PublishHistoryInfo publishInfo);
}
