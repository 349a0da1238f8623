package com.brineren.confluence.utils;

/**
 * Utility class for Checklist-related configurations.
 */
public class ChecklistUtils {

    /**
     * System property key for controlling the maximum number of page results.
     */
    private static final String MAX_PAGE_RESULTS_PROPERTY = "com.brineren.confluence.checklists.page.maxresults";

    /**
     * Number of pages to request per batch when executing CQL searches.
     */
    public static final int CQL_QUERY_PAGE_SIZE = 500;

    /**
     * Returns the system-level maximum number of page results.
     *
     * @return the configured maximum from system property, or default of 1000
     */
    public static int getSystemMaxPageResults() {
        // Falls back to 1000 only when the property is unset. A non-numeric value throws
        // NumberFormatException instead of using the default.
        String maxResults = System.getProperty(MAX_PAGE_RESULTS_PROPERTY, "1000");
        return Integer.parseInt(maxResults);
    }

}
