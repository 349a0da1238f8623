/*
 * Exposes a deprecated POST endpoint at /markup/parse that accepts workflow markup as plain text,
 * passes it to a markup converter and returns the parsed result as JSON. A parse failure reported
 * as a WorkflowException becomes a 400 response whose body is the exception message.
 */
package com.brineren.confluence.workflow.rest.resources;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.rest.accessor.WorkflowMarkupConverter;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupResponse;
import com.brineren.confluence.workflow.spaceadmin.WorkflowSpaceAdminService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.template.WorkflowTemplateManager;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;

@WorkflowsAppRequired
@Deprecated
@Path("/markup")
@Produces({ MediaType.APPLICATION_JSON })
public class WorkflowMarkupResource extends AbstractAdminRestResource {

    private final static Logger log = Logger.getLogger(WorkflowMarkupResource.class);
    // Does the actual parsing. It is the only collaborator this class keeps itself; the
    // constructor hands the rest to the base class.
    private final WorkflowMarkupConverter workflowMarkupConverter;

    public WorkflowMarkupResource(final WorkflowSpaceAdminService workflowSpaceAdminService,
            final PermissionManager permissionManager, final SpaceManager spaceManager,
            @Qualifier("workflowTemplateManager") final WorkflowTemplateManager workflowTemplateManager,
            final AdhocWorkflowDao adhocWorkflowDao, final WorkflowsFeatureManager workflowsFeatureManager,
            final PageManager pageManager, final WorkflowMarkupConverter workflowMarkupConverter) {
        // All seven services go to the base class unchanged, in the order its constructor expects.
        super(workflowSpaceAdminService, permissionManager, spaceManager, workflowTemplateManager, adhocWorkflowDao,
                workflowsFeatureManager, pageManager);
        this.workflowMarkupConverter = workflowMarkupConverter;
    }

    // @ReadOnlyAccessAllowed lets this call run while the site is in read-only mode. @TypeHint
    // documents the request body as a String.
    @POST
    @ReadOnlyAccessAllowed
    @Path("/parse")
    @Consumes(MediaType.TEXT_PLAIN)
    @TypeHint(String.class)
    public Response parse(String markup) {
        try {
            log.debug("Starting REST parse markup service");
            // A null or empty body goes straight to the converter, so how it is handled depends on
            // parseWorkflow.
            WorkflowMarkupResponse response = workflowMarkupConverter.parseWorkflow(markup);
            log.debug("Ended successfully REST parse markup service");
            return Response.ok(response).build();
        } catch (WorkflowException e) {
            // Only WorkflowException is mapped here. Any other exception propagates to the JAX-RS
            // runtime instead of producing a 400.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }
}
