/*
 * Lists the attributes a page task can show as a column, each with a key, a flag for whether the
 * column is mandatory, and a caption looked up from a message key built from that key.
 */
package com.brineren.confluence.tasks.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public enum TaskAttribute {
    TASK("task", true),
    ASSIGNEE("assignee", false),
    DUEDATE("duedate", false);


    private String key;
    private boolean mandatory;
    
    TaskAttribute(String key, boolean mandatory) {
       this.key = key;
       this.mandatory = mandatory;
    }

    public String getKey() {
        return key;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public String getCaption() {
        // For ASSIGNEE the message key is "brineren.awp.tasks.attribute.assignee".
        return ConfluenceActionSupport.getTextStatic("brineren.awp.tasks.attribute." + key);
    }
}
