package com.brineren.confluence.remotepublishing.confluence;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.brineren.confluence.remotepublishing.RemotePublishingException;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;
import com.brineren.confluence.remotepublishing.credentials.Credentials;
import com.brineren.confluence.remotepublishing.model.RemoteAttachmentManifest;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;

/**
 * Publishes local pages, blog posts and attachments to a remote Confluence over its REST
 * interface, and checks the remote space and its permissions.
 */
public interface ConfluenceRestRemotePublisher {

    void setCredentials(Credentials credentials);

    void setCredentials(RemotePublishingConfiguration configuration, String spaceKey);

    RemotePageManifest createRemote(AbstractPage localPage) throws RemotePublishingException;

    /**
     * Update the remote page, using the given remotePageManifest as the basis.
     * The remote page will be updated to represent the localPage's content, and the method will return a manifest representing
     * the page at its new state.
     */
    RemotePageManifest updateRemote(AbstractPage localPage, RemotePageManifest remotePageManifest);

    /**
     * purgeFromTrash chooses between removing the page outright and only sending it to the bin;
     * the same applies to blog posts below.
     */
    void removeRemotePage(String remotePageId, final boolean purgeFromTrash);

    void removeRemoteBlogpost(String remoteBlogpostId, final boolean purgeFromTrash);

    RemotePageManifest getRemoteContentManifest(AbstractPage localPage, RemotePageManifest remotePageManifest);

    /**
     * Returns the manifest of the attachment created on the page with id pageId.
     */
    RemoteAttachmentManifest addAttachment(final String pageId, final Attachment localAttachment, final byte[] fileData);

    void updateAttachment(final String pageId, final Attachment localAttachment, final RemoteAttachmentManifest remoteAttachment, final byte[] fileData);

    void deleteAttachment(String remoteObjectId);

    void doLogin();

    void doLogout();

    void checkRemoteSpace();

    void checkRemoteSpacePermissions();
}
