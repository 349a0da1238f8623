/*
 * Turns the macro's raw parameter entries into ReportParameter objects for an actions report.
 * getFiltersFrom matches each entry key case-insensitively against the constants and drops unknown
 * keys. Each kept entry stores the constant's own key, the trimmed value and the constant's
 * default. addMandatoryParameters then appends space, maxItems and assignee with a null value when
 * absent, so the returned list always holds those three keys.
 */
package com.brineren.confluence.workflowreports.macro.parameter.model;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public enum ActionsReportParameters {

    SPACE("space", "@self"),
    ITEMS_PER_PAGE("maxItems", "20"),
    ASSIGNEE("assignee", "@self"),
    PARENT_PAGE("parent"),
    ANCESTOR_PAGE("ancestor"),
    LABEL("label"),
    STATE("state"),
    WORKFLOW("workflow"),
    CQL_FILTER("cqlFilter");

    /**
     * Canonical key stored in every ReportParameter, whatever letter case the macro used.
     */
    final String key;

    /**
     * Null for constants built with the one-argument constructor, such as LABEL.
     */
    String defaultValue;

    ActionsReportParameters(final String key) {
        this.key = key;
    }

    ActionsReportParameters(final String key, final String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry> macroParameterSet) {
        List<ReportParameter> actionsReportFilters = new ArrayList<>();

        for (Map.Entry macroParam : macroParameterSet) {
            // Matching ignores case, so "MAXITEMS" resolves to ITEMS_PER_PAGE and is stored as
            // "maxItems". Two entries differing only in case both match and both are added.
            Optional<ActionsReportParameters> filter = fromString(macroParam.getKey().toString());
            if (filter.isPresent()) {
                // A null value stays null rather than becoming the text "null"; other values lose
                // surrounding whitespace.
                String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
                actionsReportFilters.add(new ReportParameter(filter.get().key, new StringReportParameterValue(value, filter.get().defaultValue)));
            }
        }

        // Runs after the loop so the presence checks see every supplied key. Those checks use
        // case-sensitive equals, which works because stored keys are always the canonical ones.
        addMandatoryParameters(actionsReportFilters);

        return actionsReportFilters;
    }

    private static Optional<ActionsReportParameters> fromString(String text) {
        // Returns the first match; equalsIgnoreCase(null) is false, so a null key text yields an
        // empty Optional.
        return Arrays.stream(values()).filter(reportFilter -> reportFilter.key.equalsIgnoreCase(text)).findFirst();
    }

    /**
     * Only appends, never replaces a supplied entry. Missing keys are added in the order space,
     * maxItems, assignee, after all supplied entries.
     */
    private static void addMandatoryParameters(List<ReportParameter> actionsReportFilters) {
        boolean existSpaceParam = actionsReportFilters.stream().anyMatch(param -> param.getKey().equals(SPACE.getKey()));
        if (!existSpaceParam) {
            actionsReportFilters.add(new ReportParameter(SPACE.key, new StringReportParameterValue(null, SPACE.defaultValue)));
        }

        boolean existItemsPerPage = actionsReportFilters.stream().anyMatch(param -> param.getKey().equals(ITEMS_PER_PAGE.getKey()));
        if (!existItemsPerPage) {
            actionsReportFilters.add(new ReportParameter(ITEMS_PER_PAGE.key, new StringReportParameterValue(null, ITEMS_PER_PAGE.defaultValue)));
        }

        boolean existAssignee = actionsReportFilters.stream().anyMatch(param -> param.getKey().equals(ASSIGNEE.getKey()));
        if (!existAssignee) {
            actionsReportFilters.add(new ReportParameter(ASSIGNEE.key, new StringReportParameterValue(null, ASSIGNEE.defaultValue)));
        }
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
