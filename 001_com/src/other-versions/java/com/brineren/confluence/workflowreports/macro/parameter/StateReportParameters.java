/*
 * Defines the recognised macro parameter keys, some with defaults, and turns a raw set of macro
 * entries into ReportParameter objects. getFiltersFrom keeps only entries whose key matches a
 * constant, ignoring case, and stores each under the constant's canonical key with a trimmed
 * string value. addMandatoryParameters then appends space, maxItems and columns entries that carry
 * only their defaults when the input lacked them.
 */
package com.brineren.confluence.workflowreports.macro.parameter;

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
    PARENT_PAGE("parent"),
    LABEL("label"),
    APPROVAL_ASSIGNED_TO("approvalAssignedTo"),
    APPROVAL_NAME("approvalName"),
    APPROVAL_STATUS("approvalStatus"),
    STATE("state"),
    WORKFLOW("workflow"),
    CQL_FILTER("cqlFilter");

    protected String key;
    /**
     * Stays null for constants built with the one-argument constructor.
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

    public static Optional<StateReportParameters> fromString(String text) {
        // Returns the first constant whose key equals the text, ignoring case; a null or unknown
        // text yields an empty Optional.
        return Arrays.stream(StateReportParameters.values()).filter(reportFilter -> reportFilter.key.equalsIgnoreCase(text)).findFirst();
    }

    /**
     * Creates a StateReportParameters instances from a set of input with key-values elements
     *
     * @param macroParameterSet macro parameters
     * @return the List of wrapped values to store the parameters value in definite types
     */
    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry> macroParameterSet) {
        List<ReportParameter> stateReportFilters = new ArrayList<>();

        for (Map.Entry macroParam : macroParameterSet) {
            Optional<StateReportParameters> filter = StateReportParameters.fromString(macroParam.getKey().toString());

            // Entries with unrecognised keys are dropped without notice.
            if (filter.isPresent()) {
                // A null value stays null so that getValueOrDefault falls back to the default;
                // otherwise it is trimmed, e.g. " 50 " becomes "50".
                String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
                // The canonical key is stored, so an input key "MAXITEMS" is saved as "maxItems".
                stateReportFilters.add(new ReportParameter(filter.get().key, new StringReportParameterValue(value, filter.get().defaultValue)));
            }
        }

        // Runs after the loop because it checks which canonical keys were already added.
        addMandatoryParameters(stateReportFilters);

        return stateReportFilters;
    }

    /**
     * Add mandatory parameter if not set from user macros definition
     *
     * @param stateReportFilters List of parameters to include. They could be included already from macro user definition
     */
    private static void addMandatoryParameters(List<ReportParameter> stateReportFilters) {
        boolean existSpaceParam = stateReportFilters.stream().anyMatch(param -> param.getKey().equals(SPACE.getKey()));
        if (!existSpaceParam) {
            // A null value means getValueOrDefault will return "@self".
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
    }
}
