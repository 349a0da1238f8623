/*
 * Contract for moving workflows into and out of wiki and JSON markup, checking JSON against the
 * default or a named schema, and judging cloud compatibility. The schema check comes in two forms:
 * one throws MarkupValidationException, the other returns the error text as an Optional.
 */
package com.brineren.confluence.workflow.restv2.accessor;

import com.brineren.confluence.translator.domain.CloudTranslation;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;

import java.util.Optional;

public interface WorkflowMarkupManager {

    void validateJsonMarkup(String jsonMarkup) throws MarkupValidationException;
    void validateJsonMarkup(RestWorkflow workflow) throws MarkupValidationException;

    Workflow parseFromWikiMarkup(String wikiMarkup) throws WorkflowException;
    Workflow parseFromJsonMarkup(String jsonMarkup) throws MarkupValidationException;
    String convertToJson(Workflow workflow);

    Optional<String> validateJsonMarkup(String jsonMarkup, String jsonSchema);

    CloudTranslation getCloudTranslation(Workflow workflow);

    Boolean isCloudCompatible(Workflow workflow);

}
