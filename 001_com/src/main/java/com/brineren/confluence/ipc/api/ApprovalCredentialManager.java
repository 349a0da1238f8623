/*
 * Checks credentials typed during an e-signature approval against the user bound to the current
 * request thread. checkUserCredential compares a name with that user. checkPasswordCredential
 * picks a method from the configured credentials mode: either a Confluence password check through
 * UserAccessor, or a time-based one-time code verified against the secret in the user's signing
 * token record. After each code check the record's failed-attempt count is cleared or raised and
 * saved through ESignaturesService.
 */
package com.brineren.confluence.ipc.api;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.ipc.api.contracts.CredentialManager;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.mapper.SigningTokenRecordMapper;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.brineren.workflow.WorkflowException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApprovalCredentialManager implements CredentialManager {
    private static final Logger log = LoggerFactory.getLogger(ApprovalCredentialManager.class);

    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;
    private final ESignaturesService eSignaturesService;
    private final UserAccessor userAccessor;
    private final ComalaI18nBean comalaI18nBean;

    public ApprovalCredentialManager(ESignaturesConfigurationManager eSignaturesConfigurationManager, ESignaturesService eSignaturesService, @ComponentImport UserAccessor userAccessor, ComalaI18nBean comalaI18nBean) {
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.eSignaturesService = eSignaturesService;
        this.userAccessor = userAccessor;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public boolean checkUserCredential(String user) {
        // Blank or null input is rejected; otherwise the match ignores case, so "Alice" matches a
        // logged-in "alice".
        if (StringUtils.isNotBlank(user))
            return user.equalsIgnoreCase(AuthenticatedUserThreadLocal.getUsername());

        return false;
    }

    @Override
    public boolean checkPasswordCredential(String password) throws WorkflowException {
        // The name is always the thread's authenticated user, never one supplied by the caller; a
        // blank name or password returns false without any check.
        String userName = AuthenticatedUserThreadLocal.getUsername();

        if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
            //get credentials specified in eSignatures config
            String credentials = eSignaturesConfigurationManager.getESignaturesCredentials();

            // Modes other than the Confluence and OTP values fall through to false.
            if (credentials.equals(ESignatureCredentials.Credentials.CONFLUENCE.getValue())) {
                // The current user is captured first because the finally block puts it back on the
                // thread if authenticate left it null; this restore runs even when authenticate
                // throws.
                ConfluenceUser authenticatedUser = AuthenticatedUserThreadLocal.get();
                boolean authenticated;
                try {
                    authenticated = userAccessor.authenticate(userName, password);
                } finally {
                    if (AuthenticatedUserThreadLocal.get() == null) {
                        log.debug("AWP-8483: AuthenticatedUser is null after userAccessor.authenticate");
                        AuthenticatedUserThreadLocal.set(authenticatedUser);
                    }
                }
                return authenticated;
            } else if (credentials.equals(ESignatureCredentials.Credentials.OTP.getValue())) {
                BaseSigningTokenRecord baseSigningTokenRecord = getSigningTokenRecordApproval();

                // With no signing token record, the code is rejected without recording a failed
                // attempt.
                if (baseSigningTokenRecord == null) {
                    return false;
                }

                TOTPHelper totpHelper = new TOTPHelper();
                boolean valid = totpHelper.isValid(baseSigningTokenRecord.getSecretKey(), password);

                // The attempt is recorded before returning, but a failed save is only logged, so
                // the check result is returned either way.
                updateSigningTokenRecord(valid, baseSigningTokenRecord);
                return valid;
            }
        }
        return false;
    }

    private void updateSigningTokenRecord(boolean isValidCredential, BaseSigningTokenRecord baseSigningTokenRecord) {
        SigningTokenRegistry signingTokenRegistry = SigningTokenRecordMapper.recordToSigningTokenRegistry(baseSigningTokenRecord);
        // Success resets the failed-attempt counter, and a wrong code adds one to it.
        if (isValidCredential) {
            signingTokenRegistry.clearFailedAttempts();
        } else {
            signingTokenRegistry.updateFailedAttempts();
        }
        try {
            eSignaturesService.updateSigningTokeRecord(signingTokenRegistry);
        } catch (Exception e) {
            log.error("Could not update signing record when checking approval credentials! id : {}", baseSigningTokenRecord.getId(), e);
        }
    }

    private BaseSigningTokenRecord getSigningTokenRecordApproval() throws WorkflowException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        try {
            // The record is looked up by the user's key string.
            return eSignaturesService.getSigningTokenRecord(user.getKey().getStringValue());
        } catch (AESEncryptionException ex) {
            log.error("Error parsing user OTP secret key, removing key for user: " + user.getKey().getStringValue());
            eSignaturesService.purgeSigningToken(user.getKey().getStringValue());
            String errorMessage = comalaI18nBean.getText("brineren.esignatures.signing.otp.error.encryption");
            throw new WorkflowException(errorMessage);
        }
    }

}
