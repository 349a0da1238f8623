/*
 * Holds a workflow parameter's value for one page, together with an optional rendered form and
 * whether the value is the default. Name, description, type and options are copied from the
 * workflow-level definition. getId derives a stable key from the name, which
 * PageWorkflowParameters.get uses for lookup.
 */
package com.brineren.confluence.workflow.model;

public class PageWorkflowParameter extends WorkflowParameter implements com.brineren.workflow.model.PageWorkflowParameter {

    private String renderedValue;
    private boolean isDefault;

    public PageWorkflowParameter(com.brineren.workflow.model.WorkflowParameter workflowParameter, String value, boolean isDefault) {
        super(workflowParameter.getName(), workflowParameter.getDescription(), workflowParameter.getType(), value, null, true);
        // Options come from the definition here; the four-argument constructor then replaces them
        // through setOptions.
        this.options =  workflowParameter.getOptions();
        this.isDefault = isDefault;
    }

    public PageWorkflowParameter(com.brineren.workflow.model.WorkflowParameter workflowParameter, String value, String options, boolean isDefault) {
        this (workflowParameter, value, isDefault);
        setOptions (options);
    }

    public String getId() {
        return makeKey(name);
    }

    public static String makeKey(String name) {
        // Example: the key is "param" followed by the absolute hash of the name, so equal names
        // always give equal keys.
        return "param" + Math.abs(name.hashCode());
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRenderedValue() {
        return renderedValue;
    }

    public void setRenderedValue(String renderedValue) {
        this.renderedValue = renderedValue;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }
}
