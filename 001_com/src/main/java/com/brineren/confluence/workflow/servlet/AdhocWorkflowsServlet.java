/*
 * Concrete workflow servlet. For the "addapproval" action on a licensed install it loads the
 * space's default approval workflow onto the requested page. For every action it then renders the
 * workflow template with an empty context.
 */
package com.brineren.confluence.workflow.servlet;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.WorkflowService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Servlet to handle Workflow actions
 *
 *
 */
public class AdhocWorkflowsServlet extends AbstractAdhocWorkflowsHttpServlet {
    private static final Logger log = Logger.getLogger( AdhocWorkflowsServlet.class );

    /**
     * Action word compared with the URI segment that the base class takes from after
     * "/adhocworkflows/".
     */
    public static final String ADDAPPROVAL_ACTION = "addapproval";

    private WorkflowService workflowService;
    private WorkflowHandler workflowHandler;
    private AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager;

    public AdhocWorkflowsServlet(
            final TemplateRenderer templateRenderer,
            final LoginUriProvider loginUriProvider,
            final PageManager pageManager,
            final WorkflowService workflowService,
            final WorkflowHandler workflowHandler,
            final WorkflowPermissionManager workflowPermissionManager,
            @Qualifier(value = "adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager
            ) {
        super( templateRenderer, loginUriProvider, pageManager, workflowPermissionManager );
        this.workflowService = workflowService;
        this.workflowHandler = workflowHandler;
        this.adhocWorkflowsLicenseManager = adhocWorkflowsLicenseManager;
    }

    @Override
    public void doAction(HttpServletRequest req, HttpServletResponse resp, String action, AbstractPage page, ConfluenceUser user) throws WorkflowException, IOException {
        // All three conditions must hold: the action matches, the page was found, and the license
        // check passes. Otherwise no workflow is loaded, but the template is still rendered.
        if (ADDAPPROVAL_ACTION.equals(action) && page != null && adhocWorkflowsLicenseManager.isLicensed()) {
            // The default approval markup is chosen per space, using the page's space key.
            workflowService.loadWorkflow(page, workflowHandler.getDefaultApprovalWorkflowMarkup(page.getSpaceKey()));
        }
        // render later resets the content type to "text/html; charset=UTF-8" before it writes the
        // body, so this value is replaced.
        resp.setContentType("text/html");
        final Map<String, Object> context = new HashMap<String, Object>();
        render(req, resp, "/templates/com/brineren/workflow/remote/templates/vm/workflow.vm", context);
    }
}
