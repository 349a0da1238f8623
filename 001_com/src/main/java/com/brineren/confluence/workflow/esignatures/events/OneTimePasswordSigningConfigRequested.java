package com.brineren.confluence.workflow.esignatures.events;

import com.brineren.confluence.workflow.esignatures.model.SigningToken;

/**
 * A user asked for a one-time-password signing token: the token waits for the e-mailed link to be opened.
 */
public class OneTimePasswordSigningConfigRequested {

    private final Object source;
    private final SigningToken token;

    public OneTimePasswordSigningConfigRequested(Object source, SigningToken token) {
        this.source = source;
        this.token = token;
    }

    public Object getSource() {
        return source;
    }

    public SigningToken getToken() {
        return token;
    }
}
