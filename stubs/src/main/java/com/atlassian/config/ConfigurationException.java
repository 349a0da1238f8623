// Stand-in for the host type com.atlassian.config.ConfigurationException: a failure to read or write settings.
package com.atlassian.config;

public class ConfigurationException extends Exception {

}
