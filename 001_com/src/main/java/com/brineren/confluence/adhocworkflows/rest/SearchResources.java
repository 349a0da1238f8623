/*
 * Serves a user search under /search/user, answering in XML or JSON. Access depends on the calling
 * user holding view permission on the people directory. The matching itself is delegated to a
 * CrowdSearchManager built once in the constructor from the injected services, and any failure is
 * logged and reported as a bad request.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.brineren.confluence.users.CrowdSearchManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/search")
public class SearchResources {
    private static final Logger log = Logger.getLogger(SearchResources.class);

    public static final int MAX_RESULTS = 15;

    private final PermissionManager permissionManager;
    protected final CrowdSearchManager crowdSearchManager;

    public SearchResources(CrowdService crowdService, UserAccessor userAccessor, PermissionManager permissionManager, WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager, UserSearchManager userSearchManager) {
        this.permissionManager = permissionManager;
        // The Crowd service, user accessor and advanced configuration go only into this search
        // manager; the resource keeps no other reference to them.
        this.crowdSearchManager = new CrowdSearchManager(workflowAdvancedConfigurationManager, crowdService, userAccessor, userSearchManager);
    }

    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Path("/user")
    public Response doUserSearch(@QueryParam("query") String query, @QueryParam("users") String users, @QueryParam("groups") String groups, @QueryParam("excludedUsers") String excludedUsers) {
        try {
            // The check uses the user bound to the current request thread; a query parameter
            // missing from the URL arrives as null and is passed to userSearch unchanged.
            if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, PermissionManager.TARGET_PEOPLE_DIRECTORY)) {
                return Response.ok(crowdSearchManager.userSearch(query, users, groups, excludedUsers)).build();
            } else
                return Response.status(Response.Status.FORBIDDEN).build();
        } catch (Exception e) {
            // Any exception, whether from the permission check or the search, lands here: all four
            // raw parameters are logged with the stack trace and the client gets 400 with no body.
            log.error("Error performing user search with => query: " + query + " | userFilter: " + users + " | groupFilter: " + groups + " | excludedUsers: " + excludedUsers, e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

    }

}
