/*
 * Manages a user's one-time-password signing setup in two stages. The first stage is a temporary
 * token, stored as JSON in a text property on the user's personal information. The second is a
 * final record kept through the signing token record accessor. createSigningToken generates a TOTP
 * secret, stores it temporarily and publishes an event. getSigningTokenStatus checks the final
 * record first and the temporary property second to report NONE, EMAIL_SENT, TOKEN_VALIDATION or
 * SUCCESS, clearing expired or superseded data as it goes. persistSigningToken and
 * persistTemporarySigningToken encrypt the secret before storing it, using the Confluence server
 * ID as the key argument to AESEncryption, and the read methods decrypt it.
 */
package com.brineren.confluence.workflow.esignatures.service;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.encryption.AESEncryption;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.esignatures.ao.SigningRecordDeleteCriteria;
import com.brineren.confluence.workflow.esignatures.ao.accesor.SigningTokenRecordAccessor;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.events.OneTimePasswordSigningConfigRequested;
import com.brineren.confluence.workflow.esignatures.mapper.SigningTokenRecordMapper;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenStatus;
import com.brineren.confluence.workflow.esignatures.model.TOTPModel;
import com.brineren.confluence.workflow.esignatures.model.UserEsignatureData;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESignaturesServiceImpl implements ESignaturesService{

    private static final Logger log = LoggerFactory.getLogger(ESignaturesServiceImpl.class);


    private final SigningTokenRecordAccessor signingTokenRecordAccessor;
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final PersonalInformationManager personalInformationManager;
    private final UserAccessor userAccessor;
    private final EventPublisher eventPublisher;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final SystemInformationService systemInformationService;

    /**
     * Built here rather than injected; it produces the secret, otpauth value, digits, period and
     * algorithm for each new token.
     */
    private final TOTPHelper totpHelper;
    /**
     * Property key under which the temporary token's JSON lives on the user's PersonalInformation.
     * persistTemporarySigningToken writes it, and it is removed when setup succeeds, expires or is
     * purged.
     */
    public static final String SIGNING_TOKEN_PROPERTY = "com.brineren.esignatures.signing";

    public ESignaturesServiceImpl(final SigningTokenRecordAccessor signingTokenRecordAccessor, final ComalaPropertiesSetManager contentPropertyManager,
                                  final PersonalInformationManager personalInformationManager, final EventPublisher eventPublisher,
                                  final UserAccessor userAccessor, final WorkflowConfigurationManager workflowConfigurationManager, final SystemInformationService systemInformationService){
        this.signingTokenRecordAccessor = signingTokenRecordAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.personalInformationManager = personalInformationManager;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.systemInformationService = systemInformationService;
        this.totpHelper = new TOTPHelper();
    }

    /**
     * The final record takes priority over the temporary property, so a user who completed setup
     * gets SUCCESS even if a stale property remains.
     */
    @Override
    public SigningTokenStatus getSigningTokenStatus(final String userKey) throws Exception{
        BaseSigningTokenRecord baseSigningTokenRecord = signingTokenRecordAccessor.get(userKey);
        // No final record means setup is either not started or still in the temporary stage, so
        // the property is consulted.
        if(baseSigningTokenRecord == null) {
            SigningToken signingToken = this.getSigningToken(userKey);
            if(signingToken == null){
                return initSigningSetupState();
            }
            // A temporary token expires 15 minutes after createSigningToken made it; it is then
            // dropped and the user is back at NONE.
            if(TimerUtils.isDateExpired(signingToken.getExpiryTimestamp())){
                return resetSigningTokenSetup(userKey);
            }
            return userEmailValidationState(signingToken);
        }
        // An expired final record loses its row and any leftover property, so the next call takes
        // the no-record path and reports NONE.
        if(TimerUtils.isDateExpired(baseSigningTokenRecord.getExpiryTimestamp())){
            //Purge record
            purgeSigningToken(userKey);
            //Reset User Property
            return resetSigningTokenSetup(userKey);
        }
        return finalSigningSetupState(baseSigningTokenRecord);
    }

    /**
     * The key must name an existing user, since that user's email is read and passed to
     * generateSecret. The token starts with validate false, so status reports EMAIL_SENT until
     * that flag changes.
     */
    @Override
    public SigningToken createSigningToken(final String userKey) throws Exception {
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        TOTPModel totpModel = totpHelper.generateSecret(confluenceUser.getEmail(), workflowConfigurationManager.getWorkflowVersionName());
        SigningToken signingToken = new SigningToken(
                userKey,
                totpModel.getSecret(),
                DateTime.now().getMillis(),
                UUID.randomUUID().toString(),
                DateTime.now().plusMinutes(15).getMillis(), //signing step validity
                false,
                totpModel.getOtpauth(),
                totpModel.getDigits(),
                totpModel.getPeriod(),
                totpModel.getAlgorithm().getFriendlyName()
        );
        // persistTemporarySigningToken encrypts this object in place, so the published event and
        // the returned token carry the encrypted secret and otpauth value, not the plain ones.
        persistTemporarySigningToken(userKey, signingToken);

        eventPublisher.publish(new OneTimePasswordSigningConfigRequested(this, signingToken));
        return signingToken;
    }

    /**
     * Returns null when no temporary property is set; otherwise it deserialises the JSON and
     * decrypts the secret and otpauth value in place. getOrCreatePersonalInformation may create
     * the personal information entry even though this is a read.
     */
    @Override
    public SigningToken getSigningToken(final String userKey) throws IOException, AESEncryptionException {
        SigningToken signingToken = null;
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        String signingTokenJson = contentPropertyManager.getTextProperty(pi, SIGNING_TOKEN_PROPERTY);
        if(signingTokenJson!=null){
            ObjectMapper mapper = new ObjectMapper();
            signingToken = mapper.readValue(signingTokenJson, SigningToken.class);
            decryptSecretKeyContent(signingToken);
        }
        return signingToken;
    }

    /**
     * Unlike the SUCCESS path of getSigningTokenStatus, this decrypts the stored secret before
     * returning; only the secret key field is changed.
     */
    @Override
    public BaseSigningTokenRecord getSigningTokenRecord(final String userKey) throws AESEncryptionException {
        BaseSigningTokenRecord signingTokenRecord = signingTokenRecordAccessor.get(userKey);
        if(signingTokenRecord != null){
            decryptSecretKeyRecord(signingTokenRecord);
        }
        return signingTokenRecord;
    }

    /**
     * Encrypts the caller's token in place before mapping and saving it, so after the call the
     * passed object holds the ciphertext; the token given here should carry the plain secret.
     */
    @Override
    public void persistSigningToken(final SigningToken token) throws AESEncryptionException {
        encryptSecretKeyContent(token);
        BaseSigningTokenRecord baseSigningTokenRecord = SigningTokenRecordMapper.modelToRecord(token);
        signingTokenRecordAccessor.save(baseSigningTokenRecord);
    }

    /**
     * Encrypts the token in place, serialises it and overwrites any earlier temporary token stored
     * under SIGNING_TOKEN_PROPERTY for this user.
     */
    @Override
    public void persistTemporarySigningToken(final String userKey, final SigningToken token) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        String signing = mapper.writeValueAsString(encryptSecretKeyContent(token));
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        contentPropertyManager.setTextProperty(pi, SIGNING_TOKEN_PROPERTY, signing);
    }

    /**
     * Produces one summary per stored record. A failed user lookup still yields an entry, and only
     * null records are filtered out.
     */
    @Override
    public List<UserEsignatureData> getUserESignatureData() {
        List<BaseSigningTokenRecord> allTokenRecords = signingTokenRecordAccessor.getAll();
        return  allTokenRecords
                .stream()
                .map(this::recordToUserEsignatureData)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Deletes the final records matching this user key; the temporary property is left alone,
     * which purgeTemporarySigningToken handles.
     */
    @Override
    public void purgeSigningToken(final String userKey) {
        SigningRecordDeleteCriteria deleteCriteria = new SigningRecordDeleteCriteria();
        deleteCriteria.setUserKey(userKey);
        signingTokenRecordAccessor.delete(deleteCriteria);
    }

    /**
     * Unlike persistSigningToken, no encryption step runs here; the mapped record goes to update
     * as is.
     */
    @Override
    public void updateSigningTokeRecord(SigningTokenRegistry tokenRegistry) {
        BaseSigningTokenRecord record = SigningTokenRecordMapper.signingTokenRegistryToRecord(tokenRegistry);
        signingTokenRecordAccessor.update(record);
    }

    /**
     * Used on expiry: removes the temporary property and returns NONE with no token, the same
     * result as a user who never started setup.
     */
    private SigningTokenStatus resetSigningTokenSetup(final String userKey){
        SigningTokenStatus signingTokenStatus = new SigningTokenStatus();
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        //Reset User Property
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        contentPropertyManager.removeProperty(pi, SIGNING_TOKEN_PROPERTY);
        signingTokenStatus.setStatus(SigningTokenStatus.Status.NONE);
        signingTokenStatus.setSigningToken(null);
        return signingTokenStatus;
    }

    /**
     * Removes only the temporary property; any final record is untouched.
     */
    @Override
    public void purgeTemporarySigningToken(final String userKey){
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(userKey));
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        contentPropertyManager.removeProperty(pi, SIGNING_TOKEN_PROPERTY);
    }

    /**
     * validate false maps to EMAIL_SENT with no token exposed, and true maps to TOKEN_VALIDATION,
     * exposing only what modelToFirstValidationResponse keeps from the token.
     */
    private SigningTokenStatus userEmailValidationState(final SigningToken signingToken) {
        SigningTokenStatus signingTokenStatus = new SigningTokenStatus();
        if(!signingToken.getValidate()){
            signingTokenStatus.setStatus(SigningTokenStatus.Status.EMAIL_SENT);
            signingTokenStatus.setSigningToken(null);
        }else{
            signingTokenStatus.setStatus(SigningTokenStatus.Status.TOKEN_VALIDATION);
            signingTokenStatus.setSigningToken(SigningTokenRecordMapper.modelToFirstValidationResponse(signingToken));
        }
        return signingTokenStatus;
    }

    private SigningTokenStatus initSigningSetupState() {
        SigningTokenStatus signingTokenStatus = new SigningTokenStatus();
        signingTokenStatus.setStatus(SigningTokenStatus.Status.NONE);
        signingTokenStatus.setSigningToken(null);
        return signingTokenStatus;
    }

    /**
     * Reports SUCCESS with the record mapped as stored, without decryptSecretKeyRecord, and
     * removes the temporary property because the final record supersedes it.
     */
    private SigningTokenStatus finalSigningSetupState (final BaseSigningTokenRecord baseSigningTokenRecord){
        SigningTokenStatus signingTokenStatus = new SigningTokenStatus();
        signingTokenStatus.setStatus(SigningTokenStatus.Status.SUCCESS);
        signingTokenStatus.setSigningToken(SigningTokenRecordMapper.recordToModel(baseSigningTokenRecord));
        ConfluenceUser confluenceUser = userAccessor.getUserByKey(new UserKey(baseSigningTokenRecord.getUserKey()));
        //Reset User Property
        PersonalInformation pi = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);
        contentPropertyManager.removeProperty(pi, SIGNING_TOKEN_PROPERTY);
        return signingTokenStatus;
    }

    /**
     * The summary is still built when the user lookup or profile picture call throws: name and
     * image stay unset, a warning is logged, and the record fields are copied regardless.
     */
    private UserEsignatureData recordToUserEsignatureData(final BaseSigningTokenRecord record){
        if(record != null ) {
            UserEsignatureData response = new UserEsignatureData();
            try {
                UserKey userKey = new UserKey(record.getUserKey());
                ConfluenceUser user = userAccessor.getUserByKey(userKey);
                ProfilePictureInfo userProfilePicture = userAccessor.getUserProfilePicture(user);
                response.setUserName(user.getFullName());
                response.setUserImage(userProfilePicture.getUriReference());
            } catch (Exception e) {
                log.warn("There has been an error retrieving user {}", record.getUserKey(), e);
            }
            response.setUserKey(record.getUserKey());
            response.setLastAttempt(record.getLastSuccess());
            response.setCreationDate(record.getCreatedTimestamp());
            // A null failure count is reported as 0.
            response.setFailedAttempts(record.getFailedAttempts() == null ? 0 : record.getFailedAttempts());
            response.setExpirationDate(record.getExpiryTimestamp());

            return response;
        }
        return null;
    }

    /**
     * The otpauth value must contain the secret between "secret=" and "&issuer". For example
     * "...secret=ABC&issuer=X" becomes "...secret=<ciphertext>&issuer=X"; String.replace swaps
     * every occurrence of the old secret text.
     */
    private SigningToken encryptSecretKeyContent(final SigningToken signingToken ) throws AESEncryptionException {
        String encryptedSecretKey = AESEncryption.encrypt(signingToken.getSecretKey(), systemInformationService.getConfluenceInfo().getServerId());
        signingToken.setSecretKey(encryptedSecretKey);
        signingToken.setOtpAuth(
                signingToken.getOtpAuth().replace(
                        StringUtils.substringBetween(signingToken.getOtpAuth(), "secret=", "&issuer"),
                        encryptedSecretKey)
        );
        return signingToken;
    }

    /**
     * Mirrors encryptSecretKeyContent: the ciphertext between "secret=" and "&issuer" is replaced
     * by the decrypted secret, restoring the plain otpauth value.
     */
    private SigningToken decryptSecretKeyContent(final SigningToken signingToken ) throws AESEncryptionException {
        String decryptedSecretKey = AESEncryption.decrypt(signingToken.getSecretKey(), systemInformationService.getConfluenceInfo().getServerId());
        signingToken.setSecretKey(decryptedSecretKey);
        signingToken.setOtpAuth(
                signingToken.getOtpAuth().replace(
                        StringUtils.substringBetween(signingToken.getOtpAuth(), "secret=", "&issuer"),
                        decryptedSecretKey)
        );
        return signingToken;

    }

    /**
     * Decrypts only the record's secret key field, in place, and returns the same record object.
     */
    private BaseSigningTokenRecord decryptSecretKeyRecord( final BaseSigningTokenRecord baseSigningTokenRecord ) throws AESEncryptionException {
        String decryptedSecretKey = AESEncryption.decrypt(baseSigningTokenRecord.getSecretKey(), systemInformationService.getConfluenceInfo().getServerId());
        baseSigningTokenRecord.setSecretKey(decryptedSecretKey);
        return  baseSigningTokenRecord;
    }
}
