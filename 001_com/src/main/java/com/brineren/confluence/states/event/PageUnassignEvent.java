/*
 * Carries a page, its PageState and an Assignment as a Confluence page event that also meets the
 * workflow library's unassign-event contract.
 */
package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.Assignable;
import com.brineren.workflow.event.ContentUnassignEvent;
import com.brineren.workflow.model.Assignment;

public class PageUnassignEvent extends PageEvent implements StateEvent, ContentUnassignEvent {

  private PageState pageState;
  private Assignment assignment;

  public PageUnassignEvent(Object src, Page page, PageState pageState, Assignment assignment) {
    super(src, page);
    this.pageState = pageState;
    this.assignment = assignment;
  }

  /**
   * Returns the same object as getState, so workflow-side listeners see the page state as the
   * assignable.
   */
  public Assignable getAssignable() {
    return pageState;
  }

  public PageState getState() {
    return pageState;
  }

  public Assignment getAssignment() {
    return assignment;
  }
}
