/*
 * Extends ActionReport with assignedTo and assignedBy strings; the generated equals and hashCode
 * compare only these two fields, because callSuper is false.
 */
package com.brineren.confluence.documentActions.services.model;

import com.brineren.confluence.documentActions.rest.model.ActionReport;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PendingTasks extends ActionReport {

    private String assignedTo;
    private String assignedBy;


}
