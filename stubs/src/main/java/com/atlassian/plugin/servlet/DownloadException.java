// Stand-in for the host type com.atlassian.plugin.servlet.DownloadException: a resource could not be served.
package com.atlassian.plugin.servlet;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(Throwable cause) {
        super(cause);
    }
}
