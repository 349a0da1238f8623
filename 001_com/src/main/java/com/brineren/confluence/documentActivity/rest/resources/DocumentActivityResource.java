/*
 * Serves a POST endpoint that takes a JSON document activity report request, checks its shape,
 * checks the caller's permissions on the pages in its filter scope, and returns the service's
 * result as JSON. Validation, the permission check and the service call run in that order, and
 * each can throw. The handler turns argument errors into 400, permission errors into 403 and any
 * other exception into 500. In each failure case the exception's message is the response body.
 */
package com.brineren.confluence.documentActivity.rest.resources;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.documentActivity.rest.model.DocumentActivityReportRequest;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.documentActivity.rest.validator.RequestValidator;
import com.brineren.confluence.documentActivity.service.DocumentActivityService;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityResult;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;
import com.webcohesion.enunciate.metadata.rs.TypeHint;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/report/documentactivities")
public class DocumentActivityResource {

    private static final Logger log = LoggerFactory.getLogger(DocumentActivityResource.class);

    private final DocumentActivityService documentActivityService;

    private final RequestValidator requestValidator;

    private final PermissionValidator permissionValidator;

    public DocumentActivityResource(DocumentActivityService documentActivityService,
                                    PermissionValidator permissionValidator) {
        this.documentActivityService = documentActivityService;
        // Only this validator is built here. The service and the permission validator come in
        // through the constructor, so only those two can be swapped by whoever constructs the
        // resource.
        this.requestValidator = new RequestValidator();
        this.permissionValidator = permissionValidator;
    }

    @POST
    @WorkflowVisibilityPermissionsRequired
    @Produces({ MediaType.APPLICATION_JSON})
    @Consumes({ MediaType.APPLICATION_JSON})
    @StatusCodes({@ResponseCode(code = 200, condition = "Activities were queried successfully"),
            @ResponseCode(code = 400, condition = "Validation error of the input body"),
            @ResponseCode(code = 401, condition = "Client is not authenticated"),
            @ResponseCode(code = 403, condition = "User has not workflow visibility permissions"),
            @ResponseCode(code = 500, condition = "Exception when trying to retrieve data for DocumentActivity")})
    @TypeHint(DocumentActivityResult.class)
    public Response get(DocumentActivityReportRequest request) {
        try {
            // This runs first so that request, its filters and their scope are known to be
            // non-null before they are read on the next lines.
            requestValidator.validateTarget(request);
            // An empty anonymous subclass of the command is created inside this method and asked
            // for its annotations. The returned collection is passed to validatePages together
            // with the scope's page ids.
            Collection<Annotation> allAnnotations = new PermissionValidator.AnnotationGetterCommand(){}.getAllAnnotations();
            // The pages of the scope are those whose permissions are checked; a scope without pages
            // is refused.
            permissionValidator.validatePages(allAnnotations, request.getFilters().getScope().getPageIds());
            // This is reached only when both validations return without throwing. The request is
            // converted to the service's query, and the service's result becomes the 200 body.
            DocumentActivityResult result = documentActivityService.get(request.toQuery());
            return Response.ok(result).build();
        } catch (IllegalArgumentException e) {
            String warningMsg = MessageFormat.format("Input validation error. The request: {0} caused this error: {1}",
                    request, e.getMessage());
            log.warn(warningMsg);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        } catch (ApplicationPermissionException e) {
            // Permission failures are logged at warn level without the request, unlike the 400
            // case above.
            String warningMsg = MessageFormat.format("Permission validation error. {0} ", e.getMessage());
            log.warn(warningMsg);
            return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).build();
        } catch (Exception e) {
            String errorMsg = MessageFormat.format("Unable to retrieve data for DocumentActivityReport for this request: {0}",
                    request);
            log.error(errorMsg, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }
}
