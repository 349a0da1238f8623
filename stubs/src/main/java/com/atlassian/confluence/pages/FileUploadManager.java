// Stand-in for the host type com.atlassian.confluence.pages.FileUploadManager: stores uploads as attachments of
// content (a new version when the content has an attachment of that name).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import standin.HostService;

import java.io.IOException;
import java.io.UncheckedIOException;

@HostService({"fileUploadManager"})
public class FileUploadManager {
    private final AttachmentManager attachmentManager;

    public FileUploadManager(AttachmentManager attachmentManager) { this.attachmentManager = attachmentManager; }

    public void storeResource(AttachmentResource resource, ContentEntityObject content) {
        try {
            Attachment existing = attachmentManager.getAttachment(content, resource.getFilename());
            if (existing != null) {
                Attachment previous = existing.copy();
                existing.setMediaType(resource.getContentType());
                existing.setVersionComment(resource.getComment());
                existing.setLastModifier(AuthenticatedUserThreadLocal.get());
                attachmentManager.saveAttachment(existing, previous, resource.getStreamForReading());
                return;
            }
            Attachment attachment = new Attachment(resource.getFilename(), resource.getContentType(), resource.getContentLength(), resource.getComment());
            attachment.setCreator(AuthenticatedUserThreadLocal.get());
            attachment.setLastModifier(attachment.getCreator());
            attachment.setContainer(content);
            attachmentManager.saveAttachment(attachment, null, resource.getStreamForReading());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
