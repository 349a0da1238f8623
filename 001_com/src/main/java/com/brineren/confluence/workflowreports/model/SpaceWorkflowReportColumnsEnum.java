/*
 * Defines the columns a space workflow report can show, each tied to a string key, and maps a key
 * back to its constant.
 */
package com.brineren.confluence.workflowreports.model;

public enum SpaceWorkflowReportColumnsEnum {
    TITLE("title"),
    UPDATEDBY("updatedBy"),
    UPDATED("updated"),
    STATE("state"),
    CHANGED("changed"),
    CHANGEDBY("changedBy"),
    LASTFINALVERSION("lastFinalVersion"),
    LASTFINALVERSIONDATE("lastFinalVersionDate"),
    LASTFINALVERSIONAPPROVERS("lastFinalVersionApprovers"),
    WORKFLOW("workflow"),
    APPROVALS("approvals"),
    DUEDATE("dueDate"),
    READACKSTATUS("readAckStatus");

    private final String key;

    SpaceWorkflowReportColumnsEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Matches on the key, not the constant name, so "dueDate" finds DUEDATE but "DUEDATE" does
     * not. The match is case-sensitive, and an unknown or null name returns null.
     */
    public static SpaceWorkflowReportColumnsEnum parse(String name) {
        for(SpaceWorkflowReportColumnsEnum col : values()) {
            if(col.key.equals(name)) {
                return col;
            }
        }
        return null;
    }
}
