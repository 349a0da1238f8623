// Stand-in for the host type com.atlassian.confluence.core.AttachmentResource: an uploaded file to store as an
// attachment.
package com.atlassian.confluence.core;

import java.io.InputStream;

public interface AttachmentResource {
    InputStream getStreamForReading();

    String getFilename();

    String getContentType();

    long getContentLength();

    String getComment();
}
