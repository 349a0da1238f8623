/*
 * Describes one task in a document report: identity, text, assigning and assigned users, and three
 * long values. Field visibility is opened for both Jackson 2 and the older Codehaus Jackson, so
 * either mapper reads the private fields.
 */
package com.brineren.confluence.workflow.restv2.model.documentreport;

import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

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
public class TaskReport {
    private long id;
    private String name;
    private String note;
    private UserContentPropertyModel assignedTo;
    private UserContentPropertyModel assignedBy;
    /**
     * These primitive longs read as 0 whenever the builder or the no-argument constructor leaves
     * them unset.
     */
    private long dueDate;
    private long assignmentDate;
    private long timeSpent;
}
