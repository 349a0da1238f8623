/*
 * Task kinds with lowercase names. toString and parse use the same name, so a type written into a
 * macro parses back to the same constant.
 */
package com.brineren.confluence.tasks.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public enum TaskType {
    DEFAULT("default"), QUESTION("question"), ACKNOWLEDGE("acknowledge");
    
    private String name;
    
    TaskType(String name) {
       this.name = name;
    }
    
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
       return name;
    }
    
    public String getCaption() {
        return ConfluenceActionSupport.getTextStatic("brineren.awp.tasks.type." + name);
    }
    
    /**
     * Every type except QUESTION can take part in a workflow.
     */
    public boolean isWorkflowable() {
        return this != QUESTION;
    }
    
    public boolean isQuestion() {
        return this == QUESTION;
    }
    
    /**
     * Matches the lowercase name exactly; an unknown name or null gives null.
     */
    public static TaskType parse(String type) {
        for(TaskType taskType : values()) {
            if (taskType.name.equals(type)) {
                return taskType;
            }
        }
        return null;
    }
}
