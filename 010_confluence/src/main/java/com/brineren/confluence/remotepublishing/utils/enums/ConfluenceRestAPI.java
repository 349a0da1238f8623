package com.brineren.confluence.remotepublishing.utils.enums;

/**
 * A remote REST endpoint: a path relative to the remote base URL, with MessageFormat placeholders
 * {0}, {1}... for the URL parameters.
 */
public interface ConfluenceRestAPI {
    String getUrl();
}
