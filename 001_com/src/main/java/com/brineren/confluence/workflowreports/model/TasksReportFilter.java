/*
 * Lists the task filters a report can apply. Each has a name used for parsing and printing and a
 * separate field name, which differ only for ALL_TASKS ("alltasks" versus "hastasks").
 */
package com.brineren.confluence.workflowreports.model;

import java.util.Arrays;
import java.util.List;

public enum TasksReportFilter {
    ACTIVE_TASKS("activetasks", "activetasks"),
    COMPLETED_TASKS("completedtasks", "completedtasks"),
    ALL_TASKS("alltasks", "hastasks");

    private String name;
    private String fieldName;
    /**
     * Holds all three constants in declaration order.
     */
    public static List<TasksReportFilter> ALL_FILTERS = Arrays.asList(TasksReportFilter.values());

    TasksReportFilter(String name, String fieldName) {
        this.name = name;
        this.fieldName = fieldName;
    }

    public static TasksReportFilter getDefault() {
        return ACTIVE_TASKS;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    /**
     * Compares against the name, not the field name, so "alltasks" gives ALL_TASKS while
     * "hastasks" returns null, as does any unknown or null input. getDefault supplies ACTIVE_TASKS
     * where a fallback is needed.
     */
    public static TasksReportFilter parse(String filter) {
        for (TasksReportFilter tasksReportFilter: values()) {
            if (tasksReportFilter.name.equals(filter)) {
                return tasksReportFilter;
            }
        }
        
        return null;
    }

    public String toString() {
        return this.name;
    }
}
