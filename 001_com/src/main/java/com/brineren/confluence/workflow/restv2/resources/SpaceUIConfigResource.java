/*
 * Stores and returns per-space report column settings at /spaceui/{spaceKey}. Each endpoint runs
 * inside a RestSpaceCommand, so the permission named on the method is checked against the space
 * for that key before the DAO is touched. Failures are then answered with the JSON error responses
 * built by the base class. Neither the class nor its methods carries an edition annotation, so
 * validation checks only the space permission.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.SpaceUIConfigDao;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.report.RestSpaceReportColumn;
import com.brineren.confluence.workflowreports.model.SpaceReportSettings;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/spaceui")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SpaceUIConfigResource extends AbstractRestResource {
    private final SpaceUIConfigDao spaceUIConfigDao;
    @Inject
    public SpaceUIConfigResource() {
        // Only the DAO is looked up here; the implicit super() call looks up the shared managers.
        this.spaceUIConfigDao = PluginContainerManager.getComponent(SpaceUIConfigDao.class);
    }

    @Autowired
    public SpaceUIConfigResource(@ComponentImport PermissionManager permissionManager, @ComponentImport SpaceManager spaceManager,
                                  @ComponentImport PageManager pageManager, WorkflowMarkupManager workflowMarkupManager,
                                  WorkflowsFeatureManager workflowsFeatureManager, SpaceUIConfigDao spaceUIConfigDao, ComalaI18nBean comalaI18nBean) {
        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);
        this.spaceUIConfigDao = spaceUIConfigDao;
    }

    @PUT
    @PermissionRequired("ADMINISTER")
    @Path("/{spaceKey}")
    public Response saveSpaceUIConfig(@PathParam("spaceKey") String spaceKey, List<RestSpaceReportColumn> spaceReportColumns) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                // The posted columns are wrapped, stored under the space key, and then echoed back
                // in their REST form, so the response shows what was saved.
                SpaceReportSettings spaceReportSettings = new SpaceReportSettings(spaceReportColumns);
                spaceUIConfigDao.setSpaceUIConfig(spaceKey, spaceReportSettings);
                return Response.ok(spaceReportSettings.getRestSettings(), MediaType.APPLICATION_JSON).build();
            }
        }.execute();

    }

    @GET
    @PermissionRequired(value = {"VIEW"})
    @Path("/{spaceKey}")
    public Response getWorkflowReportSettings(@PathParam("spaceKey") String spaceKey) {

        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                // Returns whatever the DAO holds for the key, converted to its REST form.
                SpaceReportSettings spaceReportSettings = spaceUIConfigDao.getSpaceUIConfig(spaceKey);
                return Response.ok(spaceReportSettings.getRestSettings(), MediaType.APPLICATION_JSON).build();
            }
        }.execute();

    }
}
