/*
 * One row of a space workflow usage report: a space workflow instance with its workflow page
 * count, space page count, last page update in the space and a flag for oversized cloud JSON.
 * Lombok generates the accessors, builder and constructors. The two hand-written getters turn the
 * instance's labels and workflow type into flat strings, returning an empty string when data is
 * missing.
 */
package com.brineren.confluence.workflow.usage.model;

import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.model.SpaceWorkflowInstance;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static lombok.AccessLevel.PRIVATE;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@FieldDefaults(level = PRIVATE)
public class SpaceWorkflowReportEntry {

    private static final String GLOBAL_SPACE_TYPE = "GLOBAL";

    SpaceWorkflowInstance spaceWorkflowInstance;

    Long workflowPageCount;

    Long spacePageCount;

    Date lastPageUpdateInSpace;

    boolean isCloudJSONOversized;

    /**
     * Joins label names with commas and no spaces, so labels a and b give "a,b". A null instance,
     * a null list or an empty list gives "".
     */
    public String getWorkflowLabels() {
        final List<Label> labels = spaceWorkflowInstance == null ? null : spaceWorkflowInstance.getLabels();
        if (labels == null || labels.isEmpty()) {
            return "";
        } else {
            return labels.stream().map(Label::getName).collect(Collectors.joining(","));
        }
    }

    public String getWorkflowTypeForCsv(){
        if(spaceWorkflowInstance == null || spaceWorkflowInstance.getWorkflowType() == null){
            return "";
        } else {
            // LINKED_SPACE is reported as GLOBAL. Any other type is reported through its toString
            // form.
            return spaceWorkflowInstance.getWorkflowType().equals(Workflow.WorkflowType.LINKED_SPACE) ? GLOBAL_SPACE_TYPE : spaceWorkflowInstance.getWorkflowType().toString();
        }
    }
}
