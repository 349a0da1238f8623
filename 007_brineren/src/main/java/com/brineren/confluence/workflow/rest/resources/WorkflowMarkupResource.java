/*
 * Exposes a POST endpoint at /markup/parse that takes plain-text workflow markup and returns the
 * converter's parsed WorkflowMarkupResponse as JSON. A WorkflowException thrown while parsing
 * becomes an HTTP 400 response whose body is the HTML-escaped exception message. Other exceptions
 * are not caught here. Apart from the converter, every constructor dependency is handed unchanged
 * to AbstractAdminRestResource.
 */
package com.brineren.confluence.workflow.rest.resources;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.rest.accessor.WorkflowMarkupConverter;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupResponse;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.template.WorkflowTemplateManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Deprecated
@WorkflowsAppRequired
@Path("/markup")
@Produces({ MediaType.APPLICATION_JSON})
public class WorkflowMarkupResource extends AbstractAdminRestResource {

    private static final Logger log = LoggerFactory.getLogger(WorkflowMarkupResource.class);
    private final WorkflowMarkupConverter workflowMarkupConverter;

    public WorkflowMarkupResource(@ComponentImport PermissionManager permissionManager,
                                  @ComponentImport SpaceManager spaceManager,
                                  @Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager,
                                  AdhocWorkflowDao adhocWorkflowDao,
                                  WorkflowsFeatureManager workflowsFeatureManager,
                                  @ComponentImport PageManager pageManager,
                                  WorkflowMarkupConverter workflowMarkupConverter) {
        // The superclass receives the six shared services; only the markup converter is held by
        // this class.
        super(permissionManager, spaceManager, workflowTemplateManager, adhocWorkflowDao, workflowsFeatureManager, pageManager);
        this.workflowMarkupConverter = workflowMarkupConverter;
    }

    // @ReadOnlyAccessAllowed lets this endpoint be called while Confluence is in read-only access
    // mode.
    @ReadOnlyAccessAllowed
    @POST
    @Path("/parse")
    @Consumes({MediaType.TEXT_PLAIN})
    public Response parse(String markup) {
        try {
            log.debug("Starting REST parse markup service");
            // The whole request body arrives as one string and is passed to the converter
            // unchanged.
            WorkflowMarkupResponse response = workflowMarkupConverter.parseWorkflow(markup);
            log.debug("Ended successfully REST parse markup service");
            return Response.ok(response).build();
        } catch (WorkflowException e) {
            // The message is escaped with escapeHtml4, so a message containing "<state>" is
            // returned as "&lt;state&gt;" and cannot be read as markup by a client that inserts it
            // into a page.
            return Response.status(400).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
        }
    }

}
