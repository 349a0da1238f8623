package com.brineren.confluence.workflow.esignatures.model;

import dev.samstevens.totp.code.HashingAlgorithm;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A generated one-time-password secret and how codes are derived from it.
 */
@Getter
@AllArgsConstructor
public class TOTPModel {
    private final String secret;
    private final String otpauth;
    private final int digits;
    private final int period;
    private final HashingAlgorithm algorithm;
}
