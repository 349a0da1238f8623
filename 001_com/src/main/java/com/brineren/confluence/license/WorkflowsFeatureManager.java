package com.brineren.confluence.license;

import java.util.List;

/**
 * Identifies which of the three apps this plugin is, from its license plugin key, and the property
 * keys and prefixes that app reads.
 */
public interface WorkflowsFeatureManager {

    /**
     * Compared for exact equality with the plugin key from the license manager.
     */
    static final String WORKFLOWS_APP_KEY = "com.brineren.workflow",
                        APPROVALS_APP_KEY = "com.brineren.workflow.approvals",
                        WORKFLOWS_LITE_APP_KEY = "com.brineren.cloud.approvals";

    static final String PAGE_WORKFLOW_PROPERTY_KEY = "com.brineren.workflow.adhoc.",
                        PAGE_WORKFLOW_LITE_PROPERTY_KEY = "com.brineren.workflow.lite.",
                        PAGE_APPROVAL_PROPERTY_KEY = "com.brineren.workflow.approval.";

    static final String SPACE_WORKFLOW_PROPERTY_PREFIX = "com.brineren.workflow.production.",
                        SPACE_WORKFLOW_LITE_PROPERTY_PREFIX = "com.brineren.workflow.lite.prod.",
                        SPACE_APPROVAL_PROPERTY_PREFIX = "com.brineren.approval.production.";

    /**
     * One production and one dev value per app, chosen by getProductionUAKey and getDevUAKey.
     */
    static final String WORKFLOWS_PRODUCTION_UA = "UA-00000000-1",
                        WORKFLOWS_DEV_UA = "UA-00000000-2",
                        WORKFLOWS_LITE_PRODUCTION_UA = "UA-00000000-3",
                        WORKFLOWS_LITE_DEV_UA = "UA-00000000-4",
                        APPROVALS_PRODUCTION_UA = "UA-00000000-5",
                        APPROVALS_DEV_UA = "UA-00000000-6";

    String getPluginKey();

    boolean isApprovalsApp();

    boolean isWorkflowsApp();

    boolean isWorkflowsLiteApp();

    List<String> getPageWorkflowPropertyKeys();

    String getPageWorkflowPropertyKey();

    List<String> getSpaceWorkflowPropertyKeys();

    String getSpaceWorkflowPropertyKey();

    String getProductionUAKey();

    String getDevUAKey();

    /**
     * True only when a stored flag for this plugin says so.
     */
    boolean isNewInstallation();

    /**
     * Short product name of an app ("cw", "approvals" or "lite"); null stands for this app.
     */
    String getAppPrefix(String pluginKey);

    /**
     * Display name of an app; null stands for this app.
     */
    String getAppName(String pluginKey);

    /**
     * File name of the logo of an app; null stands for this app.
     */
    String getAppLogoName(String pluginKey);
}
