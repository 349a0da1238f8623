/*
 * Per-user signing-token operations keyed by user key: reading status, creating, fetching,
 * persisting and purging tokens, plus a temporary-token store, registry updates and a listing of
 * users' e-signature data.
 */
package com.brineren.confluence.workflow.esignatures.service;

import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenRegistry;
import com.brineren.confluence.workflow.esignatures.model.SigningTokenStatus;
import com.brineren.confluence.workflow.esignatures.model.UserEsignatureData;

import java.util.List;

public interface ESignaturesService {

	SigningTokenStatus getSigningTokenStatus(String userKey) throws Exception;

	SigningToken createSigningToken(String userKey) throws Exception;

	SigningToken getSigningToken(String userKey) throws Exception;

	/**
	 * Declares AESEncryptionException rather than the broader Exception of its neighbours.
	 */
	BaseSigningTokenRecord getSigningTokenRecord(String userKey) throws AESEncryptionException;

	void persistSigningToken(SigningToken signingToken) throws Exception;

	void purgeSigningToken(String userKey);

	/**
	 * OneTimePasswordResource calls this after an AESEncryptionException.
	 * persistTemporarySigningToken is the matching write.
	 */
	void purgeTemporarySigningToken(String userKey);

	void persistTemporarySigningToken(String userKey, SigningToken signingToken) throws Exception;

	void updateSigningTokeRecord(SigningTokenRegistry signingTokenRegistry);

	List<UserEsignatureData> getUserESignatureData();
}
