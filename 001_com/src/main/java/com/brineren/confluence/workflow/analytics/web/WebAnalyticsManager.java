/*
 * Exposes the site key, host and on/off flag for web analytics.
 */
package com.brineren.confluence.workflow.analytics.web;

public interface WebAnalyticsManager {

    String getUAKey();

    String getAnalyticsDomain();

    boolean isStatsEnabled();

}
