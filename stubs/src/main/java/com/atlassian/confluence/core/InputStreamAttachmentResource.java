// Stand-in for the host type com.atlassian.confluence.core.InputStreamAttachmentResource: an upload read from a stream.
package com.atlassian.confluence.core;

import java.io.InputStream;

public class InputStreamAttachmentResource implements AttachmentResource {
    private final InputStream data;
    private final String filename;
    private final String contentType;
    private final long contentLength;
    private final String comment;

    public InputStreamAttachmentResource(InputStream data, String filename, String contentType, long contentLength) {
        this(data, filename, contentType, contentLength, null);
    }

    public InputStreamAttachmentResource(InputStream data, String filename, String contentType, long contentLength, String comment) {
        this.data = data;
        this.filename = filename;
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.comment = comment;
    }

    @Override public InputStream getStreamForReading() { return data; }
    @Override public String getFilename() { return filename; }
    @Override public String getContentType() { return contentType; }
    @Override public long getContentLength() { return contentLength; }
    @Override public String getComment() { return comment; }
}
