package com.brineren.confluence.states.model;

import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.MiscUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * An assignment of a state, task or approval: the performer assigned the (comma-separated) users
 * and groups on a date, optionally with a role and a due date.
 */
public class Assignment extends Activity implements com.brineren.workflow.model.Assignment {
    private String assignee;
    private String rolename;
    private String groups;
    private Date dueDate;

    public Assignment(String user, Date date, String assignee, String rolename, String groups, Date dueDate) {
        super(user, date);
        this.assignee = assignee;
        this.rolename = rolename;
        this.groups = groups;
        this.dueDate = dueDate;
    }

    @Override
    public String getActivityId() {
        return "";
    }

    @Override
    public String getActivityKey() {
        return "assignment";
    }

    /**
     * Only the due date is written as an attribute; users, groups and comment are elements.
     */
    @Override
    public Map<String, String> getAttributes() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("duedate", dueDate != null ? TimerUtils.getFormatter().format(dueDate) : null);
        return attributes;
    }

    @Override
    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * The assigned users as one comma-separated string.
     */
    public String getUsers() {
        return assignee;
    }

    public List<String> getUserNames() {
        return split(assignee);
    }

    public List<String> getGroupNames() {
        return split(groups);
    }

    @Override
    @Deprecated
    public List<String> getAssigneesUserNames() {
        return getUserNames();
    }

    /**
     * The assigned users and groups, comma-separated.
     */
    public String getAssigneeNames() {
        return Arrays.asList(assignee, groups).stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(","));
    }

    /**
     * Adds the user who assigned and the assigned users to the given names.
     */
    public void addInvolvedUsers(java.util.Set<String> userNames) {
        if (StringUtils.isNotBlank(getPerformer())) {
            userNames.add(getPerformer());
        }
        userNames.addAll(getUserNames());
    }

    public boolean hasAssignees() {
        return StringUtils.isNotBlank(assignee) || StringUtils.isNotBlank(groups);
    }

    public boolean isUserAssigned(String userName) {
        return userName != null && getUserNames().contains(userName);
    }

    /**
     * The performer, the assigned users and the assigned groups, comma-separated: those who may act
     * on the assignment.
     */
    public String getAssignerAndAssignees() {
        return Arrays.asList(getPerformer(), assignee, groups).stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(","));
    }

    /**
     * Same users, groups and role, whoever assigned them and when.
     */
    public boolean isSimilar(Assignment other) {
        return other != null && Objects.equals(getUserNames(), other.getUserNames())
                && Objects.equals(getGroupNames(), other.getGroupNames())
                && Objects.equals(rolename, other.rolename);
    }

    /**
     * A due date given as a day only (midnight) takes the time of day of the assignment.
     */
    public void syncDueDateTime() {
        if (dueDate == null || getDate() == null) {
            return;
        }
        Calendar due = Calendar.getInstance();
        due.setTime(dueDate);
        if (due.get(Calendar.HOUR_OF_DAY) == 0 && due.get(Calendar.MINUTE) == 0 && due.get(Calendar.SECOND) == 0) {
            Calendar assigned = Calendar.getInstance();
            assigned.setTime(getDate());
            due.set(Calendar.HOUR_OF_DAY, assigned.get(Calendar.HOUR_OF_DAY));
            due.set(Calendar.MINUTE, assigned.get(Calendar.MINUTE));
            due.set(Calendar.SECOND, assigned.get(Calendar.SECOND));
            dueDate = due.getTime();
        }
    }

    private static List<String> split(String names) {
        return StringUtils.isBlank(names) ? Collections.emptyList() : new ArrayList<>(Arrays.asList(MiscUtils.splitAndTrim(names)));
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        Assignment other = (Assignment) o;
        return Objects.equals(assignee, other.assignee) && Objects.equals(groups, other.groups)
                && Objects.equals(rolename, other.rolename) && Objects.equals(dueDate, other.dueDate);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(assignee, groups, rolename, dueDate);
    }
}
