/*
 * Queue item for workflows. When executed, it resolves its content id to a page or blog post
 * through the page manager. It then passes that content to the data extractor manager so the
 * workflow content properties are updated.
 */
package com.brineren.confluence.dataextractor.queue.model;

import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;

import com.atlassian.confluence.pages.AbstractPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueWorkflowsContentPropertyItem extends  AbstractQueueContentPropertyItem {

    private static final Logger log = LoggerFactory.getLogger(QueueWorkflowsContentPropertyItem.class);

    public QueueWorkflowsContentPropertyItem(Long contentId) {
        super(contentId);
    }

    @Override
    public String getContentPropertyGroupKey() {
        // Marks this item's properties as the workflow group.
        return "workflows";
    }

    @Override
    public void execute() throws Exception {
        AbstractPage content = getPageManager().getAbstractPage(contentId);
        // When the lookup returns null, no update is made and execute ends with just a warning
        // instead of an exception.
        if (content != null) {
            getDataExtractorManager().updateWorkflowsContentProperties(content);
        } else {
            log.warn("Workflows Content properties have not been updated: Content is null.");
        }
    }
}
