/*
 * Backs the admin page that shows and changes whether Checklists analytics are collected. view and
 * edit only set the editMode flag the page reads. save pushes the submitted statsEnabled value
 * into the injected AnalyticsManager and leaves edit mode.
 */
package com.brineren.confluence.checklists.admin.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.analytics.AnalyticsManager;

/**
 *
 * This action controls the global configuration for Checklists
 *
 */
public class ChecklistsGlobalConfigurationAction extends ConfluenceActionSupport {

    private AnalyticsManager analyticsManager;
    private boolean editMode;
    private boolean statsEnabled;
    public String view() {
        return "success";
    }
    public String edit() {
        editMode = true;
        return "success";
    }
    public String save() {
        // The manager must be injected through setAnalyticsManager before save runs.
        analyticsManager.setEnabled(statsEnabled);
        editMode = false;
        return "success";
    }
    public boolean showDisableAnalyticsToggleButton() {
        return analyticsManager.showDisableAnalyticsToggleButton();
    }
    @ParameterSafe
    public void setStatsEnabled(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }

    /**
     * Reads the manager, not the field set by setStatsEnabled, so the page shows the stored state
     * even right after a submit.
     */
    public boolean isStatsEnabled() {
        return  analyticsManager.isEnabled();
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }
}
