/*
 * Serves a user-profile page for e-signatures and the step that confirms a signing token.
 * validateToken reads the uuid request parameter and loads the current user's signing token from
 * the e-signatures service. On a match it marks the token validated and stores it back as a
 * temporary token. Any failure returns ERROR, and a decryption failure also discards the user's
 * temporary token. Whether the page is permitted depends on the global credentials mode, not on
 * the user.
 */
package com.brineren.confluence.workflow.esignatures.actions;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class ESignaturesUserProfileAction extends AbstractUserProfileAction {

    private static final Logger log = LoggerFactory.getLogger(ESignaturesUserProfileAction.class);

    /**
     * Name of the request parameter holding the token identifier that validateToken compares.
     */
    protected static final String UUID = "uuid";

    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowStatisticsManager workflowStatisticsManager;
    private ESignaturesConfigurationManager eSignaturesConfigurationManager;
    private ESignaturesService eSignaturesService;

    public String view() {
        return SUCCESS;
    }

    /**
     * Returns SUCCESS only when the stored token's uuid equals the request's uuid. A mismatch
     * returns ERROR and leaves the stored token as it was.
     */
    public String validateToken() {
        final String uuid = getCurrentRequest().getParameter(UUID);
        final ConfluenceUser loggedUser = AuthenticatedUserThreadLocal.get();

        // With no logged-in user, or when the service returns no token, the dereference throws
        // inside this block and the generic catch returns ERROR.
        try {
            final String userKey = loggedUser.getKey().toString();
            final SigningToken signingToken = eSignaturesService.getSigningToken(userKey);

            if (!Objects.equals(signingToken.getUuid(), uuid)) {
                return ERROR;
            }

            // The flag is set before persisting so that the stored temporary copy is the validated
            // one.
            signingToken.setValidate(true);
            eSignaturesService.persistTemporarySigningToken(userKey, signingToken);

            return SUCCESS;

        } catch (final AESEncryptionException e) {
            // Drops the temporary token whose decryption failed, so a later attempt does not read
            // it again.
            log.warn("There has been a problem with decryption process", e);
            eSignaturesService.purgeTemporarySigningToken(loggedUser.getKey().toString());

            return ERROR;

        } catch (final Exception e) {
            log.warn("Problem when validating email/UUID values!", e);
            return ERROR;
        }
    }

    /**
     * Uses the wiki renderer inherited from the profile-action superclass, with the same
     * suppressed render mode as the admin action.
     */
    public String render(final String body) {
        final PageContext context = new PageContext();
        context.pushRenderMode(RenderMode.suppress(1L));
        return wikiStyleRenderer.convertWikiToXHtml(context, body);
    }

    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

    /**
     * True only when the stored credentials mode equals the OTP value. When nothing is stored, the
     * configuration manager returns its default mode instead.
     */
    public boolean isPermitted() {
        return eSignaturesConfigurationManager.getESignaturesCredentials().equals(ESignatureCredentials.Credentials.OTP.getValue());
    }

    @Override
    protected HttpServletRequest getCurrentRequest() {
        return super.getCurrentRequest();
    }

    public void setLicenseManager(@Qualifier("adhocWorkflowsLicenseManager") final AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowStatisticsManager(final WorkflowStatisticsManager workflowStatisticsManager) {
		this.workflowStatisticsManager = workflowStatisticsManager;
	}

    public void seteSignaturesConfigurationManager(final ESignaturesConfigurationManager eSignaturesConfigurationManager) {
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
    }

	public WorkflowStatisticsManager getWorkflowStatisticsManager() {
		return workflowStatisticsManager;
	}

    public void seteSignaturesService(final ESignaturesService eSignaturesService) {
        this.eSignaturesService = eSignaturesService;
    }
}
