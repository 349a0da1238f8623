/*
 * Flat, public-field copy of a workflow parameter, built from its name, value, type text and
 * editability. Instances are equal when their keys are equal, whatever their other fields hold, so
 * a hash set of them keeps one entry per parameter name.
 */
package com.brineren.confluence.workflow.parameter.extractor.model;

import com.brineren.workflow.model.WorkflowParameter;

import java.util.Objects;

public class WorkflowParameterContentProperty {
    public String key;
    public String value;
    public String type;
    public String scope;

    public static WorkflowParameterContentProperty fromParameter(WorkflowParameter workflowParameter) {
        WorkflowParameterContentProperty wParameter = new WorkflowParameterContentProperty();
        wParameter.key = workflowParameter.getName();
        wParameter.value = workflowParameter.getValue();
        wParameter.type = workflowParameter.getType().toString();
        // Page-editable parameters get the scope "page" and all others get "space".
        wParameter.scope = workflowParameter.isPageEditable() ? "page" : "space";
        return wParameter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkflowParameterContentProperty that = (WorkflowParameterContentProperty) o;
        return Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
