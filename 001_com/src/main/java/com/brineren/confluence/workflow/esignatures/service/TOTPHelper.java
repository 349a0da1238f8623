/*
 * Creates time-based one-time-password secrets and checks codes against them, using one fixed set
 * of parameters for both steps. generateSecret draws a random secret and builds the otpauth URI
 * that an authenticator app enrols from. isValid builds a new verifier for each check with the
 * same algorithm, digit count and period.
 */
package com.brineren.confluence.workflow.esignatures.service;

import com.brineren.confluence.workflow.esignatures.model.TOTPModel;

import dev.samstevens.totp.code.CodeVerifier;
import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.code.HashingAlgorithm;
import dev.samstevens.totp.qr.QrData;
import dev.samstevens.totp.secret.DefaultSecretGenerator;
import dev.samstevens.totp.time.SystemTimeProvider;

/**
 * Time-based one-time passwords (RFC 6238) for signing tokens: SHA1, 6 digits, 30 seconds.
 */
public class TOTPHelper {

    /**
     * These three values are written into the URI and also used by isValid, so changing any of
     * them makes codes from apps already enrolled fail.
     */
    private static final HashingAlgorithm ALGORITHM = HashingAlgorithm.SHA1;
    private static final int DIGITS = 6;
    private static final int PERIOD = 30;

    /**
     * A new secret with its otpauth URI ("otpauth://totp/<email>?secret=...&issuer=<issuer>&...").
     */
    public TOTPModel generateSecret(String email, String issuer) {
        String secret = new DefaultSecretGenerator().generate();
        QrData data = new QrData.Builder()
                .label(email)
                .secret(secret)
                .issuer(issuer)
                .algorithm(ALGORITHM)
                .digits(DIGITS)
                .period(PERIOD)
                .build();
        return new TOTPModel(secret, data.getUri(), DIGITS, PERIOD, ALGORITHM);
    }

    public boolean isValid(String secret, String code) {
        // A missing secret or code counts as a failed check rather than an error.
        if (secret == null || code == null) {
            return false;
        }
        DefaultCodeVerifier verifier = new DefaultCodeVerifier(new DefaultCodeGenerator(ALGORITHM, DIGITS), new SystemTimeProvider());
        // The verifier's period must match the one in the URI so that its time steps line up with
        // the app's.
        verifier.setTimePeriod(PERIOD);
        return ((CodeVerifier) verifier).isValidCode(secret, code);
    }
}
