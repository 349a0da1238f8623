/*
 * Resolves built-in service users and avatar URLs from the plugin key that WorkflowsFeatureManager
 * reports, and hands ordinary usernames to Confluence's UserAccessor. The three constant users are
 * built once and shared. The key picks among them on each call, so results follow whatever key is
 * current.
 */
package com.brineren.confluence.workflow.user;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import org.springframework.stereotype.Component;

@Component
public class WorkflowUserAccessorImpl implements WorkflowUserAccessor {
    public static final String CDM_USERNAME = "com.brineren.workflow";
    public static final String CDC_USERNAME = "com.brineren.cloud.approvals";
    public static final String CDA_USERNAME = "com.brineren.workflow.approvals";

    public static final String CDM_USER_FULLNAME = "Comala Document Management";
    public static final String CDC_USER_FULLNAME = "Comala Document Control";
    public static final String CDA_USER_FULLNAME = "Comala Document Approval";

    /**
     * Each pattern takes the web-app context path first and the plugin key second. For example,
     * "/wiki" and "k" give "/wiki/download/resources/k:workflowResources/images/...".
     */
    public static final String CDM_USER_PICTURE_PATH = "%s/download/resources/%s:workflowResources/images/adhocworkflows-logo-72x72.png";
    public static final String CDC_USER_PICTURE_PATH = "%s/download/resources/%s:workflowResources/images/workflows_lite_logo-76x76.png";
    public static final String CDA_USER_PICTURE_PATH = "%s/download/resources/%s:workflowResources/images/approvals_logo-76x76.png";

    protected static final ConfluenceUser CDM_USER = new ConfluenceUserImpl(CDM_USERNAME, CDM_USER_FULLNAME, "support@vendor.example");
    protected static final ConfluenceUser CDC_USER = new ConfluenceUserImpl(CDC_USERNAME, CDC_USER_FULLNAME, "support@vendor.example");
    protected static final ConfluenceUser CDA_USER = new ConfluenceUserImpl(CDA_USERNAME, CDA_USER_FULLNAME, "support@vendor.example");

    /**
     * The generic workflow constants alias the CDM ones, so the workflow user and avatar pattern
     * stay fixed whatever the plugin key is.
     */
    public static final String WORKFLOW_USERNAME = CDM_USERNAME;
    public static final String WORKFLOW_USER_FULLNAME = CDM_USER_FULLNAME;
    public static final String WORKFLOW_USER_PICTURE_PATH = CDM_USER_PICTURE_PATH;

    protected static final ConfluenceUser WORKFLOW_USER = CDM_USER;

    protected final UserAccessor userAccessor;
    protected final BootstrapManager bootstrapManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;

    /**
     * UserAccessor and BootstrapManager are imported from the host container, while
     * WorkflowsFeatureManager comes from this plugin's own components.
     */
    public WorkflowUserAccessorImpl(@ComponentImport final UserAccessor userAccessor,
                                    @ComponentImport final  BootstrapManager bootstrapManager, WorkflowsFeatureManager workflowsFeatureManager) {
        this.userAccessor = userAccessor;
        this.bootstrapManager = bootstrapManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }


    @Override
    public ConfluenceUser getUser(final String username) {
        // Only the exact WORKFLOW_USERNAME is intercepted. It goes through getAddonUser, so
        // looking up the CDM name can return the CDA or CDC user, or null when the key matches
        // none. Every other name, null included, goes to UserAccessor.
        if (WORKFLOW_USERNAME.equals(username)) {
            return getAddonUser();
        }

        return userAccessor.getUserByName(username);
    }

    @Override
    public ConfluenceUser getWorkflowsUser() {
        // Always returns the CDM user, regardless of plugin key.
        return WORKFLOW_USER;
    }

    @Override
    public ConfluenceUser getAddonUser() {
        String app = workflowsFeatureManager.getPluginKey();
        // The key is compared against the three usernames, so the returned user's name equals the
        // key. An unmatched key returns null, and a null key makes the String switch throw
        // NullPointerException.
        switch (app) {
            case CDA_USERNAME:
                return CDA_USER;
            case CDC_USERNAME:
                return CDC_USER;
            case CDM_USERNAME:
                return CDM_USER;
        }
        return null;
    }

    @Override
    public String getWorkflowUserAvatarPath() {
        // Always uses the CDM image pattern but still inserts the current plugin key as the
        // resource prefix.
        return String.format(WORKFLOW_USER_PICTURE_PATH, bootstrapManager.getWebAppContextPath(), workflowsFeatureManager.getPluginKey());
    }

    @Override
    public String getAddonUserAvatarPath() {
        String app = workflowsFeatureManager.getPluginKey();
        String filenamePath;
        // Unlike getAddonUser, an unmatched key falls back to the CDM image rather than null. The
        // key is still inserted, so "x" gives
        // <context>/download/resources/x:workflowResources/images/adhocworkflows-logo-72x72.png.
        switch (app) {
            case CDA_USERNAME:
                filenamePath = CDA_USER_PICTURE_PATH;
                break;
            case CDC_USERNAME:
                filenamePath = CDC_USER_PICTURE_PATH;
                break;
            default:
                filenamePath = CDM_USER_PICTURE_PATH;
        }
        return String.format(filenamePath, bootstrapManager.getWebAppContextPath(), app);
    }
}
