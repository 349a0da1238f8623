/*
 * Serves JSON reports of pages that are out of sync between a space and its publishing
 * counterpart. Each handler looks up the space key through SpaceManager and checks VIEW permission
 * for the user bound to the current thread. A blank key, an unknown key and a space the user
 * cannot view all answer 404 with no body, so callers cannot tell these cases apart. The draft
 * report passes paging straight to PublishingSpaceReportManager. The public report is unpaged, and
 * when it is empty it returns a localized message in place of the list. Errors become 400 for
 * user-facing failures and 500 with a generic text otherwise.
 */
package com.brineren.confluence.publishing.reports.rest;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.DefaultPublishingConfigurationManager;
import com.brineren.confluence.publishing.PublishingUserException;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.reports.PublishingSpaceReportManager;
import com.brineren.confluence.publishing.reports.model.OutOfSyncPagesBatchResponse;
import com.brineren.confluence.publishing.utils.ValueException;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/space")
public class PublishingReportingResources {
    private final static Logger log = LoggerFactory.getLogger(PublishingReportingResources.class);
    private final SpaceManager spaceManager;
    private final PublishingSpaceReportManager publishingSpaceReportManager;
    private final DefaultPublishingConfigurationManager publishingConfigurationManager;
    private final PermissionManager permissionManager;

    public PublishingReportingResources(
            PublishingSpaceReportManager publishingSpaceReportManager,
            SpaceManager spaceManager,
            PermissionManager permissionManager,
            DefaultPublishingConfigurationManager publishingConfigurationManager
    ) {
        this.spaceManager = spaceManager;
        this.publishingSpaceReportManager = publishingSpaceReportManager;
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.permissionManager = permissionManager;
    }

    /**
     * index and limit are primitive ints, so JAX-RS passes 0 for either one when it is absent from
     * the query string; no range check happens here before they reach the report manager.
     */
    @Produces (MediaType.APPLICATION_JSON)
    @Path ("/{spaceKey}/draft")
    @GET
    public Response getDraftSpaceChanges(@PathParam ("spaceKey") String spaceKey, @QueryParam ("index") int index, @QueryParam ("limit") int limit) {
        User user = AuthenticatedUserThreadLocal.get();

        if (StringUtils.isNotBlank(spaceKey) && spaceManager.getSpace(spaceKey) != null) {
            // The space is fetched again rather than reused from the check above, so each request
            // makes several getSpace calls for the same key.
            if (!permissionManager.hasPermission(user, Permission.VIEW, spaceManager.getSpace(spaceKey))) {
                return Response.status(Response.Status.NOT_FOUND).build();
            } else {
                try {
                    // The batch is returned unchanged as the 200 body; an empty result stays an
                    // empty list here, unlike the public report.
                    OutOfSyncPagesBatchResponse draftSpaceChangesBatch = publishingSpaceReportManager.getDraftOutOfSyncPagesList(spaceKey, index, limit);
                    return Response.ok(draftSpaceChangesBatch).build();
                } catch (PublishingUserException e) {
                    // PublishingUserException is treated as a client error, and its message goes
                    // into the response body inside an OutOfSyncPagesBatchResponse.
                    return Response.status(Response.Status.BAD_REQUEST).entity(new OutOfSyncPagesBatchResponse(e.getMessage())).build();
                } catch (Exception e) {
                    // The stack trace goes only to the log; the client gets the fixed text below,
                    // so no internal detail reaches the response.
                    log.error("", e);
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new OutOfSyncPagesBatchResponse("Internal Server Error. Check Logs.")).build();
                }
            }
        } else {
            // Unknown spaces answer 404, the same as spaces the user cannot view
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @Produces (MediaType.APPLICATION_JSON)
    @Path ("/{spaceKey}/public")
    @GET
    public Response getPublicSpaceChanges(@PathParam ("spaceKey") String spaceKey) {
        User user = AuthenticatedUserThreadLocal.get();
        if (StringUtils.isNotBlank(spaceKey) && spaceManager.getSpace(spaceKey) != null) {
            if (!permissionManager.hasPermission(user, Permission.VIEW, spaceManager.getSpace(spaceKey))) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } else {
            try {
                OutOfSyncPagesBatchResponse destinationSpaceChangesBatch = publishingSpaceReportManager.getPublicOutOfSyncPagesList(spaceKey);
                // An empty result is not sent as an empty list: it is swapped for a message naming
                // the destination space. For example, a space with no pending changes gets 200
                // with that text and no results.
                if (destinationSpaceChangesBatch.results.isEmpty()) {
                    String messageKey;
                    // The DELETEINDESTINATION option picks between two message keys, so the
                    // wording reflects whether deletions are also carried to the destination.
                    if (publishingConfigurationManager.isOption(spaceManager.getSpace(spaceKey), PublishingOption.DELETEINDESTINATION)) {
                        messageKey = "publishing.reporting.public.no.changes.delete";
                    } else {
                        messageKey = "publishing.reporting.public.no.changes";
                    }
                    String destinationSpaceKey = publishingConfigurationManager.getPublicSpaceKey(spaceManager.getSpace(spaceKey));
                    // The destination key comes from the publishing configuration of the source
                    // space, and its display name is the single argument put into the message.
                    Space destinationSpace = spaceManager.getSpace(destinationSpaceKey);
                    return Response.status(Response.Status.OK)
                            .entity(new OutOfSyncPagesBatchResponse(ConfluenceActionSupport.getTextStatic(messageKey, new Object[]{destinationSpace.getName()})))
                            .build();
                } else {
                    return Response.ok(destinationSpaceChangesBatch).build();
                }
            } catch (ValueException e) {
                // ValueException carries a message key, which is localized here, and an optional
                // value; that value is attached as the result list, or an empty list when it is
                // absent, so a 400 can still show the affected pages.
                return Response.status(Response.Status.BAD_REQUEST).entity(new OutOfSyncPagesBatchResponse(ConfluenceActionSupport.getTextStatic(e.getError().getMessage()), (List) e.getValue().orElse(Collections.emptyList()))).build();
            } catch (Exception e) {
                log.error("Error {}", e.getMessage(), e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new OutOfSyncPagesBatchResponse("Internal Server Error. Check Logs.")).build();
            }
        }
        } else {
            // Unknown spaces answer 404, the same as spaces the user cannot view
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
}
