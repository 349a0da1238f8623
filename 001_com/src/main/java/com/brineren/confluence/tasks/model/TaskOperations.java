/*
 * Names the task operations by key and groups them into lists by task state; the grouping is
 * filled in the static block.
 */
package com.brineren.confluence.tasks.model;

import java.util.ArrayList;
import java.util.List;

public enum TaskOperations {
    COMPLETE("complete"), ASSIGN("assign"), DELETE("delete"), OPEN("open"), CLOSE("close");

    public static final List<TaskOperations> COMPLETED_TASKS_OPERATIONS = new ArrayList<TaskOperations>();
    public static final List<TaskOperations> OPENED_TASKS_OPERATIONS = new ArrayList<TaskOperations>();
    public static final List<TaskOperations> CLOSED_TASKS_OPERATIONS = new ArrayList<TaskOperations>();
    private String key;
    
    TaskOperations(String key) {
        this.key = key;
    }
    
    public String getKey() {
        return key;
    }
    
    static {
        OPENED_TASKS_OPERATIONS.add(TaskOperations.COMPLETE);
        OPENED_TASKS_OPERATIONS.add(TaskOperations.ASSIGN);
    }

}
