/*
 * Contract for tracking settings: site key, analytics domain and whether stats are enabled.
 */
package com.brineren.confluence.publishing.analytics.web;

public interface WebAnalyticsManager {

    public String getUAKey();
    public String getAnalyticsDomain();
    public boolean isStatsEnabled();
}
