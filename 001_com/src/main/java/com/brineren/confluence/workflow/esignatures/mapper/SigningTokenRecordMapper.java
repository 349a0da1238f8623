/*
 * Static conversions between three shapes of a signing token: the SigningToken model, the stored
 * BaseSigningTokenRecord and the SigningTokenRegistry view of it. Each method builds a new object
 * and copies only the fields it names, leaving the others unset. The secret key passes only from
 * model to record and into the first-validation response. It never passes into the registry or
 * back out of a stored record.
 */
package com.brineren.confluence.workflow.esignatures.mapper;

import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.ao.entity.SigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;

/**
 * Converts between the signing token (temporary, JSON), its stored record and the record changes.
 */
public final class SigningTokenRecordMapper {

    private SigningTokenRecordMapper() {
    }

    /**
     * A new record starts with zero failed attempts; its id and lastSuccess stay null.
     */
    public static BaseSigningTokenRecord modelToRecord(SigningToken token) {
        SigningTokenRecord record = new SigningTokenRecord();
        record.setUserKey(token.getUserKey());
        record.setSecretKey(token.getSecretKey());
        record.setCreatedTimestamp(token.getCreatedTimestamp());
        record.setExpiryTimestamp(token.getExpiryTimestamp());
        record.setFailedAttempts(0);
        return record;
    }

    /**
     * Carries the id but neither the secret key nor the creation time, since the registry holds
     * neither.
     */
    public static BaseSigningTokenRecord signingTokenRegistryToRecord(SigningTokenRegistry registry) {
        SigningTokenRecord record = new SigningTokenRecord();
        record.setId(registry.getId());
        record.setUserKey(registry.getUserKey());
        record.setExpiryTimestamp(registry.getExpiryTimestamp());
        record.setLastSuccess(registry.getLastSuccess());
        record.setFailedAttempts(registry.getFailedAttempts());
        return record;
    }

    /**
     * The reverse copy drops the secret key and creation time, so a registry never exposes the
     * secret.
     */
    public static SigningTokenRegistry recordToSigningTokenRegistry(BaseSigningTokenRecord record) {
        SigningTokenRegistry registry = new SigningTokenRegistry();
        registry.setId(record.getId());
        registry.setUserKey(record.getUserKey());
        registry.setExpiryTimestamp(record.getExpiryTimestamp());
        registry.setLastSuccess(record.getLastSuccess());
        registry.setFailedAttempts(record.getFailedAttempts());
        return registry;
    }

    /**
     * The stored token as the user sees it once set up: no secret.
     */
    public static SigningToken recordToModel(BaseSigningTokenRecord record) {
        SigningToken token = new SigningToken();
        token.setUserKey(record.getUserKey());
        token.setCreatedTimestamp(record.getCreatedTimestamp());
        token.setExpiryTimestamp(record.getExpiryTimestamp());
        // Always marked validated, whatever the record holds; failure counts and last success are
        // not copied.
        token.setValidate(true);
        return token;
    }

    /**
     * What the user needs to add the token to an authenticator app before the first code is checked.
     */
    public static SigningToken modelToFirstValidationResponse(SigningToken token) {
        // Copies the secret and authenticator settings (otpAuth, digits, period, hashing) plus the
        // uuid and validate flag, but not the creation time.
        SigningToken response = new SigningToken();
        response.setUserKey(token.getUserKey());
        response.setSecretKey(token.getSecretKey());
        response.setUuid(token.getUuid());
        response.setExpiryTimestamp(token.getExpiryTimestamp());
        response.setValidate(token.getValidate());
        response.setOtpAuth(token.getOtpAuth());
        response.setDigits(token.getDigits());
        response.setPeriod(token.getPeriod());
        response.setHashing(token.getHashing());
        return response;
    }
}
