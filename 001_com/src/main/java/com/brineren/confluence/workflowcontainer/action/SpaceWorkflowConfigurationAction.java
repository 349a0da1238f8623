/*
 * Backs a space's workflow-parameter configuration screen. It loads the space's parameters through
 * the injected parameter manager, resets duration values that fail to parse, and serialises the
 * result to JSON for the view. Validation records the names of reset parameters in a per-action
 * error list, so the JSON getter must run before the error getters can report anything. Request
 * values for a single parameter arrive through the setters, and getWorkflowParameter combines them
 * into a model object, building duration values from a count and a period unit.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.util.HtmlUtil;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.JsonSerialiserUtil;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.model.WorkflowParameter;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParam;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParamTranslator;
import com.brineren.confluence.workflow.rest.model.SpaceWorkflowParam;
import com.brineren.workflow.model.WorkflowParameterType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceWorkflowConfigurationAction extends SpaceConfigurationAction
{
    private static final Logger log = LoggerFactory.getLogger(SpaceWorkflowConfigurationAction.class);

    private InternalWorkflowParameterManager workflowParameterManager;
    private String name;
    private String value;
    private String type;
    private String update;
    private int durationCount;
    private String durationPeriod;
    /**
     * Filled only by addParamError, which validateWorkflowParameters calls once for each duration
     * parameter it resets; the list lives as long as this action instance.
     */
    private List<String> paramErrors = new ArrayList<>();
    private String docoConfigurationUrl = "https://apps.appf.re/cdmdc/doc/spaceconfig/zSN1hk";
    private  String docoParameterUrl = "https://apps.appf.re/cdmdc/doc/spaceparameters/jLw5cb";

    @Override
    public String execute() throws Exception
    {
        // The base result is discarded, so this action reports SUCCESS whenever the base class
        // returns without throwing.
        super.execute();   
        return SUCCESS;
    }

    /**
     * Builds a parameter from the bound request fields. For a duration type, a non-null period
     * parsed from durationCount and durationPeriod replaces the bound value with its string form.
     * Any exception thrown while parsing the type or period is logged and becomes a null result.
     */
    private WorkflowParameter getWorkflowParameter()
    {
        try
        {
            WorkflowParameterType workflowParameterType = WorkflowParameterType.parse(type);
            if (workflowParameterType == WorkflowParameterType.DURATION)
            {
                Period period = TimerUtils.parsePeriod(durationCount, durationPeriod);
                if (period != null)
                {
                    // Overwrites the bound field itself, so any later read of value sees the
                    // converted period.
                    value = TimerUtils.periodToString(period);
                }
            }
            return new WorkflowParameter(name, null, workflowParameterType, value, null,false);
        }
        catch (Exception e)
        {
            log.error("", e);
            return null;
        }
    }

    public void setWorkflowParameterManager(InternalWorkflowParameterManager workflowParameterManager)
    {
        this.workflowParameterManager = workflowParameterManager;
    }

    public List<com.brineren.workflow.model.WorkflowParameter> getWorkflowParameters()
    {
        return workflowParameterManager.getSpaceWorkflowsParameters(getSpaceKey());
    }

     /**
     * Serialises the validated space workflow parameters to JSON, giving each one a Base64 id built from its name.
     * @return the parameters as a JSON string
     */
    public String getWorkflowParametersAsJsonHtml()
    {
        List<SpaceWorkflowParam> spaceWorkflowParamList = new ArrayList<>();
        // Validation runs first so that reset durations appear as P0D in the JSON and their names
        // are queued in paramErrors as a side effect.
        List<RestWorkflowParam> restWorkflowParams = RestWorkflowParamTranslator.toRest(validateWorkflowParameters(getWorkflowParameters()));

        for (RestWorkflowParam workflowParam : restWorkflowParams)
        {
            spaceWorkflowParamList.add(mapperSpaceWorkflowParam(workflowParam));
        }

        JsonSerialiserUtil<SpaceWorkflowParam> serializer = new JsonSerialiserUtil<SpaceWorkflowParam>(SpaceWorkflowParam.class);
        return serializer.serialiseList(spaceWorkflowParamList);
    }

/*
* Duration parameters whose value is not a valid period are reset to P0D and their names
* recorded as parameter errors.
*/
    public List<com.brineren.workflow.model.WorkflowParameter> validateWorkflowParameters(  List<com.brineren.workflow.model.WorkflowParameter> workflowParameters)
    {
      // Every input element is kept, in order. Failing duration parameters are changed in place,
      // so the caller's objects also hold P0D afterwards.
      List<com.brineren.workflow.model.WorkflowParameter> validatedParamsList = new ArrayList<com.brineren.workflow.model.WorkflowParameter>();
      for (com.brineren.workflow.model.WorkflowParameter param :workflowParameters){

          if (param.getType() == WorkflowParameterType.DURATION){
              try {
                  // Only a thrown exception marks the value invalid; the returned period is
                  // discarded.
                  TimerUtils.parsePeriod(param.getValue());
                  validatedParamsList.add(param);
              } catch (Exception e) {
                  param.setValue("P0D");
                  validatedParamsList.add(param);
                  addParamError(param.getName());
              }
          } else{
                validatedParamsList.add(param);
            }
      }
      return validatedParamsList;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setUpdate(String update)
    {
        this.update = update;
    }


    public void setDurationCount(int durationCount)
    {
        this.durationCount = durationCount;
    }

    public void setDurationPeriod(String durationPeriod)
    {
        this.durationPeriod = durationPeriod;
    }

    public void addParamError(String error){
        paramErrors.add(error);
    }

    public List<String> getParamErrors(){return paramErrors;}

    public String getParamErrorsAsHtmlString(){
        // Joins the names with commas, then HTML-encodes them: names a<b and c give a&lt;b,c. An
        // empty list gives an empty string.
        return HtmlUtil.htmlEncode(StringUtils.join(paramErrors,","));
    }
    private SpaceWorkflowParam mapperSpaceWorkflowParam(RestWorkflowParam workflowParam)
    {
        SpaceWorkflowParam spaceWorkflowParam = new SpaceWorkflowParam();
        // The id is the Base64 form of the name's bytes in the platform default charset, so Due
        // becomes RHVl; a null name throws here.
        spaceWorkflowParam.setId(Base64.getEncoder().encodeToString(workflowParam.getName().getBytes()));
        spaceWorkflowParam.setName(workflowParam.getName());
        spaceWorkflowParam.setType(workflowParam.getType());
        spaceWorkflowParam.setValue(workflowParam.getValue());
        spaceWorkflowParam.setDescription(workflowParam.getDescription());
        spaceWorkflowParam.setOptions(workflowParam.getOptions());
        spaceWorkflowParam.setOptionsList(workflowParam.getOptionsList());
        spaceWorkflowParam.setLabel(workflowParam.getLabel());

        return spaceWorkflowParam;
    }   

    public String getDocoUrl(String screen)
    {
        // The match ignores case, so Parameter or PARAMETER selects the parameter page and any
        // other screen selects the configuration page; a null screen throws.
        return screen.equalsIgnoreCase("parameter") ? this.docoParameterUrl : this.docoConfigurationUrl;
    }

}
