/*
 * Serves the administrator REST endpoints for e-signatures: reading and saving the credential
 * mode, deleting a user's signing token and changing its expiry. Each endpoint wraps its work in a
 * RestCommand whose execute first checks the app annotations and the ADMINISTER permission on the
 * application target, answering 404 or 403 on failure, and only then runs doExecute. Successful
 * calls answer with the configured mode plus the service's user e-signature data, built by one
 * shared pair of helpers, so clients get the same JSON shape back from each endpoint.
 */
package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.model.TokenExpiryDateUpdateRequest;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.brineren.confluence.workflow.esignatures.validator.ESignatureValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.model.RestESignatures;
import com.webcohesion.enunciate.metadata.rs.ResponseCode;
import com.webcohesion.enunciate.metadata.rs.StatusCodes;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * With both annotations on the class, validate accepts the full app and, only when that is
 * missing, falls back to requiring the lite app.
 */
@WorkflowsAppRequired
@WorkflowsLiteAppRequired
@Path("/admin/esignatures")
@Produces({MediaType.APPLICATION_JSON})
public class ESignaturesResource extends AbstractRestESignaturesResource {

    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;
    private final ESignaturesService eSignaturesService;
    private final ESignatureValidator validator;

    public ESignaturesResource(final ESignaturesConfigurationManager eSignaturesConfigurationManager,
                               final WorkflowsFeatureManager workflowsFeatureManager,
                               final PermissionManager permissionManager,
                               final ESignaturesService eSignaturesService,
                               final UserAccessor userAccessor,
                               final ComalaI18nBean comalaI18nBean)
    {
        super(permissionManager, workflowsFeatureManager);
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.eSignaturesService = eSignaturesService;

        // The validator is built here rather than injected, so its TOTPHelper is a fresh instance
        // owned by this resource.
        TOTPHelper totpHelper = new TOTPHelper();
        this.validator = new ESignatureValidator(totpHelper, userAccessor, comalaI18nBean);
    }

    @GET
    @PermissionRequired("ADMINISTER")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCredentials()
    {
        return new RestCommand()
        {
            @Override
            public Response doExecute()
            {
                // Answers 404 with no body while no credential mode has been stored yet.
                return getESignatureCredentialsResponse();
            }
        }.execute();
    }

    @POST
    @ReadOnlyAccessAllowed
    @PermissionRequired("ADMINISTER")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response saveCredentials(final ESignatureCredentials credentials)
    {
        return new RestCommand()
        {
            @Override
            public Response doExecute()
            {
                // A body with an unknown credentials string, e.g. {"credentials":"sms"}, reaches
                // here with a null enum because fromString returns null, and gets 400 just like a
                // missing body.
                if (credentials == null || credentials.getCredentials() == null) {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }

                eSignaturesConfigurationManager.setESignaturesCredentials(credentials.getCredentials().getValue());

                // The response uses the value just sent instead of rereading the configuration.
                return buildRestESignatures(credentials.getCredentials().getValue());
            }
        }.execute();
    }

    @DELETE
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Path("/{userKey}")
    @Produces({MediaType.APPLICATION_JSON})
    @StatusCodes({
            @ResponseCode(code = 200, condition = "User ESingnature data is deleted"),
            @ResponseCode(code = 403, condition = "User is not administrator"),
            @ResponseCode(code = 404, condition = "Cannot find credentials type after deleting the user data"),
            @ResponseCode(code = 400, condition = "Blank or empty user key") })
    public Response deleteSigningToken(@PathParam("userKey") final String userKey)
    {
        // This check runs before RestCommand, so a rejected key answers 400 before the app and
        // ADMINISTER checks; getJSONError is read right after the failing call.
        if (!validator.isUserValid(userKey)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validator.getJSONError()).build();
        }

        return new RestCommand()
        {
            @Override
            public Response doExecute()
            {
                // The local catch turns a failed purge into a 500 with the exception's toString as
                // the body, so execute's own JSON error handler is not reached for it.
                try
                {
                    eSignaturesService.purgeSigningToken(userKey);
                    return getESignatureCredentialsResponse();
                }
                catch(final Exception e)
                {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString())
                            .type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    @PUT
    @PermissionRequired("ADMINISTER")
    @ReadOnlyAccessAllowed
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @StatusCodes({
            @ResponseCode(code = 200, condition = "User ESingnature data is deleted"),
            @ResponseCode(code = 403, condition = "User is not administrator"),
            @ResponseCode(code = 404, condition = "Cannot find credentials type after deleting the user data")})
    public Response updateTokenExpiryTimeStamp(final TokenExpiryDateUpdateRequest tokenExpiryDateUpdateRequest)
    {
        // As with delete, the request is checked before the permission checks, and a rejection
        // answers 400 with the validator's error.
        if (validator.isInvalidValidUpdateRequest(tokenExpiryDateUpdateRequest)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validator.getJSONError()).build();
        }

        return new RestCommand()
        {
            @Override
            public Response doExecute()
            {
                try
                {
                        // Only the user key and the new expiry timestamp are set on the registry
                        // record handed to the service.
                        SigningTokenRegistry registry = new SigningTokenRegistry();
                        registry.setUserKey(tokenExpiryDateUpdateRequest.getUserKey());
                        registry.setExpiryTimestamp(tokenExpiryDateUpdateRequest.getExpiryDate());
                        eSignaturesService.updateSigningTokeRecord(registry);
                        return getESignatureCredentialsResponse();

                }
                catch(final Exception e)
                {
                    // Same handling as delete: the exception text becomes a 500 body without
                    // reaching execute.
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.toString())
                            .type(MediaType.APPLICATION_JSON).build();
                }
            }
        }.execute();
    }

    // GET, DELETE and PUT all use this, so each of them answers 404 whenever no credential mode is
    // stored, even if the delete or update itself succeeded.
    private Response getESignatureCredentialsResponse() {
        String credentials = eSignaturesConfigurationManager.getESignaturesCredentials();
        if (credentials != null) {
            return buildRestESignatures(credentials);
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }

    // This is protected so a subclass can change the body; the mode string is passed through as
    // given, without being checked against the enum.
    protected Response buildRestESignatures(String credentials) {
        RestESignatures restESignatures = new RestESignatures(credentials);
        restESignatures.setUserEsignatureData(eSignaturesService.getUserESignatureData());
        return Response.ok().entity(restESignatures).type(MediaType.APPLICATION_JSON).build();
    }
}
