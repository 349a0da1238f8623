package com.brineren.confluence.workflow.esignatures.ao.entity;

/**
 * A user's permanent signing token: the (encrypted) secret, when it was made, when it expires, the last
 * successful signing and the failed attempts since.
 */
public interface BaseSigningTokenRecord {

    Integer getId();

    String getUserKey();

    void setUserKey(String userKey);

    String getSecretKey();

    void setSecretKey(String secretKey);

    Long getCreatedTimestamp();

    void setCreatedTimestamp(Long createdTimestamp);

    Long getExpiryTimestamp();

    void setExpiryTimestamp(Long expiryTimestamp);

    Long getLastSuccess();

    void setLastSuccess(Long lastSuccess);

    Integer getFailedAttempts();

    void setFailedAttempts(Integer failedAttempts);
}
