/*
 * Supplies app usage statistics as a map keyed by string.
 */
package com.brineren.confluence.workflow.analytics.usecases.appsusagesharing.contracts;

import java.util.Map;

public interface AppUsageAnalyticsManager {

    Map<String, Object> getAppUsageStats();

}
