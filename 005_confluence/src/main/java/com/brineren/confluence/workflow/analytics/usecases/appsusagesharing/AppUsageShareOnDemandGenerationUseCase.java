/*
 * Turns app usage statistics into a string on demand by pairing a stats source with a presenter.
 * Neither collaborator is called until generateAppUsage runs.
 */
package com.brineren.confluence.workflow.analytics.usecases.appsusagesharing;

import com.brineren.confluence.workflow.analytics.usecases.appsusagesharing.contracts.AppUsageAnalyticsManager;
import com.brineren.confluence.workflow.analytics.usecases.appsusagesharing.contracts.Presenter;

import java.util.Map;

public class AppUsageShareOnDemandGenerationUseCase {
    private final Presenter<String> presenter;
    private final AppUsageAnalyticsManager appUsageAnalyticsManager;

    public AppUsageShareOnDemandGenerationUseCase(Presenter<String> presenter, AppUsageAnalyticsManager appUsageAnalyticsManager) {
        this.presenter = presenter;
        this.appUsageAnalyticsManager = appUsageAnalyticsManager;
    }

    /**
     * Each call reads the stats again and returns the presenter's output unchanged, so the format
     * and the handling of empty results belong to the presenter.
     */
    public String generateAppUsage() {
        Map<String, Object> appUsageStats = appUsageAnalyticsManager.getAppUsageStats();
        return presenter.present(appUsageStats);
    }

}
