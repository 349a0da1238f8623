/*
 * Value holder built by Lombok, which generates the accessors, the builder and both constructors.
 * The two JsonAutoDetect annotations let both the newer and the older Jackson bind the private
 * fields directly.
 */
package com.brineren.confluence.workflow.restv2.model.documentreport;

import com.brineren.confluence.documentActions.rest.model.ActionReport;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One pending action (approval or task) of a content in the document report.
 */
@Data
@Builder
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@AllArgsConstructor
@NoArgsConstructor
public class ActionsReportDetail {
    private String id;
    private ActionTypes type;
    private String name;
    private String details;
    /**
     * dueDate and assignmentDate are epoch milliseconds. The actions export treats null or 0 as no
     * date.
     */
    private Long dueDate;
    private Long assignmentDate;
    private ActionReport.AssignerDetails assignerDetails;
    private boolean hasCondition;
}
