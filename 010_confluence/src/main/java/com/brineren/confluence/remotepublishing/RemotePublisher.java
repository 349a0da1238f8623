/*
 * Defines the operations a remote publishing client offers: login and logout, existence checks for
 * pages and blog posts, and fetching, creating, updating and removing page manifests. It also
 * covers adding, updating and deleting attachments.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.brineren.confluence.remotepublishing.model.RemoteAttachmentManifest;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;

public interface RemotePublisher {

    void loginAndCheckCredentials();

    void logout();

    Boolean remotePageExists(Long pageId);

    Boolean remoteBlogExists(Long blogId);

    RemotePageManifest getRemotePageManifest(AbstractPage page) throws RemotePublishingException;

    RemotePageManifest addPage(AbstractPage page);

    RemotePageManifest updatePage(AbstractPage page, RemotePageManifest pageManifest);

    /**
     * Removal needs the space key as well as the page id.
     */
    void removePage(String spaceKey, String pageId, boolean removeFromTrash);

    RemoteAttachmentManifest addAttachment(String pageId, Attachment attachment, byte[] data);

    /**
     * The page id comes first and the attachment id third, as in addAttachment.
     */
    RemoteAttachmentManifest updateAttachment(String pageId, Attachment attachment, String attachmentId, byte[] data);

    /**
     * Attachments are deleted by page id and filename, not by attachment id.
     */
    void deleteAttachment(String pageId, String filename);
}
