/*
 * Builds the ReportParameter list for a state report from the macro's parameter entries.
 * getFiltersFrom resolves each key case-insensitively through fromString and ignores unknown keys.
 * Each kept entry stores the constant's canonical key, the trimmed value and the constant's
 * default. addMandatoryParameters then appends, through fillReportFilter, space, maxItems,
 * columns, sort and sortOrder whenever absent. The result therefore always contains those five
 * keys, with sorting falling back to "title" and "descending".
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

public enum StateReportParameters {

    SPACE("space", "@self"),
    MAX_ITEMS_PER_PAGE("maxItems", "20"),
    COLUMNS_TO_SHOW("columns", "title,state,changed,updated by,updated"),
    SORT("sort", "title"),
    SORT_ORDER("sortOrder", "descending"),
    PARENT_PAGE("parent"),
    ANCESTOR_PAGE("ancestor"),
    LABEL("label"),
    STATE("state"),
    WORKFLOW("workflow"),
    CQL_FILTER("cqlFilter");

    /**
     * Canonical key; every ReportParameter built here uses it, so later exact-match lookups find
     * it.
     */
    private final String key;

    /**
     * Stays null for constants created with only a key, such as STATE.
     */
    private String defaultValue;

    StateReportParameters(final String key) {
        this.key = key;
    }

    StateReportParameters(final String key, final String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * First case-insensitive match wins; a null text gives an empty Optional because
     * equalsIgnoreCase(null) returns false.
     */
    public static Optional<StateReportParameters> fromString(final String text) {
        return Arrays.stream(values()).filter(reportFilter -> reportFilter.key.equalsIgnoreCase(text)).findFirst();
    }

    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry<?, ?>> macroParameterSet) {
        final List<ReportParameter> stateReportFilters = new ArrayList<>();

        for (Map.Entry<?, ?> macroParam : macroParameterSet) {
            StateReportParameters filter = fromString(macroParam.getKey().toString()).orElse(null);
            if (Objects.isNull(filter)) {
                continue;
            }
            // Null is kept as null instead of the string "null"; other values are trimmed.
            String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
            stateReportFilters.add(new ReportParameter(filter.key, new StringReportParameterValue(value, filter.defaultValue)));
        }

        // Must follow the loop so supplied keys are known before defaults are added.
        addMandatoryParameters(stateReportFilters);

        return stateReportFilters;
    }

    /**
     * Adds the five keys in this order after the supplied entries; an entry already present, even
     * with an empty value, is left alone.
     */
    private static void addMandatoryParameters(final List<ReportParameter> stateReportFilters) {
        fillReportFilter(stateReportFilters, SPACE.getKey(), SPACE.getDefaultValue());
        fillReportFilter(stateReportFilters, MAX_ITEMS_PER_PAGE.getKey(), MAX_ITEMS_PER_PAGE.getDefaultValue());
        fillReportFilter(stateReportFilters, COLUMNS_TO_SHOW.getKey(), COLUMNS_TO_SHOW.getDefaultValue());
        fillReportFilter(stateReportFilters, SORT.getKey(), SORT.getDefaultValue());
        fillReportFilter(stateReportFilters, SORT_ORDER.getKey(), SORT_ORDER.getDefaultValue());
    }

    /**
     * Adds a null-valued entry carrying the default only when no existing parameter has exactly
     * this key.
     */
    private static void fillReportFilter(final List<ReportParameter> stateReportFilters, final String key, final String defaultValue) {
        boolean existParameter = stateReportFilters.stream().anyMatch(param -> param.getKey().equals(key));
        if (!existParameter) {
            stateReportFilters.add(new ReportParameter(key, new StringReportParameterValue(null, defaultValue)));
        }
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getKey() {
        return key;
    }
}
