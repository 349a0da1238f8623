package com.brineren.confluence.tasks.event.page;

import com.brineren.confluence.tasks.event.TaskCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;

/**
 * Event for a task newly created on a page. It carries the page state and the created task.
 */
public class PageTaskCreateEvent extends PageEvent implements TaskCreateEvent {

  private PageState state;
  private PageTask task;

  public PageTaskCreateEvent(Object src, Page page, PageState state, PageTask task) {
    super(src, page);
    this.state = state;
    this.task = task;
  }

  public PageState getState() {
    return state;
  }

  public PageTask getTask() {
    return task;
  }

  /**
   * Returns the Page given at construction.
   */
  @Override
  public AbstractPage getAbstractPage() {
    return getPage();
  }

  @Override
  public String toString() {
    // Returns an empty string when the page or task is null, because the log text below reads from
    // both.
    if (getContent() == null || getTask() == null)
      return "";

    StringBuffer sb = new StringBuffer(TimerUtils.logDate(task.getDate()))
            .append(" ")
            .append(getContent())
            .append(" ");
    sb.append("got task '")
            .append(task.getName())
            .append("' created ")
            .append(Activity.toString(task));
    return sb.toString();
  }

}
