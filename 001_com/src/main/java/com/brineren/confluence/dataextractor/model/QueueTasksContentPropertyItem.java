/*
 * Queue item that, when executed, loads the page or blog post for its content id and has the data
 * extractor manager update that content's task properties. A lookup that returns null is only
 * logged.
 */
package com.brineren.confluence.dataextractor.model;

import com.atlassian.confluence.pages.AbstractPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueTasksContentPropertyItem extends AbstractQueueContentPropertyItem {

    private static final Logger log = LoggerFactory.getLogger(QueueTasksContentPropertyItem.class);

    public QueueTasksContentPropertyItem(Long contentId) {
        super(contentId);
    }

    @Override
    public String getContentPropertyGroupKey() {
        return "tasks";
    }

    @Override
    public void execute() throws Exception {
        AbstractPage content = getPageManager().getAbstractPage(contentId);
        // If no content matches the id, execute logs a warning and returns normally, so nothing is
        // thrown for that item.
        if (content != null) {
            getDataExtractorManager().updateTasksContentProperties(content);
        } else {
            log.warn("Tasks Content properties have not been updated: Content is null.");
        }
    }
}
