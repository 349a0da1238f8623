/*
 * Holds the switches for an activity report: which kinds of entry to hide, the sort direction,
 * whether to hide the heading and snapshots, a cap on entries, and a publish-view flag. Most flags
 * are stored as "hide" values, and their getters return the inverse as "view" values. Ascending is
 * likewise read back as isDescending. The no-arg constructor leaves every flag false, so every
 * kind of entry is shown, isDescending returns true and the cap is Integer.MAX_VALUE.
 */
package com.brineren.confluence.workflowreports.model;

public class ActivityReportOptions {
    private boolean ascending;
  private boolean hideEdits;
  private boolean hideComments;
  private boolean hideTasks;
  private boolean hideStates;
  private boolean hideHeading;
  private boolean hideSnapshots;
  /**
   * Defaults to Integer.MAX_VALUE in the no-arg constructor, which leaves no practical cap; the
   * other constructors store the caller's number unchecked.
   */
  private int maxEntries;
  private boolean isPublishView;

  public ActivityReportOptions() {
    maxEntries = Integer.MAX_VALUE;
  }

  /**
   * The arguments put hideStates before hideTasks, unlike the field order, so callers must pass
   * them in this order. hideSnapshots and isPublishView stay false here.
   */
  public ActivityReportOptions(boolean ascending, boolean hideEdits, boolean hideComments, boolean hideStates,
      boolean hideTasks, boolean hideHeading, int maxEntries) {
    this.ascending = ascending;
    this.hideEdits = hideEdits;
    this.hideComments = hideComments;
    this.hideTasks = hideTasks;
    this.hideStates = hideStates;
    this.maxEntries = maxEntries;
    this.hideHeading = hideHeading;
  }

  /**
   * Same order as above, with hideSnapshots after hideHeading.
   */
  public ActivityReportOptions(boolean ascending, boolean hideEdits, boolean hideComments, boolean hideStates,
      boolean hideTasks, boolean hideHeading, boolean hideSnapshots, int maxEntries) {
    this(ascending, hideEdits, hideComments, hideStates, hideTasks, hideHeading, maxEntries);
    this.hideSnapshots = hideSnapshots;
  }

  public boolean isViewSnapshots() {
    return !hideSnapshots;
  }

  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  public void setHideEdits(boolean hideEdits) {
    this.hideEdits = hideEdits;
  }

  public void setHideComments(boolean hideComments) {
    this.hideComments = hideComments;
  }

  public void setHideTasks(boolean hideTasks) {
    this.hideTasks = hideTasks;
  }

  public void setHideStates(boolean hideStates) {
    this.hideStates = hideStates;
  }

  /**
   * Inverse of ascending, so an object built with ascending false reports true here.
   */
  public boolean isDescending() {
    return !ascending;
  }

  public boolean isViewEdits() {
    return !hideEdits;
  }

  public boolean isViewComments() {
    return !hideComments;
  }

  public boolean isViewTasks() {
    return !hideTasks;
  }

  public boolean isViewStates() {
    return !hideStates;
  }

  public int getMaxEntries() {
    return maxEntries;
  }

  public boolean isHideHeading() {
    return hideHeading;
  }
  
  public boolean isPublishView() {
    return isPublishView;
  }
  
  public void setPublishView(boolean isPublishView) {
    this.isPublishView = isPublishView;
  }

}
