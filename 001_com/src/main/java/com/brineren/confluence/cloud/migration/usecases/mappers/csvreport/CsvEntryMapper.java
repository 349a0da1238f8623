/*
 * Converts workflow activity report entries into flat CSV activity rows, one row per activity,
 * newest first. map walks each report entry, then its activity entries, then their activities. For
 * each activity it builds a row from the performer, contributors, a localized description, page
 * state, version, comment and activity key, using the private helpers chosen by that key.
 * Usernames become user keys through the user accessor when the user exists and stay raw names
 * otherwise. Every message is resolved with Locale.UK, and descriptions that mention a user keep a
 * "{0}" placeholder whose value is carried separately in the description's user list.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers.csvreport;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.cloud.migration.entity.domain.migration.csvactivity.CsvActivity;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ApprovalActivity;
import com.brineren.confluence.workflowreports.model.CommentActivity;
import com.brineren.confluence.workflowreports.model.ModificationActivity;
import com.brineren.confluence.workflowreports.model.ReadAckActivity;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityEntryProcessor;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds no state beyond the injected formatter, resolver and user accessor; each map call builds
 * its own result list.
 */
public class CsvEntryMapper {
	/**
	 * Formats the Date column and due dates inside descriptions; the Date text must be readable by
	 * TimerUtils.parseDateMultipleFormats, because sorting parses it back.
	 */
	private final ReportDateFormatter dateFormatter;
	private final I18nResolver i18nResolver;
	private final UserAccessor userAccessor;

	public CsvEntryMapper(ReportDateFormatter dateFormatter, I18nResolver i18nResolver, UserAccessor userAccessor) {
		this.dateFormatter = dateFormatter;
		this.i18nResolver = i18nResolver;
		this.userAccessor = userAccessor;
	}

	/**
	 * Returns an empty mutable list for null or empty input. Otherwise it returns one row per
	 * activity across all entries, built in activity order and reordered only at the end by date.
	 */
	public List<CsvActivity> map(List<ActivityReportEntry> activityReportEntries) {
		List<CsvActivity> csvActivities = new ArrayList<>();
		if (activityReportEntries == null || activityReportEntries.isEmpty()) {
			return csvActivities;
		}
		activityReportEntries.forEach(entry -> {
			List<ActivityEntry> activityEntries = entry.getActivityEntries();
			activityEntries.forEach(activityEntry -> {
				List<Activity> activities = activityEntry.getActivities();
				// Reverses the list from getActivities in place before conversion; because the
				// final List.sort is stable, this order only survives among rows whose dates
				// compare equal.
				Collections.reverse(activities);
				activities.forEach(activity -> {
					CsvActivity csvActivity = new CsvActivity();
					String formattedDate = dateFormatter.formatServerDateTimePrecise(activity.getDate());
					csvActivity.setDate(formattedDate);
					// A null performer becomes the localized anonymous label, a known user is
					// written as its user key, and an unknown name is written as given, so the
					// User column can mix keys and names.
					String username = activity.getPerformer();
					if (username == null) {
						csvActivity.setUser(i18nResolver.getText(Locale.UK, "com.brineren.activity.report.csvexport.anonymous"));
					} else {
						ConfluenceUser confluenceUser = userAccessor.getUserByName(username);

						if (confluenceUser != null) {
							csvActivity.setUser(confluenceUser.getKey().getStringValue());
						} else {
							csvActivity.setUser(username);
						}
					}
					// Contributors are set only for modifications with a non-empty list; null or
					// empty names are dropped and each other name goes through the same
					// key-or-name lookup, e.g. ["x", "", null] yields a single entry.
					if (activity instanceof ModificationActivity) {
						List<String> contributors = ((ModificationActivity) activity).getContributorsUsernames();
						if (contributors != null && !contributors.isEmpty()) {
							List<String> users = new ArrayList<>();
							contributors.forEach(contributor -> {
								if (contributor != null && !contributor.isEmpty()) {
									ConfluenceUser confluenceUser = userAccessor.getUserByName(contributor);

									if (confluenceUser != null) {
										users.add(confluenceUser.getKey().getStringValue());
									} else {
										users.add(contributor);
									}
								}
							});
							csvActivity.setContributors(users);
						}
					}

					// Text and users are computed separately from the same activity key; the text
					// may contain "{0}" where the listed users belong.
					CsvActivity.CsvActivityDescription csvActivityDescription = new CsvActivity.CsvActivityDescription();
					csvActivityDescription.setText(getDescription(activity, activityEntry));
					csvActivityDescription.setUsers(getDescriptionUsers(activity, activityEntry));
					csvActivity.setDescription(csvActivityDescription);

					// The State column stays unset when the activity entry has no page state.
					if (activityEntry.getPageState() != null)
						csvActivity.setState(activityEntry.getPageState().getName());

					csvActivity.setVersion(getVersionContent(activityEntry, activity));
					csvActivity.setComment(getComment(activity));
					// The raw activity key becomes the row type; it is also the value
					// getDescription and getDescriptionUsers switch on.
					csvActivity.setType(activity.getActivityKey());
					csvActivities.add(csvActivity);
				});
			});
		});
		// Sorting runs once over all rows, so rows from different report entries interleave by
		// time.
		sortByDateDesc(csvActivities);
		return csvActivities;
	}

	private static void sortByDateDesc(List<CsvActivity> csvActivities) {
		// Parses each row's formatted date back to epoch milliseconds and sorts on the reversed
		// order, e.g. rows at 09:00 and 10:00 on the same day come out as 10:00 then 09:00.
		csvActivities.sort(Comparator.comparing(csvActivity -> TimerUtils.parseDateMultipleFormats(csvActivity.getDate()).toInstant().toEpochMilli(), Comparator.reverseOrder()));
	}

	/**
	 * Prefixes the version with "v", e.g. 7 becomes "v7"; no version gives an empty string, not
	 * null.
	 */
	private String getVersionContent(ActivityEntry activityEntry, Activity activity) {
		Integer version = getVersion(activityEntry, activity);
		String versionStr = "";
		if (version != null) {
			versionStr = "v" + version;
		}
		return versionStr;
	}

	/**
	 * Picks the version by precedence: the activity's own version for modifications and read
	 * acknowledgements, and the approval check's version for approvals. Otherwise it uses the page
	 * state's content version, then the approval check's version, and returns null when none
	 * applies.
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
	 * A non-blank comment wins and has its HTML tags removed. Only state activities fall back to
	 * their localized change reason, and everything else yields an empty string.
	 */
	private String getComment(Activity activity) {
		if (activity.getComment() != null && !activity.getComment().trim().isEmpty()) {
			return PageActivityEntryProcessor.removeHtmlTags(activity.getComment());
		} else if ("state".equals(activity.getActivityKey())) {
			// add reason if it exists and is present in its own column
			PageState pageState = (PageState) activity;
			if (pageState.getStateChangeReason() != null)
				return i18nResolver.getText(Locale.UK, pageState.getStateChangeReason().getI18nName());
		}
		return "";
	}

	/**
	 * Dispatches on the activity key to one description builder; unknown keys give empty text, and
	 * every result passes through HTML tag removal.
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
				description = getTaskAssignmentDescription(activity, activityEntry);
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
				description = getTaskDescription(activity);
				break;
			default:
				description = "";
				break;
		}
		return PageActivityEntryProcessor.removeHtmlTags(description);
	}

	/**
	 * Fills the list only for the five keys whose descriptions can contain a "{0}" placeholder;
	 * any other key, including plain approvals, returns an empty list.
	 */
	private List<String> getDescriptionUsers(Activity activity, ActivityEntry activityEntry) {
		List<String> users = new ArrayList<>();
		switch (activity.getActivityKey()) {
			case "approval-assignment":
				String userAssigned = getApprovalAssignmentUser(activity);
				if (userAssigned != null) {
					users.add(userAssigned);
				}
				break;
			case "approval-unassignment":
				String userUnassigned = getApprovalUnassignmentUser(activity);
				if (userUnassigned != null) {
					users.add(userUnassigned);
				}
				break;
			case "assignment":
				String taskAssignedUser = getTaskAssignmentUser(activity);
				if (taskAssignedUser != null) {
					users.add(taskAssignedUser);
				}
				break;
			case "state":
				String stateUser = getStateUser(activity);
				if (stateUser != null) {
					users.add(stateUser);
				}
				break;
			case "task":
				List<String> taskUsers = getTaskUsers(activity, activityEntry);
				if (taskUsers != null) {
					users.addAll(taskUsers);
				}
				break;
		}
		return users;
	}

	/**
	 * Chooses among four message keys by whether the approver approved and whether a non-empty
	 * role is set. Each message receives the approval check name and the signature mode text, plus
	 * the role when present.
	 */
	private String getApprovalDescription(Activity activity) {
		ApprovalActivity approvalActivity = (ApprovalActivity) activity;
		String roleName = approvalActivity.getApprover().getRole();

		if (!approvalActivity.getApprover().isApproved()) {
			if (roleName != null && roleName.length() > 0) {
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.approval.rejected.role",
						new String[]{approvalActivity.getApprovalCheck().getName(), getSignatureMode(approvalActivity), roleName});
			} else {
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.approval.rejected",
						new String[]{approvalActivity.getApprovalCheck().getName(), getSignatureMode(approvalActivity)});
			}
		} else {
			if (roleName != null && roleName.length() > 0) {
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.approval.approved.role",
						new String[]{approvalActivity.getApprovalCheck().getName(), getSignatureMode(approvalActivity), roleName});
			} else {
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.approval.approved",
						new String[]{approvalActivity.getApprovalCheck().getName(), getSignatureMode(approvalActivity)});
			}
		}
	}

	private String getApprovalAssignmentDescription(Activity activity, ActivityEntry activityEntry) {
		Assignment approvalAssignment = (Assignment) activity;
		if (approvalAssignment.getRolename() != null && approvalAssignment.getRolename().length() > 0) {
			// Passing the literal "{0}" as a message argument keeps the placeholder in the
			// resolved text, to be paired with the user from getApprovalAssignmentUser.
			return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.approval.assigned.role",
					new String[]{activityEntry.getApprovalCheck().getName(), "{0}", approvalAssignment.getRolename()});
		} else {
			return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.approval.assigned",
					new String[]{activityEntry.getApprovalCheck().getName(), "{0}"});
		}
	}

	// returns the user key, or the username if no user is found
	private String getApprovalAssignmentUser(Activity activity) {
		Assignment approvalAssignment = (Assignment) activity;
		String assignee = approvalAssignment.getAssignee();
		if (assignee != null && !assignee.isEmpty()) {
			ConfluenceUser confluenceUser = userAccessor.getUserByName(assignee);
			if (confluenceUser != null) {
				return confluenceUser.getKey().toString();
			}
			return assignee;
		}
		return null;
	}

	/**
	 * Uses the same "{0}" placeholder as assignments; the user comes from
	 * getApprovalUnassignmentUser.
	 */
	private String getApprovalUnassignmentDescription(Activity activity, ActivityEntry activityEntry) {
		com.brineren.workflow.model.Assignment assignment = (com.brineren.workflow.model.Assignment) activity;
		return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.approval.unassigned",
				new String[]{activityEntry.getApprovalCheck().getName(), "{0}"});
	}

	/**
	 * Same lookup as for assignments but on the workflow model Assignment type. It returns a user
	 * key when the user exists, the raw name otherwise, and null for a missing or empty assignee
	 * so no user is listed.
	 */
	private String getApprovalUnassignmentUser(Activity activity) {
		com.brineren.workflow.model.Assignment assignment = (com.brineren.workflow.model.Assignment) activity;
		String unassignee = assignment.getAssignee();
		if (unassignee != null && !unassignee.isEmpty()) {
			ConfluenceUser confluenceUser = userAccessor.getUserByName(unassignee);
			if (confluenceUser != null) {
				return confluenceUser.getKey().toString();
			}
			return unassignee;
		}
		return null;
	}

	/**
	 * Wraps the task name in single quotes. A missing or empty assignee switches to the unassigned
	 * message, which has no placeholder; this matches getTaskAssignmentUser returning null in that
	 * case.
	 */
	private String getTaskAssignmentDescription(Activity activity, ActivityEntry activityEntry) {
		String name = "'" + activityEntry.getPageTask().getName() + "'";
		Assignment assignment = (Assignment) activity;
		if (assignment.getAssignee() == null || assignment.getAssignee().isEmpty()) {
			return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.task.unassigned", new String[]{name});
		}
		return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.task.assigned",
				new String[]{name, "{0}"});
	}

	private String getTaskAssignmentUser(Activity activity) {
		Assignment assignment = (Assignment) activity;
		String assignee = assignment.getAssignee();
		if (assignee != null && !assignee.isEmpty()) {
			ConfluenceUser confluenceUser = userAccessor.getUserByName(assignee);
			if (confluenceUser != null) {
				return confluenceUser.getKey().toString();
			}
			return assignee;
		}
		return null;
	}

	/**
	 * Chooses the subject by precedence: the page task if present, else the approval check, else
	 * the page state. A null due date produces the matching removal message instead of a formatted
	 * expiry date.
	 */
	private String getDueDateRecordDescription(Activity activity, ActivityEntry activityEntry) {
		DueDateRecord dueDateRecord = (DueDateRecord) activity;
		if (activityEntry.getPageTask() != null) {
			String pageTaskName = "'" + activityEntry.getPageTask().getName() + "'";
			if (dueDateRecord.getDueDate() != null)
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.dueDateRecord.task",
						new String[]{pageTaskName, dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate())});
			else
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.dueDateRecord.task.remove",
						new String[]{pageTaskName});
		} else if (activityEntry.getApprovalCheck() != null) {
			if (dueDateRecord.getDueDate() != null)
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.dueDateRecord.approval",
						new String[]{activityEntry.getApprovalCheck().getName(), dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate())});
			else
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.dueDateRecord.approval.remove",
						new String[]{activityEntry.getApprovalCheck().getName()});
		} else {
			if (dueDateRecord.getDueDate() != null)
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.dueDateRecord.state",
						new String[]{activityEntry.getPageState().getName(), dateFormatter.formatExpiryDateTime(dueDateRecord.getDueDate())});
			else
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.dueDateRecord.state.remove",
						new String[]{activityEntry.getPageState().getName()});
		}
	}

	/**
	 * Uses the assigned variant with "{0}" exactly when getStateUser finds an assignee, so the
	 * text and user list agree. Any change reason is appended as " (" + reason + ")" after the
	 * state text.
	 */
	private String getStateDescription(Activity activity) {
		PageState pageState = (PageState) activity;
		StringBuilder description = new StringBuilder();

		if (getStateUser(activity) != null) {
			description.append(i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.changed-state.assigned",
					new String[]{pageState.getState(), "{0}"}));
		} else {
			description.append(i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.changed-state",
					new String[]{pageState.getState()}));
		}
		if (pageState.getStateChangeReason() != null)
			description.append(" (").append(i18nResolver.getText(Locale.UK, pageState.getStateChangeReason().getI18nName())).append(")");

		return description.toString();
	}

	/**
	 * Reads the assignee of the state's last assignment and resolves it like other assignees;
	 * returns null when there is no assignment or the assignee is empty.
	 */
	private String getStateUser(Activity activity) {
		PageState pageState = (PageState) activity;
		if (pageState.getLastAssignment() != null) {
			String assignee = pageState.getLastAssignment().getAssignee();
			if (assignee != null && !assignee.isEmpty()) {
				ConfluenceUser confluenceUser = userAccessor.getUserByName(assignee);
				if (confluenceUser != null) {
					return confluenceUser.getKey().toString();
				}
				return assignee;
			}
		}
		return null;
	}

	/**
	 * Creation and later modifications get different fixed texts without arguments.
	 */
	private String getModificationDescription(Activity activity) {
		ModificationActivity modification = (ModificationActivity) activity;
		if (modification.isCreation()) {
			return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.created");
		}
		return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.modified");
	}

	/**
	 * Question tasks get a "{0}" placeholder, filled by the entry's activity users from
	 * getTaskUsers; other tasks only name the quoted task.
	 */
	private String getTaskDescription(Activity activity) {
		PageTask pageTask = (PageTask) activity;
		String taskName = "'" + pageTask.getName() + "'";
		if (pageTask.getType().isQuestion()) {
			return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.task.question-asked",
					new String[]{taskName, "{0}"});
		} else {
			return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.task.created",
					new String[]{taskName});
		}
	}

	/**
	 * Returns null for non-question tasks, which getDescriptionUsers treats as no users. For
	 * questions it maps the entry's activity users to keys or names, skipping null or empty ones,
	 * and can return an empty list.
	 */
	private List<String> getTaskUsers(Activity activity, ActivityEntry activityEntry) {
		PageTask pageTask = (PageTask) activity;
		if (pageTask.getType().isQuestion()) {
			List<String> users = activityEntry.getActivityUsers();
			List<String> userKeys = new ArrayList<>();
			if (users != null && !users.isEmpty()) {
				users.forEach(username -> {
					if (username != null && !username.isEmpty()) {
						ConfluenceUser confluenceUser = userAccessor.getUserByName(username);

						if (confluenceUser != null) {
							userKeys.add(confluenceUser.getKey().toString());
						} else {
							userKeys.add(username);
						}
					}
				});
			}
			return userKeys;
		}
		return null;
	}


	/**
	 * Names the quoted page task when the entry has one and otherwise the approval check.
	 */
	private String getDueDateRecordExpiryDescription(ActivityEntry activityEntry) {
		if (activityEntry.getPageTask() != null) {
			String pageTaskName = "'" + activityEntry.getPageTask().getName() + "'";
			return i18nResolver.getText(Locale.UK, "com.brineren.activity.report.dueDateRecord.task.expired",
					new String[]{pageTaskName});
		} else
			return i18nResolver.getText(Locale.UK, "com.brineren.activity.report.dueDateRecord.approval.expired",
					new String[]{activityEntry.getApprovalCheck().getName()});
	}

	/**
	 * Only the entry's page task name is used; the activity contributes nothing to the text.
	 */
	private String getCompletionDescription(Activity activity, ActivityEntry activityEntry) {
		TaskCompletion taskCompletion = (TaskCompletion) activity;
		PageTask pageTask = activityEntry.getPageTask();
		return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.task.completed",
				new String[]{"'" + pageTask.getName() + "'"});
	}

	/**
	 * The comment text itself goes to the Comment column via getComment; the description is a
	 * fixed text.
	 */
	private String getCommentDescription(Activity activity) {
		CommentActivity commentActivity = (CommentActivity) activity;
		return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.task.commented");
	}

	/**
	 * The read acknowledgement text is fixed and takes no arguments.
	 */
	private String getReadAckDescription(Activity activity) {
		return i18nResolver.getText(Locale.UK, "readack.activity.migration.report.confirmed.description");
	}

	/**
	 * Names the entry's page task, quoted like the other task messages.
	 */
	private String getDeletionDescription(Activity activity, ActivityEntry activityEntry) {
		return i18nResolver.getText(Locale.UK, "com.brineren.activity.migration.report.task.deleted",
				new String[]{"'" + activityEntry.getPageTask().getName() + "'"});
	}

	/**
	 * Combines the approver's credential source with the signature type: Confluence and OTP
	 * credentials each map the two listed types to their own texts. A missing approver, any other
	 * credential source or any other type gives an empty string, which then fills the signature
	 * argument of the approval message.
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

	/**
	 * Only PASSWORD and USERID_AND_PASSWORD have texts; every other constant falls through to the
	 * empty default.
	 */
	private String getConfluenceSignatureMode(SignatureType signatureType) {
		switch (signatureType) {
			case PASSWORD:
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.report.approval.esig.password");
			case USERID_AND_PASSWORD:
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.report.approval.esig.user");
			default:
				return "";
		}
	}

	/**
	 * Mirrors the Confluence variant with OTP-specific message keys for the same two signature
	 * types.
	 */
	private String getOTPSignatureMode(SignatureType signatureType) {
		switch (signatureType) {
			case PASSWORD:
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.report.approval.esig.otp.password");
			case USERID_AND_PASSWORD:
				return i18nResolver.getText(Locale.UK, "com.brineren.activity.report.approval.esig.otp.user");
			default:
				return "";
		}
	}


}
