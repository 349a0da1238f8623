package com.brineren.confluence.states.event;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.tasks.model.PageTask;

/**
 * Every task event exposes both the task and its page.
 */
public interface TaskEvent extends StateEvent, com.brineren.workflow.event.TaskEvent
{
  PageTask getTask();
  AbstractPage getAbstractPage();
}
