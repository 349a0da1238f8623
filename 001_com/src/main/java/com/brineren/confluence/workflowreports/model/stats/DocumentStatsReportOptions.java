/*
 * Reads the stats report's macro parameters into typed filter values for building the query. The
 * constructor indexes the parameters by key, then pulls each filter out by type: a single string
 * for page ids, and a list for states, workflows, spaces and labels. A missing or differently
 * typed value gives null or an empty list. Space and state also have single-value forms, and the
 * state one is only set through its setter.
 */
package com.brineren.confluence.workflowreports.model.stats;

import com.brineren.confluence.workflowreports.macro.parameter.FieldListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.ReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.stats.StatsReportParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocumentStatsReportOptions {

	private final List<String> spaceKeys;
	private String spaceKey;
	private final List<String> labels;
	private final String parentPageId;
	private final String ancestorPageId;
	private List<String> stateNames;
	private String stateName;
	private final List<String> workflows;
	private final boolean allLabelsMandatory;

	public DocumentStatsReportOptions(List<ReportParameter> parameters) {
		// If two parameters share a key, the later one wins, since each put replaces the earlier
		// value.
		Map<String, ReportParameterValue<?>> paramValues = new HashMap<>();
		for (ReportParameter parameter : parameters) {
			paramValues.put(parameter.getKey(), parameter.getValue());
		}

		parentPageId = getStringValueFrom(paramValues.get(StatsReportParameters.PARENT_PAGE.getKey()));
		ancestorPageId = getStringValueFrom(paramValues.get(StatsReportParameters.ANCESTOR_PAGE.getKey()));
		stateNames = getListValueFrom(paramValues.get(StatsReportParameters.STATE.getKey()));
		workflows = getListValueFrom(paramValues.get(StatsReportParameters.WORKFLOW.getKey()));
		spaceKeys = getListValueFrom(paramValues.get(StatsReportParameters.SPACE.getKey()));
		// A single space key is kept only when exactly one space was chosen; with none or several
		// it stays null, and the query gets no space clause.
		if (spaceKeys.size() == 1) {
			this.spaceKey = spaceKeys.get(0);
		}
		boolean mandatoryLabels = false;
		labels = new ArrayList<>();
		// A leading & marks a label as required, and one such label makes every label required.
		// The & is stripped, so &draft and review give the labels draft and review with
		// allLabelsMandatory true.
		for (String label : (List<String>) getListValueFrom(paramValues.get(StatsReportParameters.LABEL.getKey()))) {
			if (label.startsWith("&")) {
				mandatoryLabels = true;
			}
			labels.add(StringUtils.removeStart(label, "&"));
		}
		allLabelsMandatory = mandatoryLabels;
	}

	private String getStringValueFrom(ReportParameterValue<?> value) {
		if (value instanceof StringReportParameterValue) {
			return ((StringReportParameterValue) value).getValue();
		}
		return null;
	}

	/**
	 * Returns a raw list so both list-valued parameter types fit; callers cast it to List<String>
	 * without a check.
	 */
	private List getListValueFrom(ReportParameterValue<?> value) {
		if (value instanceof StringListReportParameterValue) {
			return ((StringListReportParameterValue) value).getValue();
		}
		if (value instanceof FieldListReportParameterValue) {
			return ((FieldListReportParameterValue) value).getValue();
		}
		return Collections.emptyList();
	}

	public List<String> getSpaceKeys() {
		return spaceKeys;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public List<String> getLabels() {
		return labels;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public String getAncestorPageId() {
		return ancestorPageId;
	}

	public List<String> getStateNames() {
		return stateNames;
	}

	public String getStateName() {
		return stateName;
	}

	public List<String> getWorkflows() {
		return workflows;
	}

	public boolean isAllLabelsMandatory() {
		return allLabelsMandatory;
	}

	public void setStateNames(List<String> stateNames) {
		this.stateNames = stateNames;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}
}
