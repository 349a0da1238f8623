/*
 * Reads a list of report macro parameters into typed options. The constructor first indexes every
 * parameter value by key in paramValues. It then pulls each known key out with getStringValueFrom
 * or getListValueFrom, which give null or an empty list when a key is missing or holds another
 * kind of value. The CQL filter goes into either cqlFilters or cql, depending on the value's
 * class. Labels lose a leading "&", and any such label marks all labels as mandatory.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.FieldListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.ReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonWorkflowReportOptions {
  
  private final List<String> spaceKeys;
  private final String parentPageId;
  private final String ancestorPageId;
  private final String numberOfItemsPerPage;
  /** Labels with any leading "&" removed. */
  private final List<String> labels;
  private final List<String> states;
  private final List<String> workflows;
  /**
   * Both stay null unless a CQL_FILTER parameter is present, and at most one of them is set.
   */
  private List<Field> cqlFilters =  null;
  private String cql = null;
  
  /**
   * Filled by key in the constructor, so a later parameter with the same key overwrites an earlier
   * one.
   */
  protected Map<String,ReportParameterValue> paramValues =  new HashMap<>(); 
  
  private final boolean allLabelsMandatory;

  public CommonWorkflowReportOptions(List<ReportParameter> parameters) {
    for (ReportParameter p: parameters) {
      paramValues.put(p.getKey(),p.getValue());
    }

    numberOfItemsPerPage = getStringValueFrom(paramValues.get(StateReportParameters.MAX_ITEMS_PER_PAGE.getKey()));
    parentPageId = getStringValueFrom(paramValues.get(StateReportParameters.PARENT_PAGE.getKey()));
    ancestorPageId = getStringValueFrom(paramValues.get(StateReportParameters.ANCESTOR_PAGE.getKey()));
    states = getListValueFrom(paramValues.get(StateReportParameters.STATE.getKey()));
    workflows = getListValueFrom(paramValues.get(StateReportParameters.WORKFLOW.getKey()));
    ReportParameterValue cqlFilterReportParamValue = paramValues.get(StateReportParameters.CQL_FILTER.getKey());
    if( cqlFilterReportParamValue!= null) {
      // a field list value gives structured filters, any other value is read as a CQL string
      if (cqlFilterReportParamValue.getClass().equals(FieldListReportParameterValue.class)) {
        cqlFilters = getListValueFrom(cqlFilterReportParamValue);
      }else {
        cql = getStringValueFrom(cqlFilterReportParamValue);
      }
    }
    
    // A missing SPACE parameter gives an empty list, not null.
    spaceKeys = getListValueFrom(paramValues.get(StateReportParameters.SPACE.getKey()));
    boolean mandatoryLabels = false;
    labels = new ArrayList<>();
    // Example: labels "&draft" and "review" become [draft, review] with allLabelsMandatory true.
    // Without any "&" the flag stays false.
    for (String label: (List<String>)getListValueFrom(paramValues.get(StateReportParameters.LABEL.getKey()))) {
      if (label.startsWith("&")) {
        mandatoryLabels = true;
      }
      labels.add(StringUtils.removeStart(label, "&"));
    }
    allLabelsMandatory = mandatoryLabels;
  }

  /**
   * Returns the value of a string report parameter, or null for any other kind.
   */
  protected String getStringValueFrom(ReportParameterValue value) {
    // instanceof is false for null, so a missing key yields null.
    if (value instanceof StringReportParameterValue) {
      return ((StringReportParameterValue) value).getValue();
    }
    return null;
  }
  
  /**
   * Get the value of a string list or field list report parameter;
   * any other kind gives an empty list.
   * @return {@link List}
   */
  protected List getListValueFrom(ReportParameterValue value) {
    if (value instanceof StringListReportParameterValue) {
      return ((StringListReportParameterValue) value).getValue();
    } else if (value instanceof FieldListReportParameterValue) {
      return ((FieldListReportParameterValue) value).getValue();
    }
    return Collections.emptyList();
  }

  /**
   * Returns null for an empty or null list instead of throwing on get(0).
   */
  public String getFirstSpaceKey() {
    return CollectionUtils.isEmpty(spaceKeys) ? null : spaceKeys.get(0);
  }

  public boolean isSingleSpace() {
    // True only when there is exactly one key and it is not blank; a single "" gives false.
    return spaceKeys.size() == 1 && StringUtils.isNotBlank(spaceKeys.get(0));
  }

  public List<String> getSpaceKeys() {
    return spaceKeys;
  }

  public String getParentPageId() {
    return parentPageId;
  }

  public String getAncestorPageId() {
    return ancestorPageId;
  }

  public String getNumberOfItemsPerPage() {
    return numberOfItemsPerPage;
  }

  public List<String> getLabels() {
    return labels;
  }

  public List<String> getStates() {
    return states;
  }

  public List<String> getWorkflows() {
    return workflows;
  }

  public List<Field> getCqlFilters() {
    return cqlFilters;
  }

  public String getCql() {
    return cql;
  }

  public Map<String, ReportParameterValue> getParamValues() {
    return paramValues;
  }
  
  public boolean isAllLabelsMandatory() {
    return allLabelsMandatory;
  }
}
