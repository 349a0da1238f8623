/*
 * Base for queued tasks that identify a page by ID and name the content-property group they
 * update. Subclasses supply the Task behaviour and the group key. The static helpers look up the
 * page manager and DataExtractorManager on each call, so an item holds nothing but its ID.
 */
package com.brineren.confluence.dataextractor.model;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.core.task.Task;
import com.atlassian.sal.api.component.ComponentLocator;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.util.PluginContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractQueueContentPropertyItem implements Task {
    private static final Logger log = LoggerFactory.getLogger(AbstractQueueContentPropertyItem.class);
    protected final Long contentId;

    protected AbstractQueueContentPropertyItem(Long contentId) {
        this.contentId = contentId;
    }


    /**
     * Looked up per call through ComponentLocator, since items are created with new and receive no
     * injection.
     */
    protected static PageManager getPageManager() {
        return ComponentLocator.getComponent(PageManager.class);
    }

    protected static DataExtractorManager getDataExtractorManager() {
        return PluginContainerManager.getComponent(DataExtractorManager.class);
    }

    public abstract String getContentPropertyGroupKey();

}
