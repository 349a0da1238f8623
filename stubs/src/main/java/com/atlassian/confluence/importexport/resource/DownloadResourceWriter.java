// Stand-in for the host type com.atlassian.confluence.importexport.resource.DownloadResourceWriter: a new
// downloadable resource being written, and the path it is downloaded from.
package com.atlassian.confluence.importexport.resource;

import java.io.OutputStream;

public interface DownloadResourceWriter {
    OutputStream getStreamForWriting();

    String getResourcePath();
}
