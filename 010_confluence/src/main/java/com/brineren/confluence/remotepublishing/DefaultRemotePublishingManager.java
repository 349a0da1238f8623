/*
 * Publishes a local page or blog post to a remote Confluence through the shared REST publisher,
 * and removes it again. Each public operation first puts credentials on the publisher, then logs
 * in, does its work and logs out in a finally block. Publishing takes the last manifest stored in
 * publish history for the same configuration and remote space, and checks it against the remote
 * content. It then chooses to update or create, briefly swapping in a rewritten body when the page
 * holds a draw.io macro. After that it syncs attachments and stores the resulting manifest as new
 * history. Attachments are matched to manifest entries by local id, then by filename; changed or
 * new ones are uploaded, and remote ones with no local file of the same name are deleted.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;
import com.brineren.confluence.remotepublishing.confluence.ConfluenceRestRemotePublisher;
import com.brineren.confluence.remotepublishing.credentials.Credentials;
import com.brineren.confluence.remotepublishing.diagrams.DiagramProcessor;
import com.brineren.confluence.remotepublishing.diagrams.DrawIoProcessor;
import com.brineren.confluence.remotepublishing.model.PublishHistoryInfo;
import com.brineren.confluence.remotepublishing.model.RemoteAttachmentManifest;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceContentType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRemotePublishingManager implements RemotePublishingManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultRemotePublishingManager.class);
    private static final String DRAW_IO_MACRO_NAME = "drawio";
    /**
     * Raw attribute text looked for in the storage-format body to detect a draw.io macro.
     */
    private static final String DRAW_IO_TAG = "ac:name=\"drawio\"";

    private final AttachmentManager attachmentManager;
    private final PublishHistoryManager publishHistoryManager;
    private final XhtmlContent xhtmlContent;
    /**
     * Holds credentials and login state between calls, so each operation must call setCredentials
     * before doLogin.
     */
    private final ConfluenceRestRemotePublisher confluenceRestRemotePublisher;

    public DefaultRemotePublishingManager(AttachmentManager attachmentManager, PublishHistoryManager publishHistoryManager, XhtmlContent xhtmlContent, ConfluenceRestRemotePublisher confluenceRestRemotePublisher) {
        this.attachmentManager = attachmentManager;
        this.publishHistoryManager = publishHistoryManager;
        this.xhtmlContent = xhtmlContent;
        this.confluenceRestRemotePublisher = confluenceRestRemotePublisher;
    }

    @Override
    public void unpublish(RemotePublishingConfiguration config, AbstractPage page, boolean purgeFromTrash) throws RemotePublishingException {
        log.debug("Unpublishing '" + page.getTitle() + "'(" + page.getSpaceKey() + ")" + " " + purgeFromTrash);
        // Validation runs before the try block, so invalid credentials throw without any login or
        // logout attempt.
        validateCredentialsAndSetDefaults(config);
        confluenceRestRemotePublisher.setCredentials(config,page.getSpaceKey());
        try {
            confluenceRestRemotePublisher.doLogin();
            // With no stored manifest for this configuration and remote space, nothing is removed
            // remotely, though login and logout still happen.
            RemotePageManifest manifest =
                    getPreviousPublishPageManifest(page, config.getName(), config.getCredentials());
            if(manifest!=null){
                // Any content type that is not a page goes to the blog post endpoint.
                if(ConfluenceContentType.isPage(page.getType())){
                    confluenceRestRemotePublisher.removeRemotePage(manifest.getPageId(), purgeFromTrash);
                }else{
                    confluenceRestRemotePublisher.removeRemoteBlogpost(manifest.getPageId(), purgeFromTrash);
                }
            }
        } catch (Exception e) {
            // Every failure, including one already a RemotePublishingException, is wrapped again
            // with this message.
            throw new RemotePublishingException("unpublishing error", e);
        } finally {
            try {
                // A logout failure is only logged, so it cannot replace the exception or result of
                // the main work.
                confluenceRestRemotePublisher.doLogout();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Changes the passed configuration: a missing remote user name becomes the current user's
     * name. Validation errors keep only their message, not their cause.
     */
    private void validateCredentialsAndSetDefaults(RemotePublishingConfiguration config) {
        if (config.getCredentials().getRemoteUserName() == null) {
            config.getCredentials().setRemoteUserName(AuthenticatedUserThreadLocal.getUsername());
        }
        // validate credentials
        try {
            config.getCredentials().validate();
        } catch (Exception e) {
            throw new RemotePublishingException("Invalid publishing credentials: " + e.getMessage());
        }
    }

    @Override
    public void publish(RemotePublishingConfiguration config, AbstractPage absPage) throws RemotePublishingException {

        log.debug("Publishing page or blogpost '" + absPage.getTitle() + "'(" + absPage.getSpaceKey() + ")");
        log.debug("Credentials: " + config.getCredentials());
        validateCredentialsAndSetDefaults(config);
        confluenceRestRemotePublisher.setCredentials(config,absPage.getSpaceKey());
        try {
            confluenceRestRemotePublisher.doLogin();
            // A null manifest means no usable remote content exists, so new content is created
            // below.
            RemotePageManifest manifest = getValidManifest(absPage, config.getName(), config.getCredentials());
            if (manifest != null) {
                String bodyContent = absPage.getBodyAsString();
                // Only the update path rewrites draw.io bodies; the finally block puts the
                // original body back, so the local page object never keeps the rewritten body,
                // even when the update throws.
                if (isDiagramMacro(bodyContent, body -> body.contains(DRAW_IO_TAG)) && getDiagramProcessor().isPresent()) {
                    String diagramBodyContent = ((DrawIoProcessor) getDiagramProcessor().get()).updateDrawIODiagramBodyContent(absPage, manifest);
                    absPage.setBodyAsString(diagramBodyContent);
                    try {
                        manifest = confluenceRestRemotePublisher.updateRemote(absPage,manifest);
                    } finally {
                        absPage.setBodyAsString(bodyContent);
                    }
                } else {
                    manifest = confluenceRestRemotePublisher.updateRemote(absPage, manifest);
                }
            } else {
                manifest = confluenceRestRemotePublisher.createRemote(absPage);
            }
            // Attachments are synced against the manifest returned by update or create, so added
            // attachments are in it before it is stored.
            publishAttachments(manifest, attachmentManager.getLatestVersionsOfAttachments(absPage));
            // The stored entry carries the remote URL and the attachment list, and the next
            // publish reads it back.
            PublishHistoryInfo publishInfo = new PublishHistoryInfo(manifest,config.getCredentials().getUrl());
            publishHistoryManager.addPublishHistoryInfo(absPage, config.getName(), publishInfo);
        } catch (Exception e) {
            throw new RemotePublishingException("There was an error while publishing content", e);
        } finally{
            try {
                confluenceRestRemotePublisher.doLogout();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

    }

    /**
     * Returns null when the publisher reports no remote content. It returns the stored manifest
     * only when that manifest has a space id and equals the remote one. Otherwise it returns the
     * remote manifest, with local ids copied over from stored attachments that have the same
     * remote id. For example, stored attachment "a1" with local id "42" gives the remote "a1"
     * entry local id "42", so the later attachment sync can match by local id.
     */
    private RemotePageManifest getValidManifest(AbstractPage absPage,String configName,Credentials credentials){
        RemotePageManifest manifest =
                getPreviousPublishPageManifest(absPage, configName, credentials);
        RemotePageManifest remoteManifest = confluenceRestRemotePublisher.getRemoteContentManifest(absPage, manifest);
        if(remoteManifest==null) return null;
        if(manifest!=null && manifest.getSpaceId()!=null){
            if(manifest.equals(remoteManifest)) return manifest;
        }
        if(manifest!=null) {
            List<RemoteAttachmentManifest> localAttachments = manifest.getAttachments();
            if (Objects.nonNull(localAttachments) && Objects.nonNull(remoteManifest.getAttachments())) {
                for (RemoteAttachmentManifest remoteAttachmentManifest : remoteManifest.getAttachments()) {
                    localAttachments.stream()
                            .filter(localManifest -> localManifest.getId().equals(remoteAttachmentManifest.getId()))
                            .findFirst()
                            .ifPresent(attachmentManifest -> remoteAttachmentManifest.setLocalId(attachmentManifest.getLocalId()));
                }
            }
        }
        return remoteManifest;


    }

    /**
     * Only Page and BlogPost instances consult history. An entry whose space key differs from the
     * configured remote space key is ignored, so pointing a configuration at another space leads
     * to new content there. StringUtils.equals treats two nulls as equal.
     */
    private RemotePageManifest getPreviousPublishPageManifest(AbstractPage page,String configName, Credentials credentials) {
        if(page instanceof Page || page instanceof BlogPost) {

            PublishHistoryInfo publishHistoryInfo = publishHistoryManager.getLatestPublishHistoryInfo(page, configName);
            if(publishHistoryInfo!=null && StringUtils.equals(credentials.getRemoteSpaceKey(),publishHistoryInfo.getPage().getSpaceKey())){
                return publishHistoryInfo.getPage();
            }
        }
        return null;
    }

    /**
     * Updates and additions run before removals, so newly added entries, whose filenames exist
     * locally, survive the removal pass.
     */
    private void publishAttachments(RemotePageManifest pageManifest, List<Attachment> attachments) throws RemotePublishingException, IOException {

        log.debug("Publishing attachments for absPage '" + pageManifest.getTitle() + "'(" + pageManifest.getSpaceKey() + ")");
        updateOrAddAttachments(pageManifest, attachments);
        removeRemoteAttachments(pageManifest, attachments);
    }

    private void removeRemoteAttachments(RemotePageManifest pageManifest, List<Attachment> attachments) throws RemotePublishingException {

        List<RemoteAttachmentManifest> attachmentsToRemove = new ArrayList<>();
        List<RemoteAttachmentManifest> pageManifestAttachments = pageManifest.getAttachments();
        // A manifest with no attachment list means there is nothing to delete.
        if(Objects.isNull(pageManifestAttachments)) return;
        for (RemoteAttachmentManifest remoteAttachment : pageManifestAttachments) {
            Optional<Attachment> currentAttachment = attachments.stream()
                    .filter(attachment -> attachment.getFileName().equals(remoteAttachment.getFilename()))
                    .findFirst();
            // Matching is by filename only: a remote attachment with no local file of that name is
            // deleted remotely and dropped from the manifest.
            if (!currentAttachment.isPresent()) {
                confluenceRestRemotePublisher.deleteAttachment(remoteAttachment.getId());
                attachmentsToRemove.add(remoteAttachment);
            }
        }

        // Entries are collected first and removed after the loop so the list is not changed while
        // it is being iterated.
        pageManifestAttachments.removeAll(attachmentsToRemove);

    }

    /**
     * The local-id match comes first, and the filename match covers entries not yet linked to a
     * local attachment. A matched entry is uploaded only when equalsAttachment reports a
     * difference. An unmatched attachment is uploaded as new and appended to the manifest.
     */
    private void updateOrAddAttachments(RemotePageManifest pageManifest, List<Attachment> attachments) throws IOException, RemotePublishingException {
        for (Attachment currentAttachment : attachments) {
            RemoteAttachmentManifest remoteAttachment = pageManifest.getAttachments().stream()
                    .filter(remoteAttachmentManifest -> currentAttachment.getIdAsString().equals(remoteAttachmentManifest.getLocalId()))
                    .findFirst().orElse(null);
            if (remoteAttachment == null) {
                remoteAttachment = pageManifest.getAttachments().stream()
                        .filter(remoteAttachmentManifest -> currentAttachment.getFileName().equals(remoteAttachmentManifest.getFilename()))
                        .findFirst().orElse(null);

            }
            if (remoteAttachment != null) {
                // The local id is recorded even when nothing is uploaded, so the next publish can
                // match by id.
                remoteAttachment.setLocalId(currentAttachment.getIdAsString());
                if (!remoteAttachment.equalsAttachment(currentAttachment)) {
                    confluenceRestRemotePublisher.updateAttachment(pageManifest.getPageId(), currentAttachment, remoteAttachment, getAttachmentData(currentAttachment));
                }
            } else {
                RemoteAttachmentManifest remoteAttachmentManifest = confluenceRestRemotePublisher.addAttachment(pageManifest.getPageId(), currentAttachment, getAttachmentData(currentAttachment));
                pageManifest.addAttachment(remoteAttachmentManifest);
            }
        }
    }

    /**
     * The buffer is sized from the reported file size cast to int, and reading stops when the
     * buffer is full or the stream ends. Errors from the attachment manager and a null stream both
     * become an IOException with no message.
     */
    private byte[] getAttachmentData(Attachment attachment) throws IOException {
        byte[] data = new byte[(int) attachment.getFileSize()];

        InputStream is;
        try {
            is = attachmentManager.getAttachmentData(attachment);

        } catch (Exception e) {
            throw new IOException();
        }

        if (is == null) {
            throw new IOException();
        } else {


            try {
                int offset = 0;
                int len;
                // Reads until the buffer is full or the stream ends, advancing the offset by each
                // read count.
                while (offset < data.length && (len = is.read(data, offset, data.length - offset)) != -1) {
                    offset += len;
                }
            } finally {
                // The stream is closed even when a read throws.
                is.close();
            }

        }
        return data;
    }

    @Override
    public void checkCredentials(RemotePublishingConfiguration config, String spaceKey) {
        try {
            confluenceRestRemotePublisher.setCredentials(config, spaceKey);
        } catch (Exception e) {
            throw new RemotePublishingException("Invalid publishing credentials: check your configuration.");
        }

        confluenceRestRemotePublisher.doLogin();

        try {
            confluenceRestRemotePublisher.doLogout();
        } catch (Exception e) {
            log.error(config.getCredentials().toString(), e);
        }

        confluenceRestRemotePublisher.checkRemoteSpace();

        confluenceRestRemotePublisher.checkRemoteSpacePermissions();

    }

    private Optional<DiagramProcessor> getDiagramProcessor() {
        // Both arguments are constants and the tag contains the macro name, so a new
        // DrawIoProcessor is returned on every call.
        if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(DRAW_IO_TAG, DRAW_IO_MACRO_NAME)) {
            return Optional.of(new DrawIoProcessor(this.attachmentManager, this.xhtmlContent));
        } else {
            return Optional.empty();
        }
    }

    /**
     * A null body counts as having no macro; otherwise the predicate decides.
     */
    private boolean isDiagramMacro(String body, Predicate<String> macroCheck) {
        if (body == null) return false;
        return macroCheck.test(body);
    }
}
