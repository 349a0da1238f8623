/*
 * Exposes REST endpoints under /publishing for a setup where a draft space publishes into a public
 * space. The configuration manager maps a space to its public and source space keys. Those keys
 * decide whether a space counts as draft, which page info is built, and whether a page can be
 * published. Page and space info endpoints check VIEW permission for the thread's user and answer
 * 404 when it is missing. The configuration endpoints instead call
 * checkSpacePublishingOrCopyPermissions and answer 403 with the exception message. publishPage
 * ends by calling getInfo, so its success body is the same payload as GET /{pageId}, read after
 * the publish.
 */
package com.brineren.confluence.publishing.rest;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.AbstractPageService;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.PublishingUserException;
import com.brineren.confluence.publishing.event.PagePublishedActionEvent;
import com.brineren.confluence.publishing.license.AdhocPublishingLicenseManager;
import com.brineren.confluence.publishing.rest.model.DraftPageInfo;
import com.brineren.confluence.publishing.rest.model.PagePublishingInfo;
import com.brineren.confluence.publishing.rest.model.PublishSpaceRequest;
import com.brineren.confluence.publishing.rest.model.PublishSpaceResponse;
import com.brineren.confluence.publishing.rest.model.PublishedPageInfo;
import com.brineren.confluence.publishing.rest.model.SpaceInfo;
import com.brineren.confluence.publishing.space.configuration.model.PublishSpaceData;
import com.brineren.confluence.publishing.space.configuration.services.PublishingSpaceService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ("/publishing")
public class PublishingResources {
    private final static Logger log = LoggerFactory.getLogger(PublishingResources.class);

    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final InternalPublishingManager publishingManager;
    private final InternalPublishingConfigurationManager publishingConfigurationManager;
    private final AbstractPageService abstractPageService;
    private final AdhocPublishingLicenseManager licenseManager;
    private final SpaceManager spaceManager;
    private final PublishingSpaceService publishingSpaceService;
    private final EventPublisher eventPublisher;

    public PublishingResources(PageManager pageManager, PermissionManager permissionManager,
                               InternalPublishingConfigurationManager publishingConfigurationManager,
                               InternalPublishingManager publishingManager,
                               AbstractPageService abstractPageService,
                               AdhocPublishingLicenseManager licenseManager,
                               SpaceManager spaceManager,
                               PublishingSpaceService publishingSpaceService,
                               EventPublisher eventPublisher) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.publishingManager = publishingManager;
        this.abstractPageService = abstractPageService;
        this.licenseManager = licenseManager;
        this.spaceManager = spaceManager;
        this.publishingSpaceService = publishingSpaceService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Check if a space is configured for publishing
     * @param spaceKey the space we are checking if is configured.
     * @return The publishing info for the space.
     */
    @Produces (MediaType.APPLICATION_JSON)
    @Path ("/space/{spaceKey}")
    @GET
    public Response getSpaceInfo(@PathParam ("spaceKey") String spaceKey) {

        User user = AuthenticatedUserThreadLocal.get();

        if (StringUtils.isNotBlank(spaceKey) && spaceManager.getSpace(spaceKey) != null) {
            // A space the user cannot view answers 404, the same as an unknown key, rather than
            // 403.
            if (!permissionManager.hasPermission(user, Permission.VIEW, spaceManager.getSpace(spaceKey))) {
                return Response.status(Response.Status.NOT_FOUND).build();
            } else {
                Space space = spaceManager.getSpace(spaceKey);
                String destSpaceKey = publishingConfigurationManager.getPublicSpaceKey(space);
                // A space counts as draft only when it has a non-blank public space key. Otherwise
                // SpaceInfo keeps its defaults and the watermark setting is not read at all.
                boolean existDestSpace = StringUtils.isNotBlank(destSpaceKey);
                SpaceInfo spaceInfo = new SpaceInfo();
                if (existDestSpace) {
                    spaceInfo.setDraft(true);
                    spaceInfo.setWatermark(publishingConfigurationManager.isDraftWatermark(space));
                }
                return Response.ok(spaceInfo).build();
            }
        } else {
            // Unknown spaces answer 404, the same as spaces the user cannot view
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @Produces (MediaType.APPLICATION_JSON)
    @Path ("/{pageId}")
    @GET
    public Response getInfo(@PathParam ("pageId") long pageId) {
        // Both parts start as null and are filled only when the matching space relation exists, so
        // the response can carry either part, both or neither.
        PagePublishingInfo pagePublishingInfo = new PagePublishingInfo();
        DraftPageInfo draftPageInfo = null;
        PublishedPageInfo publishedPageInfo = null;
        AbstractPage page = pageManager.getAbstractPage(pageId);
        // A missing page and a page the user cannot view both give 404.
        if (page != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(),Permission.VIEW, page)) {
            // A page's space may act as a source (it has a public key), as a destination (it has a
            // source key), or as both; each key is checked on its own below.
            String sourceSpaceKey = publishingConfigurationManager.getSourceSpaceKey(page.getSpace());
            String destinationSpaceKey = publishingConfigurationManager.getPublicSpaceKey(page.getSpace());
            if (StringUtils.isNotBlank(destinationSpaceKey)) {
                Space destinationSpace = spaceManager.getSpace(destinationSpaceKey);
                // A configured key whose space no longer exists is skipped silently, and the draft
                // part stays null.
                if (destinationSpace != null) {
                    draftPageInfo = publishingManager.getDraftPageInfo(page, destinationSpace);
                }
            }

            if (StringUtils.isNotBlank(sourceSpaceKey)) {
                // The linked draft page is loaded by its stored id first. When that gives null,
                // the lookup falls back to a page matched by type and the source space key.
                long draftPageId = publishingManager.getDraftPageId(page);
                AbstractPage sourcePage = abstractPageService.loadById(draftPageId);
                if (sourcePage == null) {
                    sourcePage = abstractPageService.loadByTypeAndSpace(page, sourceSpaceKey);
                }
                // Published info is built either when the user can view the source page, or when
                // no source page was found but the user can view the source space. In the second
                // case sourcePage is passed as null.
                Space sourceSpace = spaceManager.getSpace(sourceSpaceKey);

                // User that cannot view the page on the source space will not see the version mark
                if (sourceSpace != null && (
                        permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, sourcePage) ||
                                (sourcePage == null &&
                                        permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, sourceSpace)
                                )
                        )) {
                    publishedPageInfo = publishingManager.getPublishedPageInfo(sourcePage, page, sourceSpace);
                }
            }

            // Both setters run even with null values, so absent parts appear as null in the JSON.
            pagePublishingInfo.setDraftPageInfo(draftPageInfo);
            pagePublishingInfo.setPublishedPageInfo(publishedPageInfo);

            return Response.ok(pagePublishingInfo).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }


    // updateComment is null when absent, and suppressNotifications defaults to false when the
    // query parameter is missing.
    @Produces (MediaType.APPLICATION_JSON)
    @Consumes (MediaType.APPLICATION_JSON)
    @Path("/{pageId}/publish")
    @POST
    public Response publishPage(
            @PathParam("pageId") long pageId,
            @QueryParam("updateComment") String updateComment,
            @DefaultValue("false") @QueryParam("suppressNotifications") boolean suppressNotifications
    ) {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        // Only VIEW permission on the page is checked here, not edit; any further gate is
        // canPublishPage together with the license check below.
        if (page != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(),Permission.VIEW, page)) {
            String destinationSpaceKey = publishingConfigurationManager.getPublicSpaceKey(page.getSpace());
            // canPublishPage receives the page's own space key and its configured public key,
            // which may be null or blank. A false result or a missing license gives 403.
            if (publishingManager.canPublishPage(page.getSpaceKey(), destinationSpaceKey) && licenseManager.isLicensed()) {
                try {
                    // The publish step does no permission checks of its own, so the conditions
                    // above are the only ones applied on this path.
                    publishingManager.publishPageWithoutCheckingPermissions(page, updateComment, suppressNotifications);
                } catch (Exception e) {
                    log.error("Error when publishing page: "+page, e);
                    // The failure is logged with the page and answered as 500 with no body; the
                    // event below is not published in that case.
                    return Response.serverError().build();
                }
                // The event is published only after a successful publish, and before the info is
                // read back.
                eventPublisher.publish(new PagePublishedActionEvent());
                // Answers with the page's info after publishing, through the same checks and
                // lookups as the GET endpoint.
                return getInfo(pageId);
            } else {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * Get the configuration for the given space
     * @param spaceKey the key of the source space
     * @return The stored space configuration
     */
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/publish/space/{spaceKey}")
    @GET
    public Response getPublishSpaceOptions(@PathParam("spaceKey") String spaceKey) {

        // getSpace returns null both for a blank key and for an unknown key, so both end in 404.
        Space space = getSpace(spaceKey);
        if (space == null) {
            log.error("Error getting the space for the given space key: " + spaceKey);
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        try {
            // Any PublishingUserException from this check becomes a 403 whose body is the
            // exception message.
            publishingManager.checkSpacePublishingOrCopyPermissions(space, null, false);
        } catch (PublishingUserException ex) {
            log.error("Error getting Publish Space configuration: " + ex.getMessage());
            return Response.status(Response.Status.FORBIDDEN).entity(ex.getMessage()).build();
        }

        // The stored configuration is returned as it is, wrapped by buildRestPublishSpace.
        PublishSpaceData publishSpaceData = publishingSpaceService.getPublishSpaceConfiguration(space);
        return buildRestPublishSpace(publishSpaceData);
    }

    /**
     * Update the configuration for the given space
     * @param spaceKey the key of the source space
     * @param publishSpaceRequest object to transfer space information
     * @return an empty OK response when the configuration was saved
     */
    @Produces (MediaType.APPLICATION_JSON)
    @Consumes (MediaType.APPLICATION_JSON)
    @Path("/publish/space/{spaceKey}")
    @POST
    public Response updatePublishSpaceOptions(
            @PathParam ("spaceKey") String spaceKey,
            PublishSpaceRequest publishSpaceRequest) {

        Space space = getSpace(spaceKey);
        if (space == null) {
            log.error("Error getting the space for the given space key: " + spaceKey);
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        try {
            // The update uses the same permission gate as the read endpoint, so anyone able to
            // read the configuration can also change it.
            publishingManager.checkSpacePublishingOrCopyPermissions(space, null, false);
        } catch (PublishingUserException ex) {
            log.error("Error getting Publish Space configuration: " + ex.getMessage());
            return Response.status(Response.Status.FORBIDDEN).entity(ex.getMessage()).build();
        }

        try {
            // The public space is taken from the same request data and passed as a separate
            // argument. A missing body or missing publish data throws inside this try, so it ends
            // as a 500 carrying the exception message rather than a 400.
            publishingSpaceService.updatePublishSpaceConfiguration(space, publishSpaceRequest.getPublishSpaceData().getPublicSpace(), publishSpaceRequest.getPublishSpaceData());
        } catch (Exception ex) {
            log.error("There has been an error saving the publish space configuration: " + ex.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage()).build();
        }
        // Success returns 200 with no entity; callers must read the configuration again to see
        // what was stored.
        return Response.ok().build();
    }

    // Wraps the data in PublishSpaceResponse and sets the JSON content type explicitly on the
    // response.
    private Response buildRestPublishSpace(PublishSpaceData publishSpaceData) {
        PublishSpaceResponse publishSpace = new PublishSpaceResponse();
        publishSpace.setPublishSpaceData(publishSpaceData);
        return Response.ok().entity(publishSpace).type("application/json").build();
    }

    // Blank or null keys return null without querying SpaceManager, so callers need only one null
    // check.
    private Space getSpace(String spaceKey) {
        if (!StringUtils.isNotBlank(spaceKey)) {
            return null;
        }
        return spaceManager.getSpace(spaceKey);
    }

}
