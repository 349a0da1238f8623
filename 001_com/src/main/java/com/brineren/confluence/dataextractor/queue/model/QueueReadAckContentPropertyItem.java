/*
 * Queue item for read acknowledgements. When executed, it resolves its content id to a page or
 * blog post through the page manager. It then passes that content to the data extractor manager to
 * update its read-ack properties.
 */
package com.brineren.confluence.dataextractor.queue.model;

import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;

import com.atlassian.confluence.pages.AbstractPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueReadAckContentPropertyItem extends AbstractQueueContentPropertyItem {

    private static final Logger log = LoggerFactory.getLogger(QueueReadAckContentPropertyItem.class);

    public QueueReadAckContentPropertyItem(Long contentId){
        super(contentId);
    }

    @Override
    public void execute() throws Exception {
        AbstractPage content = getPageManager().getAbstractPage(contentId);
        // If the lookup returns null, for example for an unknown id, the update is skipped and
        // only a warning is logged.
        if (content != null) {
            getDataExtractorManager().updateReadAckContentProperties(content);
        } else {
            log.warn("Readack Content properties have not been updated: Content is null");
        }

    }

    @Override
    public String getContentPropertyGroupKey() {
        // Marks this item's properties as the read-ack group.
        return "readacks";
    }
}
