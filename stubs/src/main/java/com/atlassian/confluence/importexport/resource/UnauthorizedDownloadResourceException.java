// Stand-in for the host type com.atlassian.confluence.importexport.resource.UnauthorizedDownloadResourceException.
package com.atlassian.confluence.importexport.resource;

public class UnauthorizedDownloadResourceException extends Exception {
    public UnauthorizedDownloadResourceException(String message) {
        super(message);
    }
}
