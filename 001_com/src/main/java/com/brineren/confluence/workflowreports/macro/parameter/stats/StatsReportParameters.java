/*
 * Turns raw macro parameters into ReportParameter objects for the stats report. getFiltersFrom
 * goes through each entry and keeps only those whose key matches one of these constants, ignoring
 * case. It trims the value of each kept entry and pairs it with the constant's default. It then
 * calls addMandatoryParameters, so the result always holds a space entry, even when the macro gave
 * no parameters at all.
 */
package com.brineren.confluence.workflowreports.macro.parameter.stats;

import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public enum StatsReportParameters {
    SPACE("space", "@self"),
    PARENT_PAGE("parent"),
    ANCESTOR_PAGE("ancestor"),
    LABEL("label"),
    STATE("state"),
    WORKFLOW("workflow");


    final String key;
    /**
     * Stays null for every constant except SPACE, because the one-argument constructor never
     * assigns it.
     */
    String defaultValue;

    StatsReportParameters(String key) {
        this.key = key;
    }

    StatsReportParameters(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Matches against the key, not the enum name, and ignores case: "Parent" yields PARENT_PAGE,
     * "parent_page" yields empty, and a null text yields empty because equalsIgnoreCase(null) is
     * false.
     */
    public static Optional<StatsReportParameters> fromString(String text) {
        return Arrays.stream(StatsReportParameters.values())
                .filter(reportFilter -> reportFilter.key.equalsIgnoreCase(text)).findFirst();
    }

    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry<?, ?>> macroParameterSet) {
        List<ReportParameter> statsReportFilters = new ArrayList<>();

        for (Map.Entry<?, ?> macroParam : macroParameterSet) {
            Optional<StatsReportParameters> filter = StatsReportParameters.fromString(macroParam.getKey().toString());
            if (filter.isPresent()) {
                // A null value is kept as null instead of failing on toString; other values are
                // converted and trimmed, so " DOC " becomes "DOC".
                String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
                // The stored key is the constant's own key, so "LABEL" and "Label" from the macro
                // both become "label", and each such entry adds its own parameter.
                statsReportFilters.add(new ReportParameter(filter.get().key, new StringReportParameterValue(value, filter.get().defaultValue)));
            }
        }

        // Runs after the loop so it can see whether a space entry was already added.
        addMandatoryParameters(statsReportFilters);
        return statsReportFilters;
    }

    private static void addMandatoryParameters(List<ReportParameter> statsReportFilters) {
        // Plain equals is enough here because every stored key was already replaced with the
        // constant's own key.
        boolean existSpaceParam = statsReportFilters.stream().anyMatch(param -> param.getKey().equals(SPACE.getKey()));
        if (!existSpaceParam) {
            // Adds a space entry with no value, so only the "@self" default is carried.
            statsReportFilters.add(new ReportParameter(SPACE.key, new StringReportParameterValue(null, SPACE.defaultValue)));
        }
    }

    public String getKey() {
        return key;
    }
}
