/*
 * Turns one activity record into one CSV row appended to a builder that the caller supplies and
 * owns. processEntry writes the shared cells: time, first user, all users, then a kind and a
 * description, version label, stored version id and comments. It picks one add*FileContent helper
 * by action type to fill the kind and description cells. User names and descriptions go through
 * cleanCSVValue, which strips a leading formula run and then CSV-escapes. The instance holds only
 * the page manager and the date formatter, so separate calls share no row state.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

public class PageActivityCsvEntryProcessorAO {

    /**
     * Taken from the platform property, so each row ends with that system's line ending (for
     * example "\r\n" on Windows).
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Used only to load the stored page for the version number the activity targets.
     */
    private final PageManager pageManager;
    /**
     * Supplies three formats: precise server time for the first cell, server time inside
     * descriptions, and the expiry format for due dates.
     */
    private final ReportDateFormatter dateFormatter;

    public PageActivityCsvEntryProcessorAO(
            PageManager pageManager,
            ReportDateFormatter dateFormatter
    ) {
        this.pageManager = pageManager;
        this.dateFormatter = dateFormatter;
    }

    /**
     * Delegates with skipOtherVersion false, so this form does the version lookup.
     */
    public <E> void processEntry(StringBuilder builder, AbstractPage page, E entry) {
        processEntry(builder, page, entry, false);
    }

    /**
     * With skipOtherVersion the id of the page version is left empty, as in the legacy rows with that setting.
     */
    public <E> void processEntry(StringBuilder builder, AbstractPage page, E entry, boolean skipOtherVersion) {
        // The generic entry must really be an Activity; any other object fails here with a
        // ClassCastException before anything is appended.
        Activity activity = (Activity) entry;
        String formattedDate = cleanCSVValue(dateFormatter.formatServerDateTimePrecise(new Date(activity.getMoment())));
        List<Actor> actors = activity.getAction().getActors();
        // If any actor is the anonymous marker, the whole list collapses to one localized label,
        // so both user cells show only that label. For example, actors [userA, anonymous] give
        // [label]; otherwise names keep the actor order.
        List<String> usernames = actors.stream().anyMatch(actor -> "com.brineren.anonymous".equals(actor.getName())) ? Collections.singletonList(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.anonymous")) : actors.stream().map(Actor::getName).collect(Collectors.toList());

        // Reads the first entry, so an empty actor list throws here after the date has already
        // been appended.
        builder.append(formattedDate).append(",")
                .append(cleanCSVValue(usernames.get(0))).append(",");

        // Only PAGE activities fill the all-users cell. The names are joined with commas, so
        // escapeCsv quotes the result: [u1, u2] becomes "u1,u2" inside quotes, which is one cell.
        if (ActionType.Type.PAGE.equals(activity.getAction().getActionType().getType())) {
            builder.append(cleanCSVValue(String.join(",", usernames)));
        }

        // Written on every path, so non-page rows keep the same column count with an empty users
        // cell.
        builder.append(",");

        // Each branch writes two cells, a kind and a description, each ending in a comma. COMMENT
        // shares the page helper, which checks the type again.
        switch (activity.getAction().getActionType().getType()) {
            case PAGE:
            case COMMENT:
                addPageFileContent(builder, activity);
                break;
            case APPROVAL:
                addApprovalFileContent(builder, activity);
                break;
            case STATE:
                addStateFileContent(builder, activity);
                break;
            case TASK:
                addTaskFileContent(builder, activity);
                break;
            case READ_CONFIRMATION:
                addReadackFileContent(builder, activity);
                break;
        }

        // -1 means the activity names no version. In both branches the version-label and
        // version-id cells are both closed by the comma appended after this block.
        long version = activity.getTarget().getTargetVersion();
        if (version != -1) {
            // For version 3 this writes "v3," and the id cell follows it.
            builder.append("v");
            builder.append(version);
            builder.append(",");

            // Narrows the long to int for the lookup. With skipOtherVersion no lookup is made, and
            // a null result also leaves the id cell empty.
            ContentEntityObject oldPage = skipOtherVersion ? null : pageManager.getOtherVersion(page, (int)version);

            if (oldPage != null) {
                builder.append(oldPage.getId());
            }

        } else {
            // One comma gives an empty version cell; the next comma closes an empty id cell. This
            // matches the two cells of the other branch.
            builder.append(",");
        }

        //Add the Comments value from ActionDetails to CSV File
        builder.append(",");
        // Guards actions that have no details. The row still gets its final comma, so the comments
        // cell is present but empty.
        if (activity.getAction() != null && activity.getAction().getActionDetails() != null) {
            ActionDetails actionDetails = activity.getAction().getActionDetails();

            // All comment-like details go into the last cell in iteration order. They are
            // joined with a space and escaped together as one value.
            List<String> comments = new ArrayList<>();
            for (ActionDetail actionDetail : actionDetails) {
                switch (actionDetail.getType()) {
                    case STATE_COMMENT:
                    case APPROVAL_COMMENT:
                    case TASK_COMMENT:
                    case TASK_DESCRIPTION:
                    case PAGE_COMMENT:
                    case PAGE_VERSION_COMMENT:
                        comments.add(actionDetail.getValue());
                        break;
                }
            }
            // With no matching details the join is "", which cleanCSVValue returns unchanged as an
            // empty cell.
            builder.append(cleanCSVValue(String.join(" ", comments)));
        }

        builder.append(LINE_SEPARATOR);
    }

    private void addPageFileContent(StringBuilder builder, Activity activity) {
        // Comment activities are routed here too and always write the "comment" kind. For other
        // page activities, only the created and updated subtypes fill the two cells; any other
        // subtype leaves them empty.
        if (activity.getAction().getActionType().getType() == ActionType.Type.COMMENT) {

            builder.append("comment")
                    .append(",");

            // Each description is a localized message filled with the server time. removeHtmlTags
            // strips its markup before escaping, so the cell holds plain text.
            builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.task.commented", new String[]{getFormattedDate(activity)}))))
                    .append(",");

        } else {

            switch (activity.getAction().getActionType().getSubtype()) {
                case PAGE_CREATED:
                    builder.append("modification")
                            .append(",");

                    builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.created", new String[]{getFormattedDate(activity)}))))
                            .append(",");
                    break;
                case PAGE_UPDATED:
                    builder.append("modification")
                            .append(",");

                    builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.modified", new String[]{getFormattedDate(activity)}))))
                            .append(",");
                    break;
                default:
                    builder.append(",")
                            .append(",");
                    break;
            }
        }
    }

    private void addApprovalFileContent(StringBuilder builder, Activity activity) {
        ActionDetails details = activity.getAction().getActionDetails();

        // The role is read once for all subtypes. A null value selects the message keys that have
        // no role placeholder.
        String role = details.getDetail(ActionDetailType.APPROVAL_ROLE).getValue();

        switch (activity.getAction().getActionType().getSubtype()) {
            case APPROVAL_APPROVED:
                builder.append("approval")
                        .append(",");

                if (role != null) {
                    // The arguments fill the approved-with-role message in this order: approval
                    // name, time, signature mode text, role. The mode text may be "" when no known
                    // mode applies.
                    builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.approved.role", new String[]{details.getDetailValue(ActionDetailType.APPROVAL_NAME), getFormattedDate(activity), getSignatureMode(details), role}))))
                            .append(",");
                } else {
                    builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.approved", new String[]{details.getDetailValue(ActionDetailType.APPROVAL_NAME), getFormattedDate(activity), getSignatureMode(details)}))))
                            .append(",");
                }
                break;
            case APPROVAL_REJECTED:
                builder.append("approval")
                        .append(",");

                if (role != null) {
                    builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.rejected.role", new String[]{details.getDetailValue(ActionDetailType.APPROVAL_NAME), getFormattedDate(activity), getSignatureMode(details), role}))))
                            .append(",");
                } else {
                    builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.rejected", new String[]{details.getDetailValue(ActionDetailType.APPROVAL_NAME), getFormattedDate(activity), getSignatureMode(details)}))))
                            .append(",");
                }
                break;
            case APPROVAL_ASSIGNED:
                List<Actor> assignees = details.getDetailParticipants(ActionDetailType.APPROVAL_USER_ASSIGNED);
                // Assignee names are joined with commas into one message argument. The comma is
                // escaped later, when the whole description is quoted as a cell.
                String assigneesNames = assignees.stream().map(Actor::getName).collect(Collectors.joining(","));

                // Plain text substitution on the joined string. For example
                // "u1,com.brineren.anonymous" becomes "u1," followed by the localized anonymous
                // label.
                if (assigneesNames != null && assigneesNames.contains("com.brineren.anonymous")) {
                    assigneesNames = assigneesNames.replace("com.brineren.anonymous", ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.anonymous"));
                }

                // Assignment uses its own kind label, different from approve and reject, which
                // share "approval".
                builder.append("approval-assignment")
                        .append(",");

                // Same role choice as the approve and reject cases, with the assignee names placed
                // between the approval name and the time.
                if (role != null) {
                    builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.assigned.role", new String[]{details.getDetailValue(ActionDetailType.APPROVAL_NAME), assigneesNames, getFormattedDate(activity), role}))))
                            .append(",");
                } else {
                    builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.assigned", new String[]{details.getDetailValue(ActionDetailType.APPROVAL_NAME), assigneesNames, getFormattedDate(activity)}))))
                            .append(",");
                }
                break;
            case APPROVAL_UNASSIGNED:
                // Mirrors the assignment case, but reads the unassigned participants.
                List<Actor> unassignees = details.getDetailParticipants(ActionDetailType.APPROVAL_USER_UNASSIGNED);
                String unassigneesNames = unassignees.stream().map(Actor::getName).collect(Collectors.joining(","));

                if (unassigneesNames != null && unassigneesNames.contains("com.brineren.anonymous")) {
                    unassigneesNames = unassigneesNames.replace("com.brineren.anonymous", ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.anonymous"));
                }

                builder.append("approval-unassignment")
                        .append(",");

                // Unassignment has only one message form; the role is never used here.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.unassigned", new String[]{details.getDetailValue(ActionDetailType.APPROVAL_NAME), unassigneesNames, getFormattedDate(activity)}))))
                        .append(",");
                break;
            default:
                // Any other approval subtype writes two empty cells, so the columns stay aligned.
                builder.append(",")
                        .append(",");
                break;
        }

    }

    private void addStateFileContent(StringBuilder builder, Activity activity) {
        ActionDetails details = activity.getAction().getActionDetails();

        // Transition, override and init all use the changed-state message. Expiry events use the
        // due-date kinds instead.
        switch (activity.getAction().getActionType().getSubtype()) {
            case STATE_TRANSITION:
                builder.append("state")
                        .append(",");

                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.changed-state", new String[]{details.getDetailValue(ActionDetailType.STATE_NAME), getFormattedDate(activity)}))))
                        .append(",");
                break;
            case STATE_OVERRIDE:
                builder.append("state")
                        .append(",");

                // The reason suffix is added after tag stripping, so only the message is stripped.
                // The result reads like "<message> (<override reason label>)".
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.changed-state", new String[]{details.getDetailValue(ActionDetailType.STATE_NAME), getFormattedDate(activity)}))
                        + " (" + ConfluenceActionSupport.getTextStatic(StateChangeReason.ADMIN_OVERRIDE.getI18nName()) + ")"))
                        .append(",");
                break;
            case STATE_INIT:
                builder.append("state")
                        .append(",");

                // Same as override, with the space-initialise reason as the suffix.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.changed-state", new String[]{details.getDetailValue(ActionDetailType.STATE_NAME), getFormattedDate(activity)}))
                        + " (" + ConfluenceActionSupport.getTextStatic(StateChangeReason.SPACE_INITIALISE.getI18nName()) + ")"))
                        .append(",");
                break;
            case STATE_EXPIRED:
                builder.append("duedaterecordexpiry")
                        .append(",");

                // Uses the expiry kind label and carries only the state name and time.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.state-expired", new String[]{details.getDetailValue(ActionDetailType.STATE_NAME), getFormattedDate(activity)}))))
                        .append(",");
                break;
            case STATE_EXPIRY_UPDATE:
                builder.append("duedaterecord")
                        .append(",");

                // NEW_EXPIRY_DATE holds epoch milliseconds as a decimal string. A null or
                // non-numeric value throws NumberFormatException, and the cells already written
                // stay in the builder.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.dueDateRecord.state",
                        new String[]{details.getDetailValue(ActionDetailType.STATE_NAME),
                                getFormattedDueDate(new Date(Long.parseLong(details.getDetailValue(ActionDetailType.NEW_EXPIRY_DATE)))),
                                getFormattedDate(activity)}))))
                        .append(",");
                break;
            case STATE_EXPIRY_REMOVED:
                builder.append("duedaterecord")
                        .append(",");

                // Removal reports only the state name and time; no date is parsed.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.dueDateRecord.state.remove",
                        new String[]{details.getDetailValue(ActionDetailType.STATE_NAME),
                                getFormattedDate(activity)})))).append(",");
                break;
            default:
                // Unknown state subtypes write two empty cells.
                builder.append(",")
                        .append(",");
                break;
        }
    }

    private void addTaskFileContent(StringBuilder builder, Activity activity) {
        ActionDetails details = activity.getAction().getActionDetails();
        // The task name is quoted before formatting, so "Review" appears as 'Review' in every task
        // message.
        String taskName = "'" + details.getDetailValue(ActionDetailType.TASK_NAME) + "'";

        switch (activity.getAction().getActionType().getSubtype()) {
            case TASK_ASSIGNMENT:
                List<Actor> assignees = details.getDetailParticipants(ActionDetailType.TASK_USER_ASSIGNED);
                // Names are joined with commas as stored; unlike the approval cases, no anonymous
                // substitution is done here.
                String assigneesNames = assignees.stream().map(Actor::getName).collect(Collectors.joining(","));

                builder.append("assignment")
                        .append(",");

                // Arguments are task name, joined assignees, then time.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.task.assigned", new String[]{taskName, assigneesNames, getFormattedDate(activity)}))))
                        .append(",");
                break;
            case TASK_UNASSIGNMENT:
                builder.append("assignment")
                        .append(",");

                // Unassignment shares the "assignment" kind and drops the names.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.task.unassigned", new String[]{taskName, getFormattedDate(activity)}))))
                        .append(",");
                break;
            case TASK_COMPLETION:
                builder.append("completion")
                        .append(",");

                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.task.completed", new String[]{taskName, getFormattedDate(activity)}))))
                        .append(",");
                break;
            case TASK_CREATION:
                builder.append("task")
                        .append(",");

                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.task.created", new String[]{taskName, getFormattedDate(activity)}))))
                        .append(",");
                break;
            case TASK_UPDATE:
                builder.append("taskupdate")
                        .append(",");

                // Updates have their own kind label, separate from creation.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.task.updated", new String[]{taskName, getFormattedDate(activity)}))))
                        .append(",");
                break;
            case TASK_DELETION:
                builder.append("deletion")
                        .append(",");

                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.task.deleted", new String[]{taskName, getFormattedDate(activity)}))))
                        .append(",");
                break;
            case TASK_DUE_DATE:
                builder.append("duedaterecord")
                        .append(",");

                // Same epoch-millisecond parsing as the state expiry update, this time from the
                // TASK_DUE_DATE detail.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.dueDateRecord.task",
                        new String[]{taskName, getFormattedDueDate(new Date(Long.parseLong(details.getDetailValue(ActionDetailType.TASK_DUE_DATE)))),
                                getFormattedDate(activity)}))))
                        .append(",");
                break;
            case TASK_DUE_DATE_DELETED:
                builder.append("duedaterecord")
                        .append(",");

                // Removal reports only the task name and time.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.dueDateRecord.task.remove",
                        new String[]{taskName, getFormattedDate(activity)})))).append(",");
                break;
            case TASK_DUE_DATE_EXPIRED:
                builder.append("duedaterecordexpiry")
                        .append(",");

                // The expired message takes only the task name; no time is passed.
                builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.dueDateRecord.task.expired", new String[]{taskName})))).append(",");
                break;
        }
    }

    private void addReadackFileContent(StringBuilder builder, Activity activity) {
        // Only completed confirmations fill the two cells; any other leaves them empty.
        if (activity.getAction().getActionType().getSubtype() == ActionType.Subtype.READACK_COMPLETED) {
            builder.append("read-ack")
                    .append(",");

            // This message key has no plugin prefix, unlike the other report keys.
            builder.append(cleanCSVValue(PageActivityEntryProcessor.removeHtmlTags(ConfluenceActionSupport.getTextStatic("readack.activity.report.confirmed.description", new String[]{getFormattedDate(activity)}))))
                    .append(",");
        } else {
            builder.append(",")
                    .append(",");
        }
    }

    private String getFormattedDate(Activity activity) {
        // Used inside descriptions; the first cell uses the precise formatter instead.
        return dateFormatter.formatServerTime(new Date(activity.getMoment()));
    }

    private String getFormattedDueDate(Date duedate) {
        // Due dates come from parsed detail values, not from the activity moment.
        return dateFormatter.formatExpiryDateTime(duedate);
    }

    private String getSignatureMode(ActionDetails details) {
        // Stays NONE when the stored type is blank or not a constant name, because valueOf throws
        // and the catch keeps the default.
        SignatureType signatureType = SignatureType.NONE;
        String signatureTypeStr = details.getDetailValue(ActionDetailType.APPROVAL_SIGNATURE_TYPE);
        if (signatureTypeStr != null && !signatureTypeStr.isEmpty()) {
            try {
                signatureType = SignatureType.valueOf(signatureTypeStr);
            } catch (Exception e) {
                // invalid type
            }
        }
        // Only CONFLUENCE and OTP credentials produce text. Any other result returns "", which
        // still fills the message placeholder.
        ESignatureCredentials.Credentials signatureMode = ESignatureCredentials.Credentials.fromString(details.getDetailValue(ActionDetailType.APPROVAL_SIGNATURE_MODE));
        if (signatureMode == ESignatureCredentials.Credentials.CONFLUENCE) {
            // For example, CONFLUENCE with PASSWORD gives the esig.password label, and CONFLUENCE
            // with NONE gives "".
            return getConfluenceSignatureMode(signatureType);
        } else if (signatureMode == ESignatureCredentials.Credentials.OTP) {
            return getOTPSignatureMode(signatureType);
        }
        return "";
    }

    /**
     * Maps the signature type to a Confluence-credential label. Types other than the two listed
     * give "".
     */
    private String getConfluenceSignatureMode(SignatureType signatureType) {
        switch (signatureType) {
            case PASSWORD:
                return ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.esig.password");
            case USERID_AND_PASSWORD:
                return ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.esig.user");
            default:
                return "";
        }
    }

    /**
     * Same mapping as the Confluence variant, but uses the OTP message keys.
     */
    private String getOTPSignatureMode(SignatureType signatureType) {
        switch (signatureType) {
            case PASSWORD:
                return ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.esig.otp.password");
            case USERID_AND_PASSWORD:
                return ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.approval.esig.otp.user");
            default:
                return "";
        }
    }


    /**
     * Remove characters in file content which can cause a CSV Injection
     */
    private String removeCSVInjectionCharacters(String content) {
        // The regex is anchored and removes one leading run of + - @ = characters: "=-SUM(A1)"
        // becomes "SUM(A1)", while "a=b" and " =x" stay unchanged.
        if (content != null) {
            content = content.replaceFirst("^[\\+\\-\\@\\=]+", "");
        }
        return content;
    }

    private String cleanCSVValue(String value) {
        // Null passes straight through without escaping.
        if (value == null) {
            return null;
        }
        // Whitespace-only values become an empty cell. Other values keep their surrounding spaces,
        // because trim is only used for this test.
        if (value.trim().length() == 0) {
            return "";
        }
        // Strips first, then escapes, so the quotes escapeCsv adds are never touched by the strip.
        // "-5" becomes 5, and "a,b" becomes a quoted cell.
        return StringEscapeUtils.escapeCsv(removeCSVInjectionCharacters(value));
    }

}
