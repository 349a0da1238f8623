/*
 * Groups one or more workflow activities into one activity report entry, with the first activity
 * as the primary one and an optional page state, task and approval check. Static create methods
 * wrap sources such as comments, version summaries, approvals and read acknowledgements into
 * Activity objects. addActivity extends the entry and its date span. isSimilar tests whether two
 * entries share state, days and performer, and compareTo orders entries by their primary
 * activities and then by kind.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.readack.activity.ReadAckActivityModel;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ActivityEntry implements Comparable<ActivityEntry> {

  private PageState pageState;
  private PageTask pageTask;
  private ApprovalCheck approvalCheck;
  /**
   * Never empty once built, since every constructor adds its activity; element 0 is the primary
   * activity.
   */
  private List<Activity> activities = new ArrayList<>();
  /**
   * Filled by the first getActivityUsers call and not refreshed by later addActivity calls.
   */
  private List<String> activityUsers;

  /**
   * from is the date of the first added activity and to the date of the last one added after it,
   * following insertion order rather than date order.
   */
  private Date from;
  private Date to;
  /**
   * Set only by the create overload that takes a boolean; isTaskPending reports a pending task
   * only when it is true.
   */
  public boolean currentState;

  private ActivityEntry(Activity activity) {
    this(activity, null, null, null);
  }

  private ActivityEntry(Activity activity, PageState pageState) {
    this(activity, pageState, null, null);
  }

  private ActivityEntry(Activity activity, PageState pageState, PageTask pageTask) {
    this(activity, pageState, pageTask, null);
  }

  private ActivityEntry(Activity activity, PageState pageState, ApprovalCheck approvalCheck) {
    this(activity, pageState, null, approvalCheck);
  }

  /**
   * A PageState activity given without a separate page state and without a performer gets the user
   * name com.brineren.anonymous.
   */
  private ActivityEntry(Activity activity, PageState pageState, PageTask pageTask, ApprovalCheck approvalCheck) {
    if (activity instanceof PageState && pageState == null && activity.getPerformer() == null)
      activity.setUserName("com.brineren.anonymous");

    addActivity(activity);
    this.pageState = pageState;
    this.pageTask = pageTask;
    this.approvalCheck = approvalCheck;
  }

  public static ActivityEntry create(Activity activity) {
    return new ActivityEntry(activity);
  }

  public static ActivityEntry create(Approver approver, PageState state, ApprovalCheck approvalCheck) {
    return new ActivityEntry(new ApprovalActivity(approvalCheck, approver), state, approvalCheck);
  }

  public static ActivityEntry create(Activity activity, PageState pageState, boolean currentState) {
    ActivityEntry activityEntry = new ActivityEntry(activity, pageState);
    // A task activity is also stored as the entry's task, so getCssClass appends its type.
    if (activity instanceof PageTask) {
      activityEntry.setPageTask((PageTask) activity);
    }
    activityEntry.currentState = currentState;
    return activityEntry;
  }

  public static ActivityEntry create(Activity activity, PageState pageState) {
    return new ActivityEntry(activity, pageState);
  }

  public static ActivityEntry create(Activity activity, PageState pageState, ApprovalCheck approvalCheck) {
    return new ActivityEntry(activity, pageState, approvalCheck);
  }

  public static ActivityEntry create(Activity activity, PageState pageState, PageTask pageTask) {
    return new ActivityEntry(activity, pageState, pageTask);
  }

  public static ActivityEntry create(Activity activity, PageState pageState, PageTask pageTask, ApprovalCheck approvalCheck) {
    return new ActivityEntry(activity, pageState, pageTask, approvalCheck);
  }

  public static ActivityEntry create(Comment comment) {
    return new ActivityEntry(new CommentActivity(comment));
  }

  public static ActivityEntry create(VersionHistorySummary summary, List<ConfluenceUser> contributors) {
    return new ActivityEntry(new ModificationActivity(summary, contributors));
  }

  public static ActivityEntry create(ReadAckActivityModel readAckActivity, String workflowsUsername) {
    return new ActivityEntry(
      new ReadAckActivity(
        readAckActivity.status,
        readAckActivity.timestamp,
        workflowsUsername,
        readAckActivity.version
      )
    );
  }

  /**
   * For activities dated 10:00, 11:00 and 12:00 added in that order, from is 10:00 and to ends as
   * 12:00; with one activity, to stays null.
   */
  public void addActivity(Activity activity) {
    activities.add(activity);

    if (from == null)
      from = activity.getDate();
    else
      to = activity.getDate();
  }

  public boolean isTaskPending() {
    if (currentState && (getActivity() instanceof PageTask)) {
      PageTask pageTask = (PageTask) getActivity();
      return !pageTask.isCompleted();
    } else {
      return false;
    }
  }

  /**
   * For primary class X, task type T and an Assignment as second activity, a PageTask entry yields
   * X T assignment. Approval activities append approved or rejected from the approver's flag.
   */
  public String getCssClass() {
    Activity activity = getActivity();

    StringBuffer sb = new StringBuffer(activity.getCssClass());

    if ((activity instanceof PageTask || activity instanceof Assignment || activity instanceof TaskCompletion) && getPageTask() != null) {
      sb.append(' ').append(getPageTask().getType());
    }

    if (activity instanceof PageTask && activities.size() > 1 && activities.get(1) instanceof Assignment) {
      sb.append(" assignment");
    }

    if (activity instanceof ApprovalActivity) {
      ApprovalActivity approvalActivity = (ApprovalActivity) activity;
      sb.append(" ");
      if (approvalActivity.getApprover().isApproved()) {
        sb.append("approved");
      } else {
        sb.append("rejected");
      }
    }
    return sb.toString();
  }

  /**
   * Only the second activity is checked, the same position getCssClass checks.
   */
  public Assignment getAssignment() {
    if (activities.size() > 1 && activities.get(1) instanceof Assignment) {
      return (Assignment) activities.get(1);
    } else {
      return null;
    }
  }

  public boolean isTaskCompleted() {
    return getActivity() instanceof PageTask && ((PageTask) getActivity()).isCompleted();
  }

  public List<Activity> getActivities() {
    return activities;
  }

  public Activity getActivity() {
    return activities.get(0);
  }

  public PageState getPageState() {
    return pageState;
  }

  public void setPageState(PageState pageState) {
    this.pageState = pageState;
  }

  public PageTask getPageTask() {
    return pageTask;
  }

  public void setPageTask(PageTask pageTask) {
    this.pageTask = pageTask;
  }

  public Date getFromDate() {
    return from;
  }

  /**
   * Returns null both for a single-activity entry and when the last date equals the first, so such
   * entries show no range.
   */
  public Date getToDate() {
    if (to == null) return null;
    if (from.equals(to)) return null;

    return to;
  }

  public DateTime getFromDateStartOfDay(TimeZone timezone) {
    return getStartOfDayWithTimeZone(from, timezone);
  }

  /**
   * Uses the raw to date, unlike getToDate, so it can return a day even when to equals from.
   */
  public DateTime getToDateStartOfDay(TimeZone timezone) {
    return getStartOfDayWithTimeZone(to, timezone);
  }

  /**
   * Without a time zone, the DateTime uses the JVM default zone. The result is midnight of the
   * date's day, so dates on the same calendar day compare equal.
   */
  private DateTime getStartOfDayWithTimeZone(Date date, TimeZone timezone) {
    if (date == null) return null;
    DateTime dateTime = new DateTime(date);
    if (timezone != null) dateTime = dateTime.withZone(DateTimeZone.forTimeZone(timezone.getWrappedTimeZone()));

    dateTime = dateTime.withTimeAtStartOfDay();

    return dateTime;
  }

  /**
   * Distinct performers in no fixed order; a null performer counts as one entry.
   */
  public List<String> getActivityUsers() {
    if (activityUsers != null) {
      return activityUsers;
    }

    HashSet<String> users = new HashSet<String>();
    for (Activity activity : activities) {
      users.add(activity.getPerformer());
    }
    activityUsers = new ArrayList<String>(users);
    return activityUsers;
  }

  /**
   * Union of the contributors of the modification activities; other activity kinds add nothing.
   */
  public Set<ConfluenceUser> getActivityContributors() {
    Set<ConfluenceUser> multipleContributors = new HashSet<>();

    for(Activity activity : activities) {
      if(activity instanceof ModificationActivity) {
        List<ConfluenceUser> contributors = ((ModificationActivity) activity).getContributors();
        if(contributors != null) {
          multipleContributors.addAll(contributors);
        }
      }
    }

    return multipleContributors;
  }

  /**
   * Entries are similar when their page states match (both null or equal), they start on the same
   * day in the given zone, and both lack a range or end on the same day. Their primary performers
   * must also match, and this entry must hold one activity or be led by a PageTask.
   */
  public boolean isSimilar(ActivityEntry other, TimeZone timeZone) {
    if (pageState == null) {
      if (other.getPageState() != null)
        return false;
    } else if (!pageState.equals(other.getPageState()))
      return false;

    if (!getFromDateStartOfDay(timeZone).equals(other.getFromDateStartOfDay(timeZone)))
      return false;

    if (getToDate() == null) {
      if (other.getToDate() != null)
        return false;
    } else if (!getToDateStartOfDay(timeZone).equals(other.getToDateStartOfDay(timeZone)))
      return false;

    if (getActivity().getPerformer() == null) {
      if (other.getActivity().getPerformer() != null)
        return false;
    } else if (!getActivity().getPerformer().equals(other.getActivity().getPerformer()))
      return false;


    // only support multiple activity entry if only the first activity is a page task
    if (activities.size() > 1 && !(getActivity() instanceof PageTask))
      return false;

    return true;
  }

  /**
   * Ties from Activity.compareTo are broken by kind: PageState, then PageTask, then Assignment,
   * then all others. A PageTask and an Assignment that tie therefore give -1 for the task, and
   * entries of the same kind give 0.
   */
  public int compareTo(ActivityEntry activityEntry) {
    int i = getActivity().compareTo(activityEntry.getActivity());
    if (i != 0)
      return i;

    if (getActivity() instanceof PageState) {
      if (activityEntry.getActivity() instanceof PageState) return 0;
      return -1;
    }

    if (getActivity() instanceof PageTask) {
      if (activityEntry.getActivity() instanceof PageState) return 1;
      if (activityEntry.getActivity() instanceof PageTask) return 0;
      return -1;
    }

    if (getActivity() instanceof Assignment) {
      if (activityEntry.getActivity() instanceof PageState || activityEntry.getActivity() instanceof PageTask)
        return 1;
      if (activityEntry.getActivity() instanceof Assignment) return 0;
      return -1;
    }

    if (activityEntry.getActivity() instanceof PageState || activityEntry.getActivity() instanceof PageTask || activityEntry.getActivity() instanceof Assignment)
      return 1;

    return 0;
  }

  public String toString() {
    return "ActivityEntry{" + getActivity().getDate() + " " + getActivity().toString() + " " +
      (pageState != null ? "state=" + pageState.getState() + ", " : "") +
      (pageTask != null ? "task=" + pageTask.getName() + ", " : "") +
      (activities.size() > 1 ? activities.size() + " entries " : "") +
      '}';
  }

  public ApprovalCheck getApprovalCheck() {
    return approvalCheck;
  }

  public void setApprovalCheck(ApprovalCheck approvalCheck) {
    this.approvalCheck = approvalCheck;
  }
}
