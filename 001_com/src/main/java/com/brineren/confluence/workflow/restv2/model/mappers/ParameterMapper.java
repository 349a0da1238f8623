/*
 * Converts workflow parameters to and from their REST form, translating the type enum in both
 * directions and normalising the options and editable flag. The type mapping pairs LIST with
 * OPTIONS, sends an unmatched model type as DEFAULT, and reads an unmatched REST type as STRING.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.brineren.confluence.workflow.restv2.model.RestParameter;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;

import org.apache.commons.lang3.StringUtils;

public class ParameterMapper implements Mapper<WorkflowParameter, RestParameter> {

    @Override
    public RestParameter toRest( WorkflowParameter parameter ) {
        RestParameter.Type type;
        switch ( parameter.getType() ) {
            case STRING:
                type = RestParameter.Type.STRING;
                break;

            case USER:
                type = RestParameter.Type.USER;
                break;

            case GROUP:
                type = RestParameter.Type.GROUP;
                break;

            case USERORGROUP:
                type = RestParameter.Type.USERORGROUP;
                break;

            case DURATION:
                type = RestParameter.Type.DURATION;
                break;

            case LIST:
                type = RestParameter.Type.OPTIONS;
                break;

            // Any model type without a case above is sent as DEFAULT rather than failing.
            default:
                //noinspection ConstantConditions
                type = RestParameter.Type.DEFAULT;
                break;
        }

        // Options are joined with commas, so [a, b] becomes "a,b"; a null or blank result is sent
        // as null rather than as an empty string.
        String options = StringUtils.join( parameter.getOptions(), "," );

        return new RestParameter(parameter.getName(), type
                , parameter.getDescription(), StringUtils.isNotBlank(options) ? options : null
                , parameter.isPageEditable(), parameter.getValue()  );


    }

    @Override
    public WorkflowParameter fromRest( RestParameter parameter ) {
        WorkflowParameterType type;
        // The REST type is rendered to a string and parsed back with fromString before switching,
        // so the switch works on a value produced by that parser.
        switch (RestParameter.Type.fromString(parameter.type.toString())) {
            case STRING:
                type = WorkflowParameterType.STRING;
                break;

            case USER:
                type = WorkflowParameterType.USER;
                break;

            case GROUP:
                type = WorkflowParameterType.GROUP;
                break;

            case USERORGROUP:
                type = WorkflowParameterType.USERORGROUP;
                break;

            case DURATION:
                type = WorkflowParameterType.DURATION;
                break;

            case OPTIONS:
                type = WorkflowParameterType.LIST;
                break;


            default:
                //noinspection ConstantConditions
                type = WorkflowParameterType.STRING;
                break;
        }

        // Missing options become an empty string and a missing editable flag becomes false, so the
        // model never receives null for either.
        return new com.brineren.confluence.workflow.model.WorkflowParameter(parameter.name, parameter.description
                ,type, parameter.value
                ,  parameter.options != null ? parameter.options : "",  parameter.editable != null? parameter.editable
        		: false ) ;

    }
}
