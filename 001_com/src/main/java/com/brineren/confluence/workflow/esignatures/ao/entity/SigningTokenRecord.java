package com.brineren.confluence.workflow.esignatures.ao.entity;

import lombok.Data;

/**
 * A signing token record that is not (yet) stored.
 */
@Data
public class SigningTokenRecord implements BaseSigningTokenRecord {
    private Integer id;
    private String userKey;
    private String secretKey;
    private Long createdTimestamp;
    private Long expiryTimestamp;
    private Long lastSuccess;
    private Integer failedAttempts;
}
