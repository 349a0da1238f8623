package com.brineren.confluence.workflow.rest.model;

import com.brineren.workflow.model.WorkflowParameterType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;

/**
 * A space workflow parameter on the wire. Keys other than the known ones are kept in unknownProperties
 * (see RestWorkflowParamAdapter).
 */
@Data
@XmlJavaTypeAdapter(RestWorkflowParamAdapter.class)
public class RestWorkflowParam {

    private String name;
    private String value;
    private WorkflowParameterType type;
    private String description;
    private List<String> options;
    private String label;
    private String optionsList;
    private Map<String, Object> unknownProperties = new HashMap<>();

}
