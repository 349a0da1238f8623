/*
 * A flat REST view of a page workflow parameter, with public fields that are serialized directly
 * because the access type is FIELD. The static factory of fills every field from the domain
 * parameter and derives isFilled from the value and the default flag.
 */
package com.brineren.confluence.workflow.rest.model;

import com.brineren.workflow.model.PageWorkflowParameter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.StringUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel
public class Parameter {

    @ApiModelProperty(dataType = "string") public String id;
    @ApiModelProperty(dataType = "string") public String name;
    @ApiModelProperty(dataType = "string") public String description;
    @ApiModelProperty(dataType = "string") public String type;
    @ApiModelProperty(dataType = "string") public String value;
    @ApiModelProperty(dataType = "boolean") public Boolean isDefault;
    @ApiModelProperty(dataType = "boolean") public Boolean isFilled;
    @ApiModelProperty public List<String> options;

    /**
     * Returns null for a null input rather than an empty object. When StateTransition maps a
     * parameter list through this method, a null element therefore becomes a null entry.
     */
    public static Parameter of(PageWorkflowParameter workflowParameter) {
        if (workflowParameter != null) {
            Parameter parameter = new Parameter();
            parameter.id = workflowParameter.getId();
            parameter.name = workflowParameter.getName();
            parameter.description = workflowParameter.getDescription();
            // The type is exposed as its name string, not as the type object.
            parameter.type = workflowParameter.getType().getName();
            parameter.value = workflowParameter.getValue();
            parameter.options = workflowParameter.getOptions();
            parameter.isDefault = workflowParameter.isDefault();
            // True only for a non-empty value that is not a default. For example, value "x" with
            // isDefault false gives true. Value "x" with isDefault true gives false, and so does
            // an empty or null value.
            parameter.isFilled = StringUtils.isNotEmpty(parameter.value) && !parameter.isDefault;
            return parameter;
        }
        return null;
    }
}
