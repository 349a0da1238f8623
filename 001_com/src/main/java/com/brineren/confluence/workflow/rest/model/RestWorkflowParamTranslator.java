/*
 * Static helpers that convert a core workflow parameter to its REST form, and the REST form to the
 * confluence model parameter. The private constructor prevents instantiation.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.workflow.model.WorkflowParameter;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RestWorkflowParamTranslator {

    private RestWorkflowParamTranslator() {
    }

    public static RestWorkflowParam toRest(WorkflowParameter workflowParameter) {
        RestWorkflowParam restWorkflowParam = new RestWorkflowParam();

        restWorkflowParam.setName(workflowParameter.getName());
        restWorkflowParam.setType(workflowParameter.getType());
        restWorkflowParam.setDescription(workflowParameter.getDescription());
        restWorkflowParam.setOptions(workflowParameter.getOptions());
        // The options are also joined into one comma-separated string, so [a, b, c] gives "a,b,c".
        // StringUtils.join returns null for a null list.
        String optionsList = StringUtils.join(workflowParameter.getOptions(), ",");
        restWorkflowParam.setOptionsList(optionsList);
        restWorkflowParam.setValue(workflowParameter.getValue());

        return restWorkflowParam;
    }

    /**
     * Converts each element through the single-item overload, keeping the input order.
     */
    public static List<RestWorkflowParam> toRest(final List<WorkflowParameter> workflowParameterList) {
        return workflowParameterList.stream()
                .map(RestWorkflowParamTranslator::toRest)
                .collect(Collectors.toList());
    }

    /**
     * The model parameter takes the comma-joined optionsList rather than the options list, and
     * gets false as its final flag. The value is passed through unchanged.
     */
    public static com.brineren.confluence.workflow.model.WorkflowParameter toModel(RestWorkflowParam restWorkflowParam) {
        String processedValue = restWorkflowParam.getValue();

        return new com.brineren.confluence.workflow.model.WorkflowParameter(
                restWorkflowParam.getName(),
                restWorkflowParam.getDescription(),
                restWorkflowParam.getType(),
                processedValue,
                restWorkflowParam.getOptionsList(),
                false);
    }
}
