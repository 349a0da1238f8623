/*
 * Holds the names of value references as public string constants and checks, by reflection over
 * those constants, whether a given string is one of them. Any static String field added to the
 * class is recognized at once, with no other list to update.
 */
package com.brineren.confluence.workflow;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;

public class ValueReference {
    public static final String REF_ADDED_LABEL = "addedlabel";
    public static final String REF_REMOVED_LABEL = "removedlabel";
    public static final String REF_LABEL = "label";
    public static final String REF_APPROVAL = "approval";
    public static final String REF_APPROVAL_NAME = "approvalname";
    public static final String REF_APPROVAL_USER = "approvaluser";
    public static final String REF_APPROVAL_DATE = "approvaldate";
    public static final String REF_APPROVAL_COMMENT = "approvalcomment";
    public static final String REF_APPROVAL_SELECTED_APPROVER = "selectedapprover";
    public static final String REF_APPROVAL_SELECTED_APPROVERS = "selectedapprovers";
    public static final String REF_APPROVAL_ASSIGNEES = "approvalassignees";
    public static final String REF_CREATOR = "creator";
    public static final String REF_AUTHOR = "author";
    public static final String REF_USER = "user";
    public static final String REF_USER_FULL_NAME = "userfullname";
    public static final String REF_PAGE = "page";
    public static final String REF_PAGETITLE = "pagetitle";
    public static final String REF_PAGE_LATEST = "pagelatest";
    public static final String REF_PAGEID = "pageid";
    public static final String REF_PAGEACTIVITY = "pageactivity";
    public static final String REF_ERRORMESSAGE = "errormessage";
    /**
     * The accepted text is "version", not "pageversion", because isValueReference compares values
     * and never constant names.
     */
    public static final String REF_PAGEVERSION = "version";
    public static final String REF_SELECTED = "selected";
    public static final String REF_APPROVER = "approver";
    public static final String REF_REJECTOR = "rejector";
    public static final String REF_PENDING_ASSIGNEES = "pendingusers";
    public static final String REF_APPROVERS = "approvers";
    public static final String REF_REJECTORS = "rejectors";
    public static final String REF_COMMENT = "comment";
    public static final String REF_SIGNATURE = "signature";
    public static final String REF_NAME = "name";
    public static final String REF_FILENAME = "filename";
    public static final String REF_TYPE = "type";
    public static final String REF_SIZE = "size";
    public static final String REF_STATE = "state";
    public static final String REF_ASSIGNEES = "assignees";
    public static final String REF_ASSIGNEE = "assignee";
    public static final String REF_EXPIRYDATE = "expirydate";
    public static final String REF_TASK_NAME = "task";
    /**
     * Both "task" and "taskname" are recognized, each as its own value.
     */
    public static final String REF_TASK_NAME_ALT = "taskname";
    public static final String REF_TASK_ASSIGNEE = "taskassignee";
    public static final String REF_TASK_ASSIGNER = "taskassigner";
    public static final String REF_TASK_COMPLETER = "taskcompleter";
    public static final String REF_TASK_CREATOR = "taskcreator";
    public static final String REF_TASK_COMMENT = "taskcomment";
    public static final String REF_DUEDATE = "duedate";
    public static final String REF_DATE = "date";
    public static final String REF_DATETIME = "datetime";
    public static final String REF_PAGEWORKFLOW_NAME = "pageworkflowname";
    /**
     * Unlike the others, this value has upper-case letters, and the exact comparison keeps them
     * significant.
     */
    public static final String REF_ATTACHMENT_URL = "attachmentURL";

    /**
     * Scans the declared fields on every call, keeps the static ones, maps each to its String
     * value and reports a match using Objects.equals. Matching is exact and case-sensitive, so
     * "pagetitle" matches but "PageTitle" does not.
     */
    public static boolean isValueReference(String anotherValueReference) {
        return Arrays.stream(ValueReference.class.getDeclaredFields())
                .filter(f -> Modifier.isStatic(f.getModifiers()))
                .map(ValueReference::getFieldStringValue)
                .anyMatch(valueReference -> Objects.equals(valueReference, anotherValueReference));
    }

    /**
     * Reads the static value through get(null). Fields of other types, and fields that cannot be
     * read, map to null instead of throwing, so they take part in no match.
     */
    private static String getFieldStringValue(Field field) {
        try {
            if (field.getType() != String.class) return null;
            return (String)field.get(null);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
