// Stand-in for the host type com.atlassian.confluence.core.service.ValidationError: an i18n key with
// its arguments, found while validating a service command.
package com.atlassian.confluence.core.service;

public class ValidationError {
    private final String messageKey;
    private final Object[] args;

    public ValidationError(String messageKey, Object... args) {
        this.messageKey = messageKey;
        this.args = args;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object[] getArgs() {
        return args;
    }
}
