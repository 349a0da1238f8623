/*
 * Builds the ReportParameter list for an approvals report from the macro's parameter entries.
 * getFiltersFrom resolves each key through fromString, skips unknown keys, and stores the
 * constant's canonical key with the trimmed value and that constant's default.
 * addMandatoryParameters then calls fillReportFilter to append space, maxItems, approvalStatus,
 * columns and assignee when missing. Appended entries carry a null value; for assignee, which has
 * no default, both value and default are null.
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

public enum ApprovalsReportParameters {

    SPACE("space", "@self"),
    MAX_ITEMS_PER_PAGE("maxItems", "20"),
    /**
     * Default columns are held as one comma-separated string.
     */
    COLUMNS_TO_SHOW("columns", "title,approval,state,approvers,pending approvers,last page update,status"),
    ASSIGNEE("assignee"),
    PARENT_PAGE("parent"),
    ANCESTOR_PAGE("ancestor"),
    LABEL("label"),
    APPROVAL_NAME("approvalName"),
    APPROVAL_STATUS("approvalStatus", "Any"),
    STATE("state"),
    WORKFLOW("workflow"),
    CQL_FILTER("cqlFilter");

    /**
     * Canonical key stored in each ReportParameter, regardless of the case used in the macro.
     */
    final String key;

    String defaultValue;

    ApprovalsReportParameters(final String key) {
        this.key = key;
    }

    ApprovalsReportParameters(final String key, final String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the first constant whose key equals the text ignoring case, e.g. "approvalstatus"
     * gives APPROVAL_STATUS; null text matches nothing.
     */
    public static Optional<ApprovalsReportParameters> fromString(String text) {
        return Arrays.stream(values()).filter(reportFilter -> reportFilter.key.equalsIgnoreCase(text)).findFirst();
    }

    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry<?, ?>> macroParameterSet) {
        final List<ReportParameter> approvalsReportFilters = new ArrayList<>();

        for (Map.Entry<?, ?> macroParam : macroParameterSet) {
            ApprovalsReportParameters filter = fromString(macroParam.getKey().toString()).orElse(null);
            if (Objects.isNull(filter)) {
                continue;
            }
            // Null stays null; any other value is converted to a string and trimmed.
            String value = macroParam.getValue() == null ? null : macroParam.getValue().toString().trim();
            approvalsReportFilters.add(new ReportParameter(filter.key, new StringReportParameterValue(value, filter.defaultValue)));
        }

        addMandatoryParameters(approvalsReportFilters);

        return approvalsReportFilters;
    }

    /**
     * Appends in this fixed order after all supplied entries and never overwrites one, so a
     * supplied approvalStatus keeps its value instead of "Any".
     */
    private static void addMandatoryParameters(List<ReportParameter> approvalsReportFilters) {
        fillReportFilter(approvalsReportFilters, SPACE.getKey(), SPACE.getDefaultValue());
        fillReportFilter(approvalsReportFilters, MAX_ITEMS_PER_PAGE.getKey(), MAX_ITEMS_PER_PAGE.getDefaultValue());
        fillReportFilter(approvalsReportFilters, APPROVAL_STATUS.getKey(), APPROVAL_STATUS.getDefaultValue());
        fillReportFilter(approvalsReportFilters, COLUMNS_TO_SHOW.getKey(), COLUMNS_TO_SHOW.getDefaultValue());
        fillReportFilter(approvalsReportFilters, ASSIGNEE.getKey(), ASSIGNEE.getDefaultValue());
    }

    /**
     * Scans the list and adds a null-valued entry only if no parameter has exactly this key; the
     * exact match suffices because stored keys are always canonical.
     */
    private static void fillReportFilter(List<ReportParameter> reportParameterList, String key, String defaultValue) {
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
