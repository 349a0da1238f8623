/*
 * Pairs a content entity with one of its tasks behind the ContentTask interface. Both references
 * are stored as given and never reassigned. getTask narrows the return type to PageTask.
 */
package com.brineren.confluence.tasks.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.workflow.model.ContentTask;

/**
 * A task of a page (or blog post) together with that content.
 */
public class PageContentTask implements ContentTask
{
    private final ContentEntityObject content;
    private final PageTask task;

    public PageContentTask(ContentEntityObject content, PageTask task)
    {
        this.content = content;
        this.task = task;
    }

    @Override
    public ContentEntityObject getContent()
    {
        return content;
    }

    @Override
    public PageTask getTask()
    {
        return task;
    }
}
