/*
 * Shared base of these task events: a state event that also exposes the PageTask and its page.
 */
package com.brineren.confluence.tasks.event;

import com.brineren.confluence.states.event.StateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.tasks.model.PageTask;

public interface TaskEvent extends StateEvent, com.brineren.workflow.event.TaskEvent
{
  PageTask getTask();
  AbstractPage getAbstractPage();
}
