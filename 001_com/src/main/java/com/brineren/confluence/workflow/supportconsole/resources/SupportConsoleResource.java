/*
 * REST endpoint that gives an administrator a downloadable support archive for a space, optionally
 * with one page's data. getSupportFile first checks the space key and the optional page id itself.
 * It answers 400 for a missing space, an unresolvable page id, or a page that belongs to another
 * space. It then runs an anonymous RestCommand bound to the space key, so the ADMINISTER check
 * applies to that space, and streams the zip built by SupportConsoleService. Failures during
 * generation return a JSON 500.
 */
package com.brineren.confluence.workflow.supportconsole.resources;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.supportconsole.service.SupportConsoleService;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.nio.file.Files;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/support/")
public class SupportConsoleResource extends AbstractRestSupportConsoleResource {
    private static final Logger log = LoggerFactory.getLogger(SupportConsoleResource.class);
    private final SupportConsoleService supportConsoleService;
    /**
     * This class keeps its own reference; the base class holds a separate spaceManager, which it
     * uses for the permission target.
     */
    private final SpaceManager spaceManager;
    private final PageManager pageManager;


    /**
     * Framework constructor; the implicit super() also looks up the base-class managers from the
     * plugin container.
     */
    @Inject
    public SupportConsoleResource() {
        supportConsoleService = PluginContainerManager.getComponent(SupportConsoleService.class);
        spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
        pageManager = PluginContainerManager.getComponent(PageManager.class);
    }

    /**
     * Spring constructor. The Confluence managers are imported from the host, and the space
     * manager is passed both to the base class and to this class.
     */
    @Autowired
    public SupportConsoleResource(SupportConsoleService supportConsoleService,
                                  @ComponentImport SpaceManager spaceManager,
                                  WorkflowsFeatureManager workflowsFeatureManager,
                                  @ComponentImport PermissionManager permissionManager,
                                  @ComponentImport PageManager pageManager
    ) {
        super(permissionManager, workflowsFeatureManager, spaceManager);
        this.supportConsoleService = supportConsoleService;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
    }

    /**
     * The 400 checks run before the permission check inside RestCommand, so an unknown space key
     * returns 400 even to a non-administrator.
     */
    @ReadOnlyAccessAllowed
    @GET
    @Path("/{spaceKey}")
    @PermissionRequired("ADMINISTER")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Support file is generated and returned"),
            @ApiResponse(code = 403, message = "User is not administrator"),
            @ApiResponse(code = 400, message = "Space key is null or does not exists"),
            @ApiResponse(code = 500, message = "Cannot generate support data")
    })
    public Response getSupportFile(@PathParam("spaceKey") String spaceKey,
                                   @QueryParam("pageId") String pageId,
                                   @QueryParam("storageFormat") boolean hasStorageFormat) {

        final Space space = spaceManager.getSpace(spaceKey);
        final AbstractPage page = getPageFromParameter(pageId);

        if (space == null)
            return Response.status(Response.Status.BAD_REQUEST).build();

        // A non-blank pageId that resolves to no page gives 400. For example, "abc" or "0" parse
        // to 0, become null and end up here. A blank or absent pageId means a space-only report.
        if (StringUtils.isNotBlank(pageId) && page == null)
            return Response.status(Response.Status.BAD_REQUEST).build();

        // The page must belong to the requested space, because the permission check below is made
        // only against the space.
        if (page != null && !StringUtils.equals(space.getKey(), page.getSpaceKey()))
            return Response.status(Response.Status.BAD_REQUEST).build();

        // The anonymous subclass is declared in this method, so validate finds
        // PermissionRequired("ADMINISTER") on getSupportFile and checks it against spaceKey's
        // space.
        return new RestCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    // The archive is fully built on disk before the response starts, so generation
                    // errors can still become a 500 here.
                    java.nio.file.Path supportFile = supportConsoleService.getSupportFile(space, page, hasStorageFormat);
                    // The file is copied to the client only when the framework writes the entity.
                    StreamingOutput stream = outputStream -> Files.copy(supportFile, outputStream);
                    // The length comes from the finished zip, and the attachment filename is the
                    // zip's own file name.
                    return Response.ok(stream, MediaType.APPLICATION_OCTET_STREAM)
                            .header("Content-Length", String.valueOf(Files.size(supportFile)))
                            .header("Content-Disposition", "attachment; filename=" + supportFile.getFileName().toString())
                            .build();
                } catch (Exception e) {
                    // Handled here so the client gets the escaped message instead of the generic
                    // handler in execute.
                    log.error(e.getMessage(), e);
                    JSONObject error = new JSONObject();
                    error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    error.put("message", e.getMessage() != null ? StringEscapeUtils.escapeHtml4(e.getMessage()) : "Internal server error");
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    /**
     * Returns null for a missing, blank, non-numeric or zero id, because NumberUtils.toLong yields
     * 0 for all of these. Otherwise it returns the page manager's result, which may also be null.
     */
    private AbstractPage getPageFromParameter(String pageIdAsString) {
        long pageId = NumberUtils.toLong(pageIdAsString);
        if (pageId == 0) return null;
        return pageManager.getAbstractPage(pageId);
    }

}
