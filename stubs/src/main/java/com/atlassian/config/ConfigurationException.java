// Stand-in for the host type com.atlassian.config.ConfigurationException: a failure to read or write settings.
package com.atlassian.config;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
