// Stand-in for the host type com.atlassian.confluence.pages.Attachment: a file attached to content; former versions
// are Attachments whose original version is the current one. Its data lives in the AttachmentManager.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Attachment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "attachment";

    private String fileName;
    private long fileSize;
    private String mediaType;
    private ContentEntityObject container;
    private boolean hidden;

    public Attachment() { }

    public Attachment(String fileName, String mediaType, long fileSize, String versionComment) {
        this.fileName = fileName;
        this.mediaType = mediaType;
        this.fileSize = fileSize;
        setVersionComment(versionComment);
    }

    @Override
    public String getType() { return CONTENT_TYPE; }

    @Override
    public String getUrlPath() { return getDownloadPath(); }

    @Override
    public String getTitle() { return fileName; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }
    public String getContentType() { return mediaType; }
    public void setContentType(String contentType) { this.mediaType = contentType; }
    public ContentEntityObject getContainer() { return container; }
    public void setContainer(ContentEntityObject container) { this.container = container; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public Space getSpace() { return container instanceof AbstractPage ? ((AbstractPage) container).getSpace() : null; }
    public String getSpaceKey() { return getSpace() == null ? null : getSpace().getKey(); }

    public String getDownloadPath() {
        long containerId = container == null ? 0 : container.getLatestVersion().getId();
        return "/download/attachments/" + containerId + "/" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20")
                + "?version=" + getVersion();
    }

    public Attachment copy() { return (Attachment) clone(); }
}
