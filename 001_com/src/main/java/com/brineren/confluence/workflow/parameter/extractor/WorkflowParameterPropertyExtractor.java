/*
 * Turns the workflow parameters attached to a page's workflows into JSON for a content property,
 * and reads that JSON back into the model. getJsonOf fetches the page's workflows, collects their
 * parameters through the parameter manager, maps each to a content-property form in a set and
 * serializes the result. One Jackson mapper, set to omit null fields, is shared by serialize and
 * deserialize. Failures are logged and turned into an empty string or null instead of being
 * thrown.
 */
package com.brineren.confluence.workflow.parameter.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.parameter.extractor.model.WorkflowParameterContentProperty;
import com.brineren.confluence.workflow.parameter.extractor.model.WorkflowParameterContentPropertyModelVersion;
import com.brineren.confluence.workflow.parameter.extractor.model.WorkflowParametersContentPropertyModel;
import com.brineren.workflow.model.WorkflowParameter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowParameterPropertyExtractor {
    private static final Logger log = LoggerFactory.getLogger(WorkflowParameterPropertyExtractor.class);
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final WorkflowAccessor workflowAccessor;
    private final ObjectMapper mapper;

    public WorkflowParameterPropertyExtractor(InternalWorkflowParameterManager workflowParameterManager, WorkflowAccessor workflowAccessor) {
        this.workflowParameterManager = workflowParameterManager;
        this.workflowAccessor = workflowAccessor;
        this.mapper = new ObjectMapper();
        // Fields left null in a model are left out of the JSON instead of being written as null.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public String getJsonOf(AbstractPage page) {
        WorkflowParametersContentPropertyModel data = extractFrom(page);
        // When the page has no workflows, extractFrom returns null and Jackson writes the literal
        // "null".
        return serialize(data);
    }

    private WorkflowParametersContentPropertyModel extractFrom(AbstractPage page) {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows == null) {
            return null;
        }

        // Copying into sets collapses parameters, and then converted properties, that are equal
        // under their equals methods.
        Set<WorkflowParameter> workflowParameters = new HashSet<>(workflowParameterManager.getWorkflowParameters(pageWorkflows));
        Set<WorkflowParameterContentProperty> workflowParameterContentProperties = new HashSet<>(extractParameters(workflowParameters));

        WorkflowParametersContentPropertyModel wpModel = new WorkflowParametersContentPropertyModel();
        wpModel.workflowParameters = workflowParameterContentProperties;
        return wpModel;
    }

    public <T> String serialize(T data) {
        try {
            return mapper.writeValueAsString(data);
        } catch (Exception e) {
            // A null argument still gets a log entry, with an empty class name.
            String className = data == null ? "" : data.getClass().getSimpleName();
            log.error(className + " could not be serialized", e);
        }

        // Callers receive an empty string on failure, so they must treat it as "nothing
        // serialized".
        return "";
    }

    public String getCurrentWorkflowParameterModelVersionJson() {
        // Writes the current model version object as JSON with the same mapper and failure
        // handling.
        return serialize(WorkflowParameterContentPropertyModelVersion.getCurrentVersion());
    }

    public WorkflowParametersContentPropertyModel deserialize(String jsonContentProperty) {
        try {
            return mapper.readValue(jsonContentProperty, WorkflowParametersContentPropertyModel.class);
        } catch (IOException | NullPointerException e) {
            log.error("Error deserializing task content property {} "
                    , jsonContentProperty, e);
        }

        // Malformed input yields null, the same value extractFrom gives for a page without
        // workflows.
        return null;
    }

    private Set<WorkflowParameterContentProperty> extractParameters(Set<WorkflowParameter> workflowParameters) {

        // A null set yields an empty set; otherwise each parameter is converted through
        // fromParameter.
        if (workflowParameters != null) {
            return workflowParameters.stream().map(WorkflowParameterContentProperty::fromParameter).collect(Collectors.toSet());
        }

        return Collections.emptySet();
    }
}
