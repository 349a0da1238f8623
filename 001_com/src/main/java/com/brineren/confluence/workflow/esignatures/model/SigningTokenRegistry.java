package com.brineren.confluence.workflow.esignatures.model;

import lombok.Data;

/**
 * Changes to a stored signing token record: its expiry, last success and failed attempts.
 */
@Data
public class SigningTokenRegistry {
    private Integer id;
    private String userKey;
    private Long expiryTimestamp;
    private Long lastSuccess;
    private Integer failedAttempts;

    /**
     * A successful check: no failed attempts, last success now.
     */
    public void clearFailedAttempts() {
        failedAttempts = 0;
        lastSuccess = System.currentTimeMillis();
    }

    public void updateFailedAttempts() {
        failedAttempts = failedAttempts == null ? 1 : failedAttempts + 1;
    }
}
