package com.brineren.confluence.tasks.event.page;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.event.TaskUpdatedEvent;

/**
 * Carries the task after the update and the task as it was before, so listeners can compare the
 * two.
 */
public class PageTaskUpdatedEvent extends PageEvent implements TaskUpdatedEvent {
  private PageState state;
  private PageTask task;
  private PageTask oldTask;
  private final String performer;


  /**
   * The user who changed the task.
   */
  public PageTaskUpdatedEvent(Object src, Page page, PageState state, PageTask task, PageTask oldTask, String performer) {
    super(src, page);
    this.state = state;
    this.task = task;
    this.oldTask = oldTask;
    this.performer = performer;
  }

  public PageState getState() {
    return state;
  }

  public PageTask getTask() {
    return task;
  }

  public PageTask getOldTask() {
    return oldTask;
  }

  public String getPerformer() {
    return performer;
  }
}
