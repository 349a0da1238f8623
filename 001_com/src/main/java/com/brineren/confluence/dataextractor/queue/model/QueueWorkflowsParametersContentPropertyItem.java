/*
 * A queued task that, when executed, loads the page or blog post by the content id given at
 * construction and asks the data extractor manager to refresh its workflow parameter content
 * properties. The properties belong to the group keyed "workflowparameters".
 */
package com.brineren.confluence.dataextractor.queue.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.dataextractor.model.AbstractQueueContentPropertyItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queued refresh of the workflow parameter content properties of one page.
 */
public class QueueWorkflowsParametersContentPropertyItem extends AbstractQueueContentPropertyItem {

    private static final Logger log = LoggerFactory.getLogger(QueueWorkflowsParametersContentPropertyItem.class);

    public QueueWorkflowsParametersContentPropertyItem(Long contentId) {
        super(contentId);
    }

    @Override
    public String getContentPropertyGroupKey() {
        // Constant key of the content property group this item refreshes.
        return "workflowparameters";
    }

    @Override
    public void execute() throws Exception {
        // The content is looked up when the task runs, not when it is queued, so it may have gone
        // by then.
        AbstractPage content = getPageManager().getAbstractPage(contentId);
        if (content != null) {
            getDataExtractorManager().updateWorkflowParametersContentProperties(content);
        } else {
            // A missing content is only logged, not thrown, so the task still ends normally.
            log.warn("Workflow parameters content properties have not been updated: Content is null.");
        }
    }
}
