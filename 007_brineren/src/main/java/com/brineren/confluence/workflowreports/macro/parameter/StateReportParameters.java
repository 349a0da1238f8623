/*
 * Enum of the parameters a state report macro accepts, each with its canonical key and, for five
 * of them, a default value. getFiltersFrom turns raw macro parameter entries into ReportParameter
 * objects by matching keys case-insensitively. addMandatoryParameters then appends space, item
 * count, columns, sort and sort order whenever the macro omitted them, so those five are always in
 * the result.
 */
package com.brineren.confluence.workflowreports.macro.parameter;

import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public enum StateReportParameters {
    SPACE("space", "@self"),
    ITEMS_PER_PAGE("maxItems", "20"),
    COLUMNS_TO_SHOW("columns", "title,state,changed,updated by,updated"),
    SORT("sort", "title"),
    SORT_ORDER("sortOrder", "descending"),
    PARENT_PAGE("parent"),
    LABEL("label"),
    APPROVAL_ASSIGNED_TO("approvalAssignedTo"),
    APPROVAL_NAME("approvalName"),
    APPROVAL_STATUS("approvalStatus"),
    STATE("state"),
    WORKFLOW("workflow"),
    CQL_FILTER("cqlFilter");

    protected final String key;
    /**
     * This is null for constants built with the key-only constructor.
     */
    protected String defaultValue;

    StateReportParameters(String key) {
        this.key = key;
    }

    StateReportParameters(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    /**
     * Matching ignores case, so "MAXITEMS" yields ITEMS_PER_PAGE; a null or unknown text gives an
     * empty Optional.
     */
    public static Optional<StateReportParameters> fromString(String text) {
        return Arrays.stream(StateReportParameters.values())
                .filter(reportFilter -> reportFilter.key.equalsIgnoreCase(text))
                .findFirst();
    }

    /*
    Translates the macro parameters into report filters, adding the mandatory ones with their defaults.
     */
    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry> macroParameterSet) {
        List<ReportParameter> stateReportFilters = new ArrayList<>();

        for (Map.Entry macroParam : macroParameterSet) {
            // Macro keys that match no constant are dropped here.
            Optional<StateReportParameters> filter = StateReportParameters.fromString(macroParam.getKey().toString());
            if (filter.isPresent()) {
                // Values are trimmed, but a null value stays null, with the constant's default
                // stored alongside it in the parameter value.
                String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
                // The enum's own key is stored rather than the macro's spelling, which lets the
                // exact-match checks in addMandatoryParameters recognise it.
                stateReportFilters.add(new ReportParameter(filter.get().key, new StringReportParameterValue(value, filter.get().defaultValue)));
            }
        }

        // Example: a single entry "MaxItems" -> " 50 " gives maxItems with value "50" first, then
        // space, columns, sort and sortOrder are appended with null values and their defaults.
        StateReportParameters.addMandatoryParameters(stateReportFilters);
        return stateReportFilters;
    }

    private static void addMandatoryParameters(List<ReportParameter> stateReportFilters) {
        // Each check only adds a missing key, so a key the macro supplied twice, say in two
        // casings, is kept twice and not deduplicated.
        boolean existSpaceParam = stateReportFilters.stream().anyMatch(param -> param.getKey().equals(SPACE.getKey()));
        if (!existSpaceParam) {
            stateReportFilters.add(new ReportParameter(SPACE.key, new StringReportParameterValue(null, SPACE.defaultValue)));
        }
        boolean existItemsPerPage = stateReportFilters.stream().anyMatch(param -> param.getKey().equals(ITEMS_PER_PAGE.getKey()));
        if (!existItemsPerPage) {
            stateReportFilters.add(new ReportParameter(ITEMS_PER_PAGE.key, new StringReportParameterValue(null, ITEMS_PER_PAGE.defaultValue)));
        }
        boolean existColumns = stateReportFilters.stream().anyMatch(param -> param.getKey().equals(COLUMNS_TO_SHOW.getKey()));
        if (!existColumns) {
            stateReportFilters.add(new ReportParameter(COLUMNS_TO_SHOW.key, new StringReportParameterValue(null, COLUMNS_TO_SHOW.defaultValue)));
        }
        boolean existSort = stateReportFilters.stream().anyMatch(param -> param.getKey().equals(SORT.getKey()));
        if (!existSort) {
            stateReportFilters.add(new ReportParameter(SORT.key, new StringReportParameterValue(null, SORT.defaultValue)));
        }
        boolean existOrder = stateReportFilters.stream().anyMatch(param -> param.getKey().equals(SORT_ORDER.getKey()));
        if (!existOrder) {
            stateReportFilters.add(new ReportParameter(SORT_ORDER.key, new StringReportParameterValue(null, SORT_ORDER.defaultValue)));
        }
    }
}
