// Stand-in for the host type com.atlassian.confluence.importexport.resource.DownloadResourceNotFoundException.
package com.atlassian.confluence.importexport.resource;

public class DownloadResourceNotFoundException extends Exception {
    public DownloadResourceNotFoundException(String message) {
        super(message);
    }
}
