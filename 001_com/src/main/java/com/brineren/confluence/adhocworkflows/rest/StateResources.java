/*
 * Serves the REST endpoints under /state that read and change a page's workflow state. Each
 * handler wraps its work in an anonymous WorkflowCommand: execute is given the page id from the
 * path, and doInCommand gets the AbstractPage and calls StateService. After each change, the
 * handler answers with getStatus(page, false), so the client receives the updated status in the
 * same response. Access rules are declared per method by the permission annotations, not checked
 * in the bodies. Every collaborator except the StateService is passed to the superclass.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.brineren.confluence.adhocworkflows.rest.model.StateRequest;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/state")
public class StateResources extends AbstractAdhocResources {
  private static final Logger log = Logger.getLogger(StateResources.class);
  /**
   * Every state read and write in this class goes through this service; it is set once in the
   * constructor and never replaced.
   */
  protected final StateService stateService;

  public StateResources(PageManager pageManager, PermissionManager permissionManager,
                        WorkflowPermissionManager workflowPermissionManager,
                        SpaceManager spaceManager, SpacePermissionManager spacePermissionManager,
                        AccessModeService accessModeService,
                        WorkflowsFeatureManager workflowsFeatureManager, WorkflowConfigurationManager workflowConfigurationManager,
                        WorkflowHandler workflowHandler,
                        UserSearchManager userSearchManager,
                        BootstrapManager bootstrapManager, StateService stateService, ComalaI18nBean comalaI18nBean) {
    // The superclass receives every dependency except stateService, which only this class keeps.
    super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager
    , accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler, userSearchManager, bootstrapManager, comalaI18nBean);
    this.stateService = stateService;
  }

  @GET
  @AnonymousAllowed
  @Produces(MediaType.APPLICATION_JSON)
  @ViewPagePermissionRequired
  @Path("/{pageId}")
  public Response getStatus(@PathParam("pageId") final long pageId, @QueryParam("publishedView") final boolean publishedView) {
    return new WorkflowCommand() {
      public Response doInCommand(final AbstractPage page) {
      return getStatus(page, publishedView);
      }
    }.execute(pageId);
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @WorkflowVisibilityPermissionsRequired
  @WorkflowsAppRequired
  @Path("/{pageId}/change")
  public Response changeState(@PathParam("pageId") final long pageId, final StateRequest request) {
    return new WorkflowCommand() {
      public Response doInCommand(final AbstractPage page) throws WorkflowException {
          // The state is set first and the status is read after it, so the response shows the new
          // state. A WorkflowException thrown by setState leaves doInCommand before any status is
          // built.
          stateService.setState(page, request.getName(), request.getNote());
          // Mutating endpoints always report the status with publishedView false, whatever view
          // the caller came from.
          return getStatus(page, false);
      }
    }.execute(pageId);
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @WorkflowVisibilityPermissionsRequired
  @Path("/{pageId}/expirydate")
  public Response updateExpiryDate(@PathParam("pageId") final long pageId, final StateRequest request) {
    return new WorkflowCommand() {
      @Override
      public Response doInCommand(final AbstractPage page) throws WorkflowException {
        // A request with no body is passed on as an empty expiry date string, so parseDate still
        // receives a String rather than the null request.
        stateService.updateExpiryDate(page, parseDate(request != null ? request.getExpiryDate() : ""));
        return getStatus(page, false);
      }
    }.execute(pageId);
  }

  @Deprecated
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @EditPagePermissionRequired
  @WorkflowsAppRequired
  @Path("/{pageId}/unassign")
  public Response unassign(@PathParam("pageId") final long pageId, final StateRequest request) {
    return new WorkflowCommand() {
      @Override
      public Response doInCommand(final AbstractPage page) throws WorkflowException {
        stateService.setState(page, request.getName(), request.getNote());
        return getStatus(page, false);
      }
    }.execute(pageId);
  }
}
