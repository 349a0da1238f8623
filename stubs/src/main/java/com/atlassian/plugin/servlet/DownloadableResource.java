// Stand-in for the host type com.atlassian.plugin.servlet.DownloadableResource: a resource the host serves.
package com.atlassian.plugin.servlet;

import java.io.OutputStream;

public interface DownloadableResource {
    void streamResource(OutputStream out) throws DownloadException;

    String getContentType();
}
