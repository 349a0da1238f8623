/*
 * REST endpoints under /approval that approve, reject, assign and unassign a named approval on a
 * page, and read or replace a space's approval roles as JSON. Each page action wraps one
 * ApprovalService call in an anonymous WorkflowCommand that is run for the page id, and answers
 * with the page status from getStatus. The role endpoints check, in order, the space key, that the
 * space exists, the JSON (replace only) and a space permission of the current user, before they
 * reach ApprovalRolesManager. The shared managers live in AbstractAdhocResources, and only the
 * three approval-specific ones are kept here.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Entity;
import com.brineren.confluence.adhocworkflows.rest.model.ApprovalRequest;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.adhocworkflows.rest.model.Users;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewPagePermissionRequired;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.JsonSerialiserUtil;
import com.brineren.confluence.workflow.ApprovalRolesManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.ApprovalService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.Assignee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("/approval")
public class ApprovalResources extends AbstractAdhocResources {

  private static final Logger log = Logger.getLogger(ApprovalResources.class);

  protected final ApprovalRolesManager approvalRolesManager;
  protected final ApprovalService approvalService;
  protected final UserAccessor userAccessor;

  /**
   * Most collaborators go to the superclass; the last three are stored here because only this
   * class uses them.
   */
  public ApprovalResources(PageManager pageManager, PermissionManager permissionManager,
      WorkflowPermissionManager workflowPermissionManager, SpaceManager spaceManager,
      SpacePermissionManager spacePermissionManager, AccessModeService accessModeService,
      WorkflowsFeatureManager workflowsFeatureManager, WorkflowConfigurationManager workflowConfigurationManager,
      WorkflowHandler workflowHandler, UserSearchManager userSearchManager, BootstrapManager bootstrapManager,
      ApprovalRolesManager approvalRolesManager, ApprovalService approvalService, UserAccessor userAccessor, ComalaI18nBean comalaI18nBean) {
    super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager,
        accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler,
        userSearchManager, bootstrapManager, comalaI18nBean);
    this.approvalRolesManager = approvalRolesManager;
    this.approvalService = approvalService;
    this.userAccessor = userAccessor;
  }

  /**
   * Approve and reject share approveOrReject and differ only in the flag they pass.
   */
  @POST
  @Consumes("application/json")
  @Produces("application/json")
  @Path("/{pageId}/approve/")
  public Response approve(@PathParam("pageId") long pageId, final ApprovalRequest request) {
    return approveOrReject(pageId, request, true);
  }

  @POST
  @Consumes("application/json")
  @Produces("application/json")
  @Path("/{pageId}/reject/")
  public Response reject(@PathParam("pageId") long pageId, final ApprovalRequest request) {
    return approveOrReject(pageId, request, false);
  }

  @ViewPagePermissionRequired
  private Response approveOrReject(long pageId, final ApprovalRequest request, final boolean approve) {
    WorkflowCommand cmd = new WorkflowCommand() {
      protected Response doInCommand(AbstractPage apg) throws WorkflowException {
        if (approve) {
          // The request's name, user, password and note go through unchanged; the service decides
          // whether the approval exists and whether the credentials are accepted.
          approvalService.approve(apg, request.getName(), request.getUser(), request.getPassword(), request.getNote());
        } else {
          approvalService.reject(apg, request.getName(), request.getUser(), request.getPassword(), request.getNote());
        }
        // The response is the page status after the change, so the caller sees the new state
        // without another request.
        return getStatus(apg, false);
      }
    };
    return cmd.execute(pageId);
  }

  @ViewPagePermissionRequired
  @POST
  @Consumes("application/json")
  @Produces("application/json")
  @Path("/{pageId}/assign/")
  public Response assign(@PathParam("pageId") long pageId, final ApprovalRequest request) {
    WorkflowCommand cmd = new WorkflowCommand() {
      public Response doInCommand(AbstractPage apg) throws WorkflowException {
        // Each assignee is assigned in a separate service call in list order; with an empty list
        // no call is made and the current status is still returned.
        for (Assignee assignee : request.getAssignees()) {
          approvalService.assign(apg, request.getName(), assignee, request.getNote());
        }
        return getStatus(apg, false);
      }
    };
    return cmd.execute(pageId);
  }

  @ViewPagePermissionRequired
  @POST
  @Consumes("application/json")
  @Produces("application/json")
  @Path("/{pageId}/unassign/")
  public Response unassign(@PathParam("pageId") long pageId, final ApprovalRequest request) {
    WorkflowCommand cmd = new WorkflowCommand() {
      public Response doInCommand(AbstractPage apg) throws WorkflowException {
        // Unlike assign, only each assignee's username is passed to the service.
        for (Assignee assignee : request.getAssignees()) {
          approvalService.unassign(apg, request.getName(), assignee.username, request.getNote());
        }
        return getStatus(apg, false);
      }
    };
    return cmd.execute(pageId);
  }

  /**
   * Copies the name of each entity into a list presized to the collection's size, keeping
   * iteration order.
   */
  private List<String> asStringList(Collection<? extends Entity> entityCollection) {
    List<String> stringCollection = new ArrayList<>(entityCollection.size());
    for (Entity entity : entityCollection) {
      stringCollection.add(entity.getName());
    }
    return stringCollection;
  }

  /**
   * Turns search hits into REST users, skipping hits whose type is null and hits whose "username"
   * field matches no user; for example, three hits with one null type and one unknown name give a
   * Users holding one user.
   */
  private Users searchResultsToRestUsers(final SearchResults searchResults) {
    if (searchResults == null) {
      // A null result set gives an empty Users rather than null, so callers can serialise it
      // directly.
      return new Users(); // empty
    } else {
      List<User> users = new ArrayList<>(searchResults.size());
      for (SearchResult result : searchResults) {
        if (result.getType() != null) {
          final ConfluenceUser user = userAccessor.getUserByName(result.getField("username"));
          if (user != null) {
            final User restUser = userSearchManager.makeUser(user, null);
            users.add(restUser);
          }
        }
      }

      return new Users(users);
    }
  }

  @POST
  @Consumes("application/json")
  @Path("/{spaceKey}/roles/")
  public Response replaceApprovalRoles(@PathParam("spaceKey") final String spaceKey, final String jsonApprovalRoles) {
    // Blank covers null, empty and whitespace-only keys, which are rejected with 400 before any
    // lookup.
    if (StringUtils.isBlank(spaceKey)) {
      return Response.status(Response.Status.BAD_REQUEST).entity("The Space key parameter is mandatory.").build();
    }

    final Space space = spaceManager.getSpace(spaceKey);
    if (space == null) {
      return Response.status(Response.Status.NOT_FOUND).entity("The provided Space key: " + spaceKey + " does not match to any existing Space").build();
    }

    // A blank body skips the validity check and is handed to replaceApprovalRoles as is; only
    // non-blank text must parse as JSON.
    if (StringUtils.isNotBlank(jsonApprovalRoles) && !JsonSerialiserUtil.isJSONValid(jsonApprovalRoles)) {
      return Response.status(Response.Status.BAD_REQUEST).entity("The provided JSON is not valid").build();
    }

    // Because this check comes after the JSON check, a caller without the permission who sends
    // invalid JSON gets 400, not 403.
    if (!spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, AuthenticatedUserThreadLocal.get())) {
      return Response.status(Response.Status.FORBIDDEN).entity("Space admin privileges are required to perform this operation.").build();
    }

    // Success returns 200 with no body.
    approvalRolesManager.replaceApprovalRoles(spaceKey, jsonApprovalRoles);
    return Response.ok().build();
  }

  @GET
  @Produces("application/json")
  @Path("/{spaceKey}/roles/")
  public Response getApprovalRoles(@PathParam("spaceKey") String spaceKey) {
    if (StringUtils.isBlank(spaceKey)) {
      return Response.status(Response.Status.BAD_REQUEST).entity("The Space key parameter is mandatory.").build();
    }

    final Space space = spaceManager.getSpace(spaceKey);
    if (space == null) {
      return Response.status(Response.Status.NOT_FOUND).entity("The provided Space key: " + spaceKey + " does not match to any existing Space").build();
    }

    // Reading needs only VIEWSPACE, while replacing needs SETSPACEPERMISSIONS.
    if (!spacePermissionManager.hasPermission("VIEWSPACE", space, AuthenticatedUserThreadLocal.get())) {
      return Response.status(Response.Status.FORBIDDEN).entity("View space privileges are required to perform this operation.").build();
    }

    // The stored JSON string is returned as is and marked application/json, with no parsing in
    // between.
    String jsonValue = approvalRolesManager.retrieveApprovalRoles(spaceKey);
    return Response.ok().entity(jsonValue).type("application/json").build();
  }
}
