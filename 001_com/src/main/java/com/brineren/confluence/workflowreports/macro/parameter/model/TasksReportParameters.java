/*
 * Builds the ReportParameter list for a tasks report from the macro's parameter entries.
 * getFiltersFrom resolves each key through fromString, ignoring case, and skips unknown keys. Each
 * kept entry gets the constant's canonical key, the trimmed value and the constant's default.
 * addMandatoryParameters then uses fillReportFilter to append space, maxItems, columns and
 * assignee when absent. The assignee entry added this way has both value and default null.
 */
package com.brineren.confluence.workflowreports.macro.parameter.model;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public enum TasksReportParameters {

    SPACE("space", "@self"),
    MAX_ITEMS_PER_PAGE("maxItems", "20"),
    /**
     * The default string has a space after some commas; it is passed on unchanged.
     */
    COLUMNS_TO_SHOW("columns", "page,state,task,status,assigned by,assigned, assigned to, due date, actual time spent"),
    ASSIGNEE("assignee"),
    PARENT_PAGE("parent"),
    ANCESTOR_PAGE("ancestor"),
    LABEL("label"),
    STATE("state"),
    WORKFLOW("workflow"),
    CQL_FILTER("cqlFilter");

    /**
     * Canonical key written into each ReportParameter, independent of the macro's letter case.
     */
    final String key;
    String defaultValue;

    TasksReportParameters(final String key) {
        this.key = key;
    }

    TasksReportParameters(final String key, final String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the first constant whose key equals the text ignoring case, e.g. "MaxItems" gives
     * MAX_ITEMS_PER_PAGE; null text gives an empty Optional.
     */
    public static Optional<TasksReportParameters> fromString(String text) {
        return Arrays.stream(values()).filter(reportFilter -> reportFilter.key.equalsIgnoreCase(text)).findFirst();
    }

    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry<?, ?>> macroParameterSet) {
        final List<ReportParameter> reportParameters = new ArrayList<>();

        for (Map.Entry<?, ?> macroParam : macroParameterSet) {
            TasksReportParameters filter = fromString(macroParam.getKey().toString()).orElse(null);
            if (Objects.isNull(filter)) {
                continue;
            }
            // Null values stay null; all others are stringified and trimmed.
            String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
            reportParameters.add(new ReportParameter(filter.key, new StringReportParameterValue(value, filter.defaultValue)));
        }

        addMandatoryParameters(reportParameters);

        return reportParameters;
    }

    /**
     * Appends missing keys in this order after the supplied entries and never replaces a supplied
     * one.
     */
    private static void addMandatoryParameters(final List<ReportParameter> reportParameterList) {
        fillReportFilter(reportParameterList, SPACE.getKey(), SPACE.getDefaultValue());
        fillReportFilter(reportParameterList, MAX_ITEMS_PER_PAGE.getKey(), MAX_ITEMS_PER_PAGE.getDefaultValue());
        fillReportFilter(reportParameterList, COLUMNS_TO_SHOW.getKey(), COLUMNS_TO_SHOW.getDefaultValue());
        fillReportFilter(reportParameterList, ASSIGNEE.getKey(), ASSIGNEE.getDefaultValue());
    }

    /**
     * Adds at most one entry per call, and none if a parameter with exactly this key already
     * exists.
     */
    private static void fillReportFilter(final List<ReportParameter> reportParameterList, final String key, final String defaultValue) {
        boolean existParameter = reportParameterList.stream().anyMatch(param -> param.getKey().equals(key));
        if (!existParameter) {
            reportParameterList.add(new ReportParameter(key, new StringReportParameterValue(null, defaultValue)));
        }
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
