/*
 * Exposes two JSON endpoints under /forms: one looks up a user by name through the shared user
 * search manager, and the other writes submitted form fields onto a page as workflow parameters.
 * The collaborators used here are held by AbstractAdhocResources, which this class only feeds
 * through its constructor. Form submission runs inside a WorkflowCommand, so the page-level work
 * happens in doInCommand, and the response it returns is what the endpoint sends back.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.adhocworkflows.rest.model.FormRequest;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@WorkflowsAppRequired
@Path("/forms")
public class FormsResources extends AbstractAdhocResources {
    private static final Logger log = Logger.getLogger(FormsResources.class);

    /**
     * Hands every injected collaborator straight to the base class in the same order; fields used
     * below, such as userSearchManager and workflowHandler, come from there.
     */
    public FormsResources(PageManager pageManager,
                          PermissionManager permissionManager,
                          WorkflowPermissionManager workflowPermissionManager,
                          SpaceManager spaceManager,
                          SpacePermissionManager spacePermissionManager,
                          AccessModeService accessModeService,
                          WorkflowsFeatureManager workflowsFeatureManager,
                          WorkflowConfigurationManager workflowConfigurationManager,
                          WorkflowHandler workflowHandler, UserSearchManager userSearchManager,
                          BootstrapManager bootstrapManager, ComalaI18nBean comalaI18nBean) {

        super(pageManager, permissionManager, workflowPermissionManager, spaceManager,
                spacePermissionManager, accessModeService, workflowsFeatureManager,
                workflowConfigurationManager, workflowHandler, userSearchManager, bootstrapManager, comalaI18nBean);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/user/{userName}")
    public Response getUser(@PathParam("userName") String userName) {
        User user = this.userSearchManager.makeUser(userName);
        // A null result is answered with 304 Not Modified and no body, so a caller sees 304 rather
        // than an error status when makeUser yields no user.
        if (user != null)
            return Response.ok(user).build();
        else
            return Response.notModified().build();
    }

    @EditPagePermissionRequired
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{pageId}/submit")
    public Response submitForm(@PathParam("pageId") long pageId, final FormRequest formRequest) {
        // Declared as a local class so it can read the final formRequest parameter; calling
        // execute(pageId) on it supplies the page that doInCommand works on.
        class SubmitFormCommand extends WorkflowCommand {
            @Override
            public Response doInCommand(AbstractPage page) throws WorkflowException {
                // Each field becomes one workflow parameter keyed by its id, set in the order the
                // request lists them; an empty field list sets nothing and goes straight to the
                // status.
                for (FormRequest.Field field : formRequest.getFields()) {
                    workflowHandler.setParameter(page, field.getId(), field.getValue());
                }
                // The response body is the page's workflow status read after all parameters are
                // set, built by the inherited getStatus with its flag false.
                return getStatus(page, false);
            }
        }
        return new SubmitFormCommand().execute(pageId);
    }
}
