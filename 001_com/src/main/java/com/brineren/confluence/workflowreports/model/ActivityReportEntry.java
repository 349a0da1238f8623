/*
 * One row of the activity report, started from an ActivityEntry and extended with more entries.
 * from, to and the user name come from the first entry, while pageState follows the latest added
 * entry that has one. printHeader starts true and printState false until the setters change them.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.PageState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityReportEntry {

  private Date from;
  private Date to;
  private String userName;
  private ConfluenceUser user;

  private boolean printHeader;
  private boolean printState;

  private PageState pageState;
  private List<ActivityEntry> activityEntries;

  public ActivityReportEntry(ActivityEntry activityEntry, ConfluenceUser user) {
    this.from = activityEntry.getFromDate();
    this.to = activityEntry.getToDate();
    this.userName = activityEntry.getActivity().getPerformer();
    this.activityEntries = new ArrayList<ActivityEntry>();
    // Added through addActivityEntry so the first entry's page state is taken over as well.
    addActivityEntry(activityEntry);

    this.printHeader = true;
    this.user = user;
  }

  public void setPrintHeader(boolean printHeader) {
    this.printHeader = printHeader;
  }

  public boolean isPrintHeader() {
    return printHeader;
  }

  public boolean isPrintState() {
    return printState;
  }

  public void setPrintState(boolean printState) {
    this.printState = printState;
  }

  public void setTo(Date to) {
    this.to = to;
  }

  public Date getFrom() {
    return from;
  }

  public Date getTo() {
    return to;
  }

  public String getUserName() {
    return userName;
  }

  public PageState getPageState() {
    return pageState;
  }

  public void addActivityEntry(ActivityEntry entry) {
    if (entry.getPageState() != null) {
      pageState = entry.getPageState();
    }

    activityEntries.add(entry);
  }

  public List<ActivityEntry> getActivityEntries() {
    return activityEntries;
  }

  /**
   * Returns only the first entry's users; users of later entries are not included.
   */
  public List<String> getActivityUsers() {
    return activityEntries.get(0).getActivityUsers();
  }

  public String toString() {
    return "ActivityReportEntry{from=" + from + ", to=" + to + ", user='" + userName + '\'' + ", activityEntries=" + activityEntries + '}';
  }

  public ConfluenceUser getUser() {
    return user;
  }
}
