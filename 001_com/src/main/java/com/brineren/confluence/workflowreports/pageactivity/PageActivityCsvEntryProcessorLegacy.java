/*
 * Turns the activity report entries of one page into CSV rows, one row per activity, with eight
 * cells in the same order as the header row the base class writes: date, performer, contributors,
 * activity key, description, page version, page id of that version and user comment. processEntry
 * drives each row. getDescription dispatches on the activity key to a helper that fills a
 * localized message with formatted times and names. getVersion and addComment pick the values for
 * the last cells. Locale and the skip-other-version flag come from the base class config, which
 * must be set before processEntry runs.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ApprovalActivity;
import com.brineren.confluence.workflowreports.model.CommentActivity;
import com.brineren.confluence.workflowreports.model.ModificationActivity;
import com.brineren.confluence.workflowreports.model.ReadAckActivity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Only data rows are written here; the header row comes from generateHeaders in the base class,
 * and the cell order of both must stay in step.
 */
public class PageActivityCsvEntryProcessorLegacy extends PageActivityCsvProcessor {
    /**
     * Looks up the stored page object for a given version so its id can fill the page id cell.
     */
    protected final PageManager pageManager;
    /**
     * Formats every time in the rows: precise date-time for the date cell, server time inside
     * descriptions and expiry date-time for due dates.
     */
    protected final ReportDateFormatter dateFormatter;

    public PageActivityCsvEntryProcessorLegacy(PageManager pageManager, ReportDateFormatter dateFormatter,
            I18nResolver i18nResolver) {
        super(i18nResolver);
        this.pageManager = pageManager;
        this.dateFormatter = dateFormatter;
    }

    @Override
    public <E> void processEntry(CSVBuilder csv, AbstractPage page, E entry) {
        // The generic entry is cast without a check, so any object other than an
        // ActivityReportEntry throws ClassCastException here.
        ActivityReportEntry activityReportEntry = (ActivityReportEntry) entry;

        //now add the activities to the CSV
        List<ActivityEntry> activityEntries = activityReportEntry.getActivityEntries();
        // Each activity entry may hold several activities; all of them become rows under the same
        // entry context (approval check, page task or page state), which the description and
        // version helpers read.
        for (ActivityEntry activityEntry : activityEntries) {
            List<Activity> activities = activityEntry.getActivities();
            // Rows for an entry come out in the reverse of the order of the list returned by
            // getActivities, since Collections.reverse reorders that list in place before the
            // loop.
            Collections.reverse(activities);
            for (Activity activity : activities) {

                //Date
                String formattedDate = dateFormatter.formatServerDateTimePrecise(activity.getDate());
                csv.addCell(formattedDate);

                // username
                String username = activity.getPerformer();
                // A missing performer and the anonymous marker both become the localized anonymous
                // label; real usernames lose any leading formula characters instead.
                if (username == null || "com.brineren.anonymous".equals(username)) {
                    csv.addCell(getI18nText("com.brineren.activity.report.csvexport.anonymous"));
                } else {
                    csv.addCell(removeCSVInjectionCharacters(username));

                }

                // Contributors
                String contributorsCommaSeparated = "";
                // Only modification activities carry contributors; for any other type, or a null
                // or empty list, the cell is written empty. Two contributors u1 and u2 give
                // "u1,u2".
                if (activity instanceof ModificationActivity) {
                    List<String> contributors = ((ModificationActivity) activity).getContributorsUsernames();
                    if (contributors != null && !contributors.isEmpty()) {
                        contributorsCommaSeparated = StringUtils.join(contributors, ",");
                    }
                }
                csv.addCell(removeCSVInjectionCharacters(contributorsCommaSeparated));

                // Activity
                csv.addCell(activity.getActivityKey());

                // Description
                csv.addCell(removeCSVInjectionCharacters(getDescription(activity, activityEntry)));

                // Page Version
                addVersionContent(csv, page, activityEntry, activity);

                // User Comment
                addComment(csv, activity);

                // Ends the row after exactly eight cells; every branch of the helpers above adds
                // its cells, even empty ones, so the columns never shift against the header.
                csv.newLine();
            }
        }
    }

    private void addVersionContent(CSVBuilder csv, AbstractPage page, ActivityEntry activityEntry, Activity activity) {
        // Null when neither the activity nor its entry context carries a version; both version
        // cells are then written empty.
        Integer version = getVersion(activityEntry, activity);

        String versionStr = "";
        String oldPageId = "";
        if (version != null) {
            // A version of 3 gives "v3" and, unless skipping is configured, the id of the page
            // object PageManager holds for version 3.
            versionStr = ("v" + version);
            // The skip flag avoids one PageManager lookup per row and leaves the page id cell
            // empty even when the version is known.
            if (!isSkipOtherVersion()) {
                ContentEntityObject oldPage = pageManager.getOtherVersion(page, version);
                // When no stored object exists for that version, the id cell stays empty while the
                // version cell still shows the number.
                if (oldPage != null) {
                    oldPageId = String.valueOf(oldPage.getId());
                }
            }
        }
        // Both cells are added on every path so the row keeps its column count.
        csv.addCell(versionStr);
        csv.addCell(oldPageId);
    }

    private void addComment(CSVBuilder csv, Activity activity) {
        // A null or whitespace-only comment counts as no comment. A real comment has its HTML
        // stripped and then its leading formula characters removed.
        if (activity.getComment() != null && !activity.getComment().trim().isEmpty()) {
            csv.addCell(removeCSVInjectionCharacters(PageActivityEntryProcessor.removeHtmlTags(activity.getComment())));
        } else if ("state".equals(activity.getActivityKey())) {
            PageState pageState = (PageState) activity;
            if (pageState.getStateChangeReason() != null) {
                csv.addCell(getI18nText(pageState.getStateChangeReason().getI18nName()));
            } else {
                csv.addCell("");
            }
        } else {
            csv.addCell("");
        }
    }

    /**
     * Picks the version in a fixed order. Modifications and read acknowledgements use their own
     * version, and approvals use the approval check's version. Any other activity uses the entry's
     * page state content version, then its approval check version. Checking activity types first
     * means an activity with its own version is never overridden by the entry context. For
     * approvals the check is read from the entry, so the entry must hold one.
     */
    private Integer getVersion(ActivityEntry activityEntry, Activity activity) {
        Integer version = null;
        if (activity instanceof ModificationActivity) {
            version = ((ModificationActivity) activity).getVersion();
        } else if (activity instanceof ApprovalActivity) {
            version = activityEntry.getApprovalCheck().getVersion();
        } else if (activity instanceof ReadAckActivity) {
            version = ((ReadAckActivity) activity).getVersion();
        } else if (activityEntry.getPageState() != null) {
            version = activityEntry.getPageState().getContentVersion();
        } else if (activityEntry.getApprovalCheck() != null) {
            version = activityEntry.getApprovalCheck().getVersion();
        }
        return version;
    }

    /**
     * Chooses the localized message by activity key and then strips HTML from the result.
     * Substituted names may carry markup, and Jsoup also decodes entities, so "a &amp; b" becomes
     * "a & b". An unknown key gives an empty description.
     */
    private String getDescription(Activity activity, ActivityEntry activityEntry) {
        String description;
        switch (activity.getActivityKey()) {
        case "approval":
            description = getApprovalDescription(activity);
            break;
        case "approval-assignment":
            description = getApprovalAssignmentDescription(activity, activityEntry);
            break;
        case "approval-unassignment":
            description = getApprovalUnassignmentDescription(activity, activityEntry);
            break;
        case "assignment":
            description = getAssignmentDescription(activity, activityEntry);
            break;
        case "comment":
            description = getCommentDescription(activity);
            break;
        case "completion":
            description = getCompletionDescription(activity, activityEntry);
            break;
        case "deletion":
            description = getDeletionDescription(activity, activityEntry);
            break;
        case "duedaterecord":
            description = getDueDateRecordDescription(activity, activityEntry);
            break;
        case "duedaterecordexpiry":
            description = getDueDateRecordExpiryDescription(activityEntry);
            break;
        case "modification":
            description = getModificationDescription(activity);
            break;
        case "read-ack":
            description = getReadAckDescription(activity);
            break;
        case "state":
            description = getStateDescription(activity);
            break;
        case "task":
            description = getTaskDescription(activity, activityEntry);
            break;
        default:
            description = "";
        }
        // Stripping runs on every branch, including the empty default, so names substituted into
        // messages lose their tags before the formula filter is applied.
        return PageActivityEntryProcessor.removeHtmlTags(description);
    }

    /**
     * Picks one of four messages by outcome and role: rejected or approved, each with a role
     * variant when the approver's role is non-empty. All share the check name, server time and
     * signature mode as the first three arguments, and the role variants add the role as a fourth.
     */
    private String getApprovalDescription(Activity activity) {
        ApprovalActivity approvalActivity = (ApprovalActivity) activity;
        String roleName = approvalActivity.getApprover().getRole();
        if (!approvalActivity.getApprover().isApproved()) {
            if (roleName != null && roleName.length() > 0) {
                return getI18nText("com.brineren.activity.report.approval.rejected.role",
                        new String[] {
                            approvalActivity.getApprovalCheck().getName(),
                            dateFormatter.formatServerTime(approvalActivity.getDate()),
                            getSignatureMode(approvalActivity),
                            roleName });
            } else {
                return getI18nText("com.brineren.activity.report.approval.rejected",
                        new String[] {
                            approvalActivity.getApprovalCheck().getName(),
                            dateFormatter.formatServerTime(approvalActivity.getDate()),
                            getSignatureMode(approvalActivity) });
            }
        } else {
            if (roleName != null && roleName.length() > 0) {
                return getI18nText("com.brineren.activity.report.approval.approved.role",
                        new String[] {
                            approvalActivity.getApprovalCheck().getName(),
                            dateFormatter.formatServerTime(approvalActivity.getDate()),
                            getSignatureMode(approvalActivity),
                            roleName });
            } else {
                return getI18nText("com.brineren.activity.report.approval.approved",
                        new String[] {
                            approvalActivity.getApprovalCheck().getName(),
                            dateFormatter.formatServerTime(approvalActivity.getDate()),
                            getSignatureMode(approvalActivity) });
            }
        }
    }

    /**
     * The role variant is used only when the assignment has a non-empty role name; both variants
     * name the entry's approval check and the assignee.
     */
    private String getApprovalAssignmentDescription(Activity activity, ActivityEntry activityEntry) {
        Assignment approvalAssignment = (Assignment) activity;
        if (approvalAssignment.getRolename() != null && approvalAssignment.getRolename().length() > 0) {
            return getI18nText("com.brineren.activity.report.approval.assigned.role",
                    new String[] {
                        activityEntry.getApprovalCheck().getName(),
                        approvalAssignment.getAssignee(),
                        dateFormatter.formatServerTime(approvalAssignment.getDate()),
                        approvalAssignment.getRolename() });
        } else {
            return getI18nText("com.brineren.activity.report.approval.assigned",
                    new String[] {
                        activityEntry.getApprovalCheck().getName(),
                        approvalAssignment.getAssignee(),
                        dateFormatter.formatServerTime(approvalAssignment.getDate()) });
        }
    }

    private String getApprovalUnassignmentDescription(Activity activity, ActivityEntry activityEntry) {
        // Unassignments are cast to the workflow model Assignment, a different type from the
        // states model Assignment imported above, hence the fully qualified name.
        com.brineren.workflow.model.Assignment assignment = (com.brineren.workflow.model.Assignment) activity;
        return getI18nText("com.brineren.activity.report.approval.unassigned",
                new String[] {
                    activityEntry.getApprovalCheck().getName(),
                    assignment.getAssignee(),
                    dateFormatter.formatServerTime(assignment.getDate()) });
    }

    private String getAssignmentDescription(Activity activity, ActivityEntry activityEntry) {
        // Task names are wrapped in single quotes before substitution, so a task named Sign-off
        // appears as 'Sign-off'; the other task messages here wrap names the same way.
        String name = "'" + activityEntry.getPageTask().getName() + "'";
        Assignment assignment = (Assignment) activity;
        // A null or empty assignee means the task was unassigned, which uses a message with one
        // argument fewer.
        if (assignment.getAssignee() != null && !assignment.getAssignee().isEmpty()) {
            return getI18nText("com.brineren.activity.report.task.assigned",
                    new String[] {
                        name,
                        assignment.getAssignee(),
                        dateFormatter.formatServerTime(assignment.getDate()) });
        } else {
            return getI18nText("com.brineren.activity.report.task.unassigned",
                    new String[] {
                        name,
                        dateFormatter.formatServerTime(assignment.getDate()) });
        }
    }

    /**
     * The entry context decides the subject: a page task first, then an approval check, otherwise
     * the page state, which must then be present. Within each branch, a null due date means the
     * due date was removed and selects the .remove message, which has no expiry time.
     */
    private String getDueDateRecordDescription(Activity activity, ActivityEntry activityEntry) {
        DueDateRecord dueDateRecord = (DueDateRecord) activity;
        if (activityEntry.getPageTask() != null) {
            String pageTaskName = "'" + activityEntry.getPageTask().getName() + "'";
            if (dueDateRecord.getDueDate() != null) {
                return getI18nText("com.brineren.activity.report.dueDateRecord.task",
                        new String[] {
                            pageTaskName,
                            dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate()),
                            dateFormatter.formatServerTime(dueDateRecord.getDate()) });
            } else {
                return getI18nText("com.brineren.activity.report.dueDateRecord.task.remove",
                        new String[] {
                            pageTaskName,
                            dateFormatter.formatServerTime(dueDateRecord.getDate()) });
            }
        } else if (activityEntry.getApprovalCheck() != null) {
            if (dueDateRecord.getDueDate() != null) {
                return getI18nText("com.brineren.activity.report.dueDateRecord.approval",
                        new String[] {
                            activityEntry.getApprovalCheck().getName(),
                            dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate()),
                            dateFormatter.formatServerTime(activity.getDate()) });
            } else {
                return getI18nText("com.brineren.activity.report.dueDateRecord.approval.remove",
                        new String[] {
                            activityEntry.getApprovalCheck().getName(),
                            dateFormatter.formatServerTime(dueDateRecord.getDate()) });
            }
        } else {
            if (dueDateRecord.getDueDate() != null) {
                return getI18nText("com.brineren.activity.report.dueDateRecord.state",
                        new String[] {
                            activityEntry.getPageState().getName(),
                            dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate()),
                            dateFormatter.formatServerTime(activity.getDate()) });
            } else {
                return getI18nText("com.brineren.activity.report.dueDateRecord.state.remove",
                        new String[] {
                            activityEntry.getPageState().getName(),
                            dateFormatter.formatServerTime(dueDateRecord.getDate()) });
            }
        }
    }

    /**
     * Names the new state and, when a last assignment exists, its assignee; a change reason is
     * then appended in parentheses as localized text, giving the message followed by " (reason)".
     */
    private String getStateDescription(Activity activity) {
        // this is a page activity
        PageState pageState = (PageState) activity;
        StringBuilder description = new StringBuilder();
        // use the i18n properties to render the description
        if (pageState.getLastAssignment() != null) {
            description.append(getI18nText("com.brineren.activity.report.changed-state.assigned",
                    new String[] {
                        pageState.getState(),
                        pageState.getLastAssignment().getAssignee(),
                        dateFormatter.formatServerTime(activity.getDate()) }));
        } else {
            description.append(getI18nText("com.brineren.activity.report.changed-state",
                    new String[] {
                        pageState.getState(),
                        dateFormatter.formatServerTime(activity.getDate()) }));
        }
        if (pageState.getStateChangeReason() != null) {
            description.append(" (");
            description.append(getI18nText(pageState.getStateChangeReason().getI18nName()));
            description.append(")");
        }
        return description.toString();
    }

    /**
     * Creation and later edits differ only in the message key; both take just the server time.
     */
    private String getModificationDescription(Activity activity) {
        // this is a page activity
        ModificationActivity modification = (ModificationActivity) activity;
        if (modification.isCreation()) {
            return getI18nText("com.brineren.activity.report.created",
                    new String[] {
                        dateFormatter.formatServerTime(activity.getDate()) });
        } else {
            return getI18nText("com.brineren.activity.report.modified",
                    new String[] {
                        dateFormatter.formatServerTime(activity.getDate()) });
        }
    }

    private String getTaskDescription(Activity activity, ActivityEntry activityEntry) {
        // this is a page activity
        PageTask pageTask = (PageTask) activity;
        String taskName = "'" + pageTask.getName() + "'";
        // Question tasks list the entry's activity users separated by single spaces, or an empty
        // string when there are none; every other task type uses the plain created message.
        if (pageTask.getType().isQuestion()) {
            String activityUsers = "";
            List<String> users = activityEntry.getActivityUsers();
            if (users != null && !users.isEmpty()) {
                activityUsers = String.join(" ", users);
            }
            return getI18nText("com.brineren.activity.report.task.question-asked",
                    new String[] {
                        taskName,
                        activityUsers,
                        dateFormatter.formatServerTime(pageTask.getDate()) });
        } else {
            return getI18nText("com.brineren.activity.report.task.created",
                    new String[] {
                        taskName,
                        dateFormatter.formatServerTime(pageTask.getDate()) });
        }
    }

    /**
     * Expiry messages carry no time, only the subject: the entry's page task when present,
     * otherwise its approval check.
     */
    private String getDueDateRecordExpiryDescription(ActivityEntry activityEntry) {
        if (activityEntry.getPageTask() != null) {
            String pageTaskName = "'" + activityEntry.getPageTask().getName() + "'";
            return getI18nText("com.brineren.activity.report.dueDateRecord.task.expired",
                    new String[] {
                        pageTaskName });
        } else {
            return getI18nText("com.brineren.activity.report.dueDateRecord.approval.expired",
                    new String[] {
                        activityEntry.getApprovalCheck().getName() });
        }
    }

    /**
     * The task name comes from the entry, not from the completion activity, so the entry must hold
     * a page task.
     */
    private String getCompletionDescription(Activity activity, ActivityEntry activityEntry) {
        // this is a page activity
        TaskCompletion taskCompletion = (TaskCompletion) activity;
        PageTask pageTask = activityEntry.getPageTask();
        return getI18nText("com.brineren.activity.report.task.completed",
                new String[] {
                    "'" + pageTask.getName() + "'",
                    dateFormatter.formatServerTime(taskCompletion.getDate()) });
    }

    /**
     * Only the time is substituted here; the comment text itself goes to the user comment cell
     * through addComment.
     */
    private String getCommentDescription(Activity activity) {
        // this is a page activity
        CommentActivity commentActivity = (CommentActivity) activity;
        return getI18nText("com.brineren.activity.report.task.commented",
                new String[] {
                    dateFormatter.formatServerTime(commentActivity.getDate()) });
    }

    /**
     * Read acknowledgements take only the time; their version cell comes from the activity's own
     * version in getVersion.
     */
    private String getReadAckDescription(Activity activity) {
        // this is a page activity
        return getI18nText("readack.activity.report.confirmed.description",
                new String[] {
                    dateFormatter.formatServerTime(activity.getDate()) });
    }

    /**
     * Deletion messages name the entry's page task, so the entry must hold one.
     */
    private String getDeletionDescription(Activity activity, ActivityEntry activityEntry) {
        // this is a page activity
        return getI18nText("com.brineren.activity.report.task.deleted",
                new String[] {
                    "'" + activityEntry.getPageTask().getName() + "'",
                    dateFormatter.formatServerTime(activity.getDate()) });
    }

    /**
     * Gives the signature mode text used as the third argument of approval messages. It returns
     * the Confluence or OTP label for the approver's signature type. A null approver, another
     * credential kind or an unlisted signature type gives an empty string.
     */
    public String getSignatureMode(ApprovalActivity approvalActivity) {
        Approver approver = approvalActivity.getApprover();
        String signatureMode = "";

        if (Objects.isNull(approver)) {
            return "";
        }

        if (ESignatureCredentials.Credentials.CONFLUENCE.equals(approver.getESignature())) {
            signatureMode = getConfluenceSignatureMode(approver.getSignatureType());
        } else if (ESignatureCredentials.Credentials.OTP.equals(approver.getESignature())) {
            signatureMode = getOTPSignatureMode(approver.getSignatureType());
        }

        return signatureMode;
    }
}
