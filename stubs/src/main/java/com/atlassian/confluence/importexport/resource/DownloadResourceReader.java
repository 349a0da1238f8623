// Stand-in for the host type com.atlassian.confluence.importexport.resource.DownloadResourceReader: the
// content of a downloadable resource.
package com.atlassian.confluence.importexport.resource;

import java.io.InputStream;

public interface DownloadResourceReader {
    InputStream getStreamForReading();
}
