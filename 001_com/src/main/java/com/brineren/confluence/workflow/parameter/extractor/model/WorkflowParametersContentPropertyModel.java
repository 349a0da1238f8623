/*
 * Holds workflow parameter properties in a hash set, so entries with equal keys collapse into one.
 */
package com.brineren.confluence.workflow.parameter.extractor.model;

import java.util.HashSet;
import java.util.Set;

public class WorkflowParametersContentPropertyModel {
    public Set<WorkflowParameterContentProperty> workflowParameters = new HashSet<>();
}
