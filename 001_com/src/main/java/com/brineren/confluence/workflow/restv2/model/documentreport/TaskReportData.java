/*
 * Splits task reports into pending and completed lists, with field access opened for both Jackson
 * versions.
 */
package com.brineren.confluence.workflow.restv2.model.documentreport;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@AllArgsConstructor
@NoArgsConstructor
public class TaskReportData {
    /**
     * Neither list is initialised, so each stays null until set through the builder, a constructor
     * or a setter.
     */
    private List<TaskReport> pendingTasks;
    private List<TaskReport> completedTasks;
}
