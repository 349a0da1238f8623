/*
 * REST endpoints under /user/config/otp/{userKey} let the logged-in user read the status of their
 * one-time-password signing token, create one, and confirm it with a code. Each endpoint builds an
 * anonymous RestCommand and runs it through execute(). Inside, it first checks the logged user
 * against the path key with ESignatureValidator, then reads and writes token state through
 * ESignaturesService. A correct code pushes the token's expiry forward by one calendar year. If a
 * stored secret cannot be decrypted, the status and validate endpoints purge the user's temporary
 * token and answer 500 with a JSON error.
 */
package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.EmailSigningRequest;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenStatus;
import com.brineren.confluence.workflow.esignatures.model.TokenRequest;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.brineren.confluence.workflow.esignatures.validator.ESignatureValidator;

import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@WorkflowsAppRequired
@WorkflowsLiteAppRequired
@Path("/user/config/otp/{userKey}")
@Produces(APPLICATION_JSON)
public class OneTimePasswordResource extends AbstractRestOTPResource {

	private static final Logger log = LoggerFactory.getLogger(OneTimePasswordResource.class);

	private final ESignaturesService eSignaturesService;

	private final ESignatureValidator validator;

	/**
	 * No-argument constructor that looks up the service, user accessor and i18n bean from
	 * PluginContainerManager instead of receiving them. The validator gets its own new TOTPHelper.
	 */
	@Inject
	public OneTimePasswordResource() {
		this.eSignaturesService = PluginContainerManager.getComponent(ESignaturesService.class);
		TOTPHelper totpHelper = new TOTPHelper();
		validator = new ESignatureValidator(totpHelper,
				PluginContainerManager.getComponent(UserAccessor.class),
				PluginContainerManager.getComponent(ComalaI18nBean.class));
	}

	/**
	 * Spring-wired constructor: permission, feature, configuration and i18n dependencies go to the
	 * superclass, and the validator is built from a fresh TOTPHelper plus the injected user
	 * accessor and i18n bean.
	 */
	@Autowired
	public OneTimePasswordResource(@ComponentImport PermissionManager permissionManager,
								   WorkflowsFeatureManager workflowsFeatureManager,
								   ESignaturesService eSignaturesService,
								   ESignaturesConfigurationManager eSignaturesConfigurationManager,
								   @ComponentImport UserAccessor userAccessor,
								   ComalaI18nBean comalaI18nBean) {
		super(permissionManager, workflowsFeatureManager, eSignaturesConfigurationManager, comalaI18nBean);
		this.eSignaturesService = eSignaturesService;
		TOTPHelper totpHelper = new TOTPHelper();
		this.validator = new ESignatureValidator(totpHelper, userAccessor, comalaI18nBean);
	}

	/**
	 * Returns the One Time Password signing token status of the current logged user
	 */
	@GET
	@Path("/status")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiResponses(value = {
			@ApiResponse(code = 403, message = "User key in the path does is not the same as the logged user.")
	})
	public Response getOneTimePasswordStatus(final @PathParam("userKey") String userKey) {
		// Read-only endpoint: it never creates a token, but it does delete the temporary token
		// when decryption fails.
		return new RestCommand() {
			@Override
			public Response doExecute() throws Exception {
				try {
					ConfluenceUser loggedUser = AuthenticatedUserThreadLocal.get();

					// Answers 403 when the logged user does not match the path's user key. The
					// body is whatever JSON error the validator produced for this check.
					if (!validator.isUserValid(loggedUser, userKey)) {
						return Response.status(Response.Status.FORBIDDEN).
								entity(validator.getJSONError()).
								build();
					}

					// This lookup is the call expected to raise AESEncryptionException when the
					// stored secret key cannot be decrypted.
					SigningTokenStatus signingTokenStatus = eSignaturesService.getSigningTokenStatus(userKey);
					return Response.ok().entity(signingTokenStatus).type(APPLICATION_JSON).build();
				} catch (AESEncryptionException e) {
					// Decryption failure: the user's temporary signing token is purged, then a 500
					// is returned whose JSON body carries the numeric status and a localized
					// message. comalaI18nBean is inherited rather than declared here.
					log.error("Error parsing user OTP secret key, removing key for user: " + userKey, e);
					eSignaturesService.purgeTemporarySigningToken(userKey);
					JSONObject error = new JSONObject();
					error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
					error.put("message",
							comalaI18nBean.getText("brineren.esignatures.signing.otp.error.encryption"));
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
							entity(error.toString()).
							type(APPLICATION_JSON).
							build();
				}
			}
		}.execute();
	}

	@PUT
	@Path("/create")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@ApiResponses(value = {
			@ApiResponse(code = 403, message = "User key in the path does is not the same as the logged user."),
			@ApiResponse(code = 400, message = "The email provided is not the same as the logged one.")
	})
	public Response createSigningToken(final @PathParam("userKey") String userKey,
									   final EmailSigningRequest emailSigningRequest) {
		return new RestCommand() {
			@Override
			public Response doExecute() throws Exception {
				ConfluenceUser loggedUser = AuthenticatedUserThreadLocal.get();

				// Checks run in order: identity mismatch gives 403 before the email is examined.
				// An email mismatch then gives 400.
				if (!validator.isUserValid(loggedUser, userKey)) {
					return Response.status(Response.Status.FORBIDDEN).
							entity(validator.getJSONError()).
							build();
				}
				// The email in the request body must belong to the logged user, checked by the
				// validator.
				if (!validator.isEmailValid(loggedUser, emailSigningRequest.getEmail())) {
					return Response.status(Response.Status.BAD_REQUEST).
							entity(validator.getJSONError()).
							build();
				}

				// The status is read before creating so that a resend with no existing token can
				// short-circuit without creating one.
				SigningTokenStatus signingTokenStatus = eSignaturesService.getSigningTokenStatus(userKey);
				// Return current status when resending the email but there are no tokens
				if (signingTokenStatus.getStatus() == SigningTokenStatus.Status.NONE && emailSigningRequest.isResend()) {
					return Response.ok().entity(signingTokenStatus).type(APPLICATION_JSON).build();
				}

				// Create token
				eSignaturesService.createSigningToken(userKey);

				// Re-read after creation so the response reflects the token that was just created
				// rather than the earlier status.
				signingTokenStatus = eSignaturesService.getSigningTokenStatus(userKey);
				return Response.ok().entity(signingTokenStatus).type(APPLICATION_JSON).build();
			}
		}.execute();
	}

	@PUT
	@Path("/validate")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@ApiResponses(value = {
			@ApiResponse(code = 403, message = "User key in the path does is not the same as the logged user."),
			@ApiResponse(code = 400, message = "Signing token is not valid")
	})
	public Response validateSigningToken(final @PathParam("userKey") String userKey,
										 final TokenRequest tokenRequest) {
		return new RestCommand() {
			@Override
			public Response doExecute() throws Exception {
				try {
					ConfluenceUser loggedUser = AuthenticatedUserThreadLocal.get();

					if (!validator.isUserValid(loggedUser, userKey)) {
						return Response.status(Response.Status.FORBIDDEN).
								entity(validator.getJSONError()).
								build();
					}

					SigningTokenStatus signingTokenStatus = eSignaturesService.getSigningTokenStatus(userKey);
					// With no token there is nothing to check the code against, so the current
					// NONE status comes back with 200 instead of an error.
					if (signingTokenStatus.getStatus() == SigningTokenStatus.Status.NONE) {
						return Response.ok().entity(signingTokenStatus).type(APPLICATION_JSON).build();
					}

					// The full token is fetched only now, because its secret key is needed to
					// check the submitted code.
					SigningToken signingToken = eSignaturesService.getSigningToken(userKey);

					// The submitted code is checked against the token's secret key. A mismatch
					// returns 400 with the validator's JSON error and leaves the stored token
					// unchanged.
					if (validator.isTokenValid(signingToken.getSecretKey(), tokenRequest.getToken())) {
						// Extend expiry date by one year
						Long expiryTimestamp = signingToken.getExpiryTimestamp();
						// The epoch-millisecond expiry is turned into a UTC LocalDateTime so that
						// plusYears adds one calendar year rather than a fixed count of
						// milliseconds.
						LocalDateTime time = Instant.ofEpochMilli(
								expiryTimestamp)
								.atZone(ZoneOffset.UTC)
								.toLocalDateTime();
						LocalDateTime localDateTime = time.plusYears(1);
						// Converted back to epoch milliseconds in UTC, the same zone used for
						// reading, so the only change is the added year.
						signingToken.setExpiryTimestamp(localDateTime.atZone(ZoneOffset.UTC).toInstant().toEpochMilli());
						// The extended expiry takes effect only once the token is persisted.
						eSignaturesService.persistSigningToken(signingToken);
					} else {
						return Response.status(Response.Status.BAD_REQUEST).
								entity(validator.getJSONError()).
								build();
					}

					// Re-read so the returned status reflects the persisted token with its new
					// expiry.
					signingTokenStatus = eSignaturesService.getSigningTokenStatus(userKey);
					return Response.ok().entity(signingTokenStatus).type(APPLICATION_JSON).build();

				} catch (AESEncryptionException e) {
					// Same decryption-failure handling as the status endpoint: log, purge the
					// temporary token, and return a 500 JSON error with the localized message.
					log.error("Error parsing user OTP secret key, removing key for user: " + userKey, e);
					eSignaturesService.purgeTemporarySigningToken(userKey);
					JSONObject error = new JSONObject();
					error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
					error.put("message",
							comalaI18nBean.getText("brineren.esignatures.signing.otp.error.encryption"));
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
							entity(error.toString()).
							type(APPLICATION_JSON).
							build();
				}
			}
		}.execute();
	}

}
