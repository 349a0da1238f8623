/*
 * Holds one page's workflow summary for reporting: workflow name, current state, last final
 * version number and date, and due date. There are only getters, so JSON is mapped straight onto
 * the private fields through the field-visibility settings.
 */
package com.brineren.confluence.workflowreports.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Both the Codehaus and the FasterXML Jackson annotation sets are applied, so field access works
 * with either Jackson library.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StateReportData {
    private String workflowName;
    private String currentState;
    private String lastFinalVersionNumber;
    private Date lastFinalVersionDate;
    private Date dueDate;

    public String getWorkflowName() {
        return workflowName;
    }

    public String getCurrentState() {
        return currentState;
    }

    public String getLastFinalVersionNumber() {
        return lastFinalVersionNumber;
    }

    public Date getLastFinalVersionDate() {
        return lastFinalVersionDate;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
