/*
 * Backs the application-administrator page that lists the global workflows and shows usage
 * figures. The execute method loads the needed web resources and works out how many pages and
 * spaces use workflows, capping the displayed numbers with a plus sign. Its getters feed the view
 * with the workflow list, the license message, the statistics manager, those counts and a
 * documentation link. It also offers a helper that renders wiki markup to XHTML.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.webresource.compat.WebResourceManagerCompat;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalWorkflowsAction extends ConfluenceActionSupport {

    private static final Logger log = LoggerFactory.getLogger(GlobalWorkflowsAction.class);

    private String pagesWithWorkflow;

    private String spacesWithWithWorkflow;

    private AdhocWorkflowsLicenseManager licenseManager;

    private WorkflowContainerManager workflowContainerManager;

    @ComponentImport
    private WikiStyleRenderer wikiStyleRenderer;

    private WebResourceManagerCompat webResourceManagerCompat;

    @ComponentImport
    private SpaceManager spaceManager;

    private WorkflowSearchService workflowSearchService;

    private WorkflowStatisticsManager workflowStatisticsManager;

    /**
     * Exposed to the view through getDocoUrl.
     */
    private final String docoUrl = "https://docs.example/doc/globalworkflows/vqKsn3";

    /**
     * The resources must be required before the view renders. The counts are computed here, so the
     * view's count getters only have values after execute has run.
     */
    @Override
    public String execute() throws Exception {
        webResourceManagerCompat.requireResource("confluence.web.resources:jquery");
        webResourceManagerCompat.requireResource("confluence.web.resources:ajs");
        calculateUsageStats();
        return SUCCESS;
    }

    /**
     * When no page has a workflow, both fields stay null and the space count is never queried.
     */
    private void calculateUsageStats() {
        int pagesCount = workflowSearchService.getNumberOfPagesWithWorkflow();

        if (pagesCount > 0) {
            // Counts at or over the cap are shown with a plus sign. For example, 1500 pages show
            // as "1500+" and 12 spaces as "12", while 25 spaces show as "25+".
            pagesWithWorkflow = pagesCount >= 1000 ? pagesCount + "+" : String.valueOf(pagesCount);
            int spacesCount = workflowSearchService.getNumberOfSpacesWithWorkflow();
            spacesWithWithWorkflow = spacesCount >=20 ? spacesCount + "+" : String.valueOf(spacesCount);
        }
    }

    /**
     * A new page context is created on each call, and the suppressing render mode is pushed on it
     * before the markup is converted.
     */
    public String render(String body) {
        PageContext context = new PageContext();
        context.pushRenderMode(RenderMode.suppress(1L));
        return wikiStyleRenderer.convertWikiToXHtml(context, body);
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public void setWorkflowContainerManager(WorkflowContainerManager workflowContainerManager) {
        this.workflowContainerManager = workflowContainerManager;
    }

    public void setWebResourceManagerCompat(WebResourceManagerCompat webResourceManagerCompat) {
        this.webResourceManagerCompat = webResourceManagerCompat;
    }

    /**
     * Passes null rather than a space to the container manager.
     */
    public List<Workflow> getGlobalWorkflows() {
        return workflowContainerManager.getWorkflowTemplates(null);
    }

    public Space getSpace(String spaceKey) {
        return spaceManager.getSpace(spaceKey);
    }

    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

    /**
     * Only application administrators are allowed. The base permission check is not combined here.
     */
    @Override
    public boolean isPermitted() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public String getPagesWithWorkflow() {
        return pagesWithWorkflow;
    }

    public String getSpacesWithWithWorkflow() {
        return spacesWithWithWorkflow;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
        this.workflowStatisticsManager = workflowStatisticsManager;
    }

    public WorkflowStatisticsManager getWorkflowStatisticsManager() {
        // Handed to the view as is.
        return workflowStatisticsManager;
    }

    public String getDocoUrl() {
        return docoUrl;
    }

    public void setWorkflowSearchService(WorkflowSearchService workflowSearchService) {
        this.workflowSearchService = workflowSearchService;
    }

    public WebResourceManagerCompat getWebResourceManagerCompat() {
        return webResourceManagerCompat;
    }
}
