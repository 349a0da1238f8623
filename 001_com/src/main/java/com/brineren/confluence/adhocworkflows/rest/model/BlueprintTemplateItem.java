/*
 * Pairs a blueprint template, identified by template key, blueprint key and name and a label, with
 * the workflows that can be applied to it. The main constructor converts each Workflow into a
 * WorkflowDetails in list order. The workflow specific to the blueprint is attached separately,
 * either through setWorkflowBlueprint from a Workflow or through setBlueprintWorkflow with
 * ready-made details. Fields are serialized directly under the "blueprinttemplate" root.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.confluence.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement(name = "blueprinttemplate")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class BlueprintTemplateItem {

    String templateKey;
    String label;
    String workflowName;
    String blueprintName;
    String blueprintKey;
    /**
     * Null until one of the two blueprint-workflow setters runs.
     */
    WorkflowDetails blueprintWorkflow;
    List<WorkflowDetails> workflows;

    public BlueprintTemplateItem() {

    }

    /**
     * workflows must be non-null because its size is read and it is iterated. An empty list gives
     * an empty details list.
     */
    public BlueprintTemplateItem(String templateKey, String blueprintKey, String blueprintName, String label, String workflowName, List<Workflow> workflows) {
        this.templateKey = templateKey;
        this.label = label;
        this.workflowName = workflowName;

        // Sized to the input list, since each Workflow maps to exactly one WorkflowDetails.
        this.workflows = new ArrayList<WorkflowDetails>(workflows.size());
        for (Workflow workflow : workflows) {
            this.workflows.add(new WorkflowDetails(workflow));
        }

        this.blueprintName = blueprintName;
        this.blueprintKey = blueprintKey;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public String getLabel() {
        return label;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public List<WorkflowDetails> getWorkflows() {
        return workflows;
    }

    public String getBlueprintName() {
        return blueprintName;
    }

    public String getBlueprintKey() {
        return blueprintKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public void setBlueprintName(String blueprintName) {
        this.blueprintName = blueprintName;
    }

    public void setBlueprintKey(String blueprintKey) {
        this.blueprintKey = blueprintKey;
    }

    public WorkflowDetails getBlueprintWorkflow() {
        return blueprintWorkflow;
    }

    public void setBlueprintWorkflow(WorkflowDetails blueprintWorkflow) {
        this.blueprintWorkflow = blueprintWorkflow;
    }

    /**
     * Kept out of JSON binding so only the WorkflowDetails setter serves deserialization. A null
     * argument leaves any earlier value in place instead of clearing it.
     */
    @JsonIgnore
    public void setWorkflowBlueprint(Workflow blueprintWorkflow) {
        if (blueprintWorkflow != null) {
            this.blueprintWorkflow = new WorkflowDetails(blueprintWorkflow);
        }
    }

    public void setWorkflows(List<WorkflowDetails> workflows) {
        this.workflows = workflows;
    }
}
