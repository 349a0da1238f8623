/*
 * Plain data holder for one workflow as applied to a space. Lombok generates getters, setters,
 * equals, hashCode and toString, a no-argument constructor, an all-argument constructor and a
 * builder.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.workflow.Workflow;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SpaceWorkflowInstance {
    private String spaceName;
    private String spaceKey;
    private String workflowName;
    private String markup;
    private Workflow.WorkflowType workflowType;
    private boolean isActive;
    private List<Label> labels;
    private boolean isInvertLabels;
}
