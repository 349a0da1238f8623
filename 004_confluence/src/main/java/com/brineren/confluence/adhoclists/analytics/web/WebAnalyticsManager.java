/*
 * Contract for the tracking key, analytics domain and stats flag used by web analytics.
 */
package com.brineren.confluence.adhoclists.analytics.web;

public interface WebAnalyticsManager {
     String getUAKey();
     String getAnalyticsDomain();
     boolean isStatsEnabled();
}
