/*
 * Declares what a remote publisher offers the publishing managers. The remote operations take no
 * credentials; those are supplied beforehand through setCredentials. The operations cover login,
 * checks of the remote space and its permissions, creating and updating content from a local page,
 * and attachment changes. Create, update and read return manifests describing the remote copy.
 * Pages and blog posts are removed by separate calls, each optionally purged from the trash.
 */
package com.brineren.confluence.remotepublishing.confluence;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.model.RemoteAttachmentManifest;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;

/**
 * Creates, updates and removes remote pages, blog posts and attachments for one set of
 * credentials. One implementation per transport (REST with user credentials, application link).
 */
public interface RemotePublisherService {

    void setCredentials(Credentials credentials);

    void setCredentials(Credentials credentials, String spaceKey, String configName);

    void doLogin();

    void checkRemoteSpace();

    void checkRemoteSpacePermissions();

    RemotePageManifest createRemote(AbstractPage absPage);

    RemotePageManifest updateRemote(AbstractPage absPage, RemotePageManifest manifest);

    void removeRemotePage(String pageId, boolean purgeFromTrash);

    void removeRemoteBlogpost(String blogpostId, boolean purgeFromTrash);

    RemotePageManifest getRemoteContentManifest(AbstractPage abstractPage, RemotePageManifest previousManifest);

    RemoteAttachmentManifest addAttachment(String pageId, Attachment attachment, byte[] data);

    void updateAttachment(String pageId, Attachment attachment, RemoteAttachmentManifest attachmentManifest, byte[] data);

    void deleteAttachment(String attachmentId);
}
