/*
 * Publishes a local page or blog post to a remote space, updates it there, or removes it, as
 * shared steps for the application-link and REST managers. publish validates the credentials,
 * passes them to the remote publisher service, and gets a manifest from the latest publish
 * history, checked against the remote copy. It then creates or updates the remote content, syncs
 * attachments and records the resulting manifest in history. The manifest is the shared state
 * between these steps: attachment syncing changes it in place before it is saved, so later runs
 * can match attachments by the stored local ids.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.brineren.confluence.remotepublishing.confluence.RemotePublisherService;
import com.brineren.confluence.remotepublishing.credentials.models.AppLinkCredentials;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;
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

public abstract class CommonRemotePublishingManager implements RemotePublishingManager {

    private static final Logger log = LoggerFactory.getLogger(CommonRemotePublishingManager.class);

    private static final String DRAW_IO_MACRO_NAME = "drawio";
    /**
     * This is a plain substring test on the storage markup, so only this exact attribute form,
     * ac:name="drawio", marks a body as holding a diagram.
     */
    private static final String DRAW_IO_TAG = "ac:name=\"" + DRAW_IO_MACRO_NAME + "\"";

    /**
     * Protected so that subclasses can pass it to their connection commands and call its checks
     * directly.
     */
    protected final RemotePublisherService remotePublisherService;
    private final PublishHistoryManager publishHistoryManager;
    private final AttachmentManager attachmentManager;
    private final XhtmlContent xhtmlContent;


    protected CommonRemotePublishingManager(RemotePublisherService remotePublisherService,
        PublishHistoryManager publishHistoryManager,
        AttachmentManager attachmentManager,
        XhtmlContent xhtmlContent) {
        this.remotePublisherService = remotePublisherService;
        this.publishHistoryManager = publishHistoryManager;
        this.attachmentManager = attachmentManager;
        this.xhtmlContent = xhtmlContent;
    }
    
    /**
     * Removes the remote copy only when a previous publish to the same remote space is on record.
     * With no matching history the call does nothing. Any failure is rethrown as
     * RemotePublishingException with the cause kept.
     */
    void unpublish(AbstractPage absPage, Credentials credentials, String configName, boolean purgeFromTrash) {
      
        try {
          
          RemotePageManifest manifest = getPreviousPublishPageManifest(absPage, configName, credentials);
    
          if (manifest != null) {
              // The local content type picks the remote call, and anything not reported as a page
              // is removed as a blog post.
              if (ConfluenceContentType.isPage(absPage.getType())) {
                  this.remotePublisherService.removeRemotePage(manifest.getPageId(), purgeFromTrash);
              } else {
                  this.remotePublisherService.removeRemoteBlogpost(manifest.getPageId(), purgeFromTrash);
              }
          }
        } catch(Exception e) {
          throw new RemotePublishingException("Unpublishing error", e);
        }
        
    }

    /**
     * Only UserCredentials are checked, and other credential types pass through unchanged. A
     * missing remote user name is filled in from the current logged-in user on the object passed
     * in, so that default stays on that credentials instance. A validation failure keeps only the
     * message, not the original exception.
     */
    private void validateCredentialsAndSetDefaults(Credentials credentials) {
        if (credentials instanceof UserCredentials) {
            UserCredentials userCredentials = (UserCredentials) credentials;
            if (userCredentials.getRemoteUserName() == null) {
                userCredentials.setRemoteUserName(AuthenticatedUserThreadLocal.getUsername());
            }

            try {
                userCredentials.validate();
            } catch (Exception e) {
                throw new RemotePublishingException("Invalid publishing credentials: " + e.getMessage());
            }
        }
    }

  public void publish(AbstractPage absPage, Credentials credentials, String configName) throws RemotePublishingException {
      log.debug("Publishing page or blogpost '" + absPage.getTitle() + "'(" + absPage.getSpaceKey() + ")");
      log.debug("Credentials: " + credentials);

      // This runs outside the try block, so its exception reaches the caller without the generic
      // wrapping. It must also run before setCredentials, so the service gets the completed user
      // name.
      validateCredentialsAndSetDefaults(credentials);

      // This is set before any remote lookup, because getValidManifest below already queries the
      // remote service.
      this.remotePublisherService.setCredentials(credentials, absPage.getSpaceKey(), configName);

      try {
          // A null manifest means there is nothing remote to update, so new content is created
          // instead.
          RemotePageManifest manifest = getValidManifest(absPage, configName, credentials);
          if (manifest != null) {
              final String bodyContent = absPage.getBodyAsString();
              // getDiagramProcessor always returns a present value, so the drawio tag check alone
              // chooses this branch.
              if (isDiagramMacro(bodyContent, body -> body.contains(DRAW_IO_TAG))
                      && getDiagramProcessor().isPresent()) {
                  final String diagramBodyContent = ((DrawIoProcessor) getDiagramProcessor().get())
                          .updateDrawIODiagramBodyContent(absPage, manifest);
                  // The body is swapped only for the remote update. The finally block puts the
                  // original text back even if the update throws, so the local page object is
                  // never left holding the rewritten diagram markup.
                  absPage.setBodyAsString(diagramBodyContent);
                  try {
                      manifest = remotePublisherService.updateRemote(absPage, manifest);
                  } finally {
                      absPage.setBodyAsString(bodyContent);
                  }
              } else {
                  manifest = remotePublisherService.updateRemote(absPage, manifest);
              }
          } else {
              manifest = remotePublisherService.createRemote(absPage);
          }

          // Publish attachments
          publishAttachments(manifest, this.attachmentManager.getLatestVersionsOfAttachments(absPage));

          // Save history information
          PublishHistoryInfo publishInfo = null;

          // User credentials record the remote URL. Any other credentials are cast to
          // AppLinkCredentials and record the entity link key instead. The manifest saved here
          // already includes the attachment changes made above.
          if (credentials instanceof UserCredentials) {
              publishInfo = new PublishHistoryInfo(manifest, ((UserCredentials) credentials).getUrl(), null);
          }
          else {
              publishInfo = new PublishHistoryInfo(manifest, null, ((AppLinkCredentials) credentials).getEntityLinkKey());
          }
          publishHistoryManager.addPublishHistoryInfo(absPage, configName, publishInfo);
      } catch (Exception e) {
          // Every failure in the try block is wrapped again under this generic message with the
          // original as cause, including a RemotePublishingException thrown inside it.
          throw new RemotePublishingException("There was an error while publishing content", e);
      }
  }
  
  /**
   * Returns the manifest from the latest history entry for this configuration, but only for pages
   * and blog posts, and only when it was published to the space the credentials now target.
   * StringUtils.equals treats two nulls as equal. For example, history for space DOC with
   * credentials now aimed at OPS gives null, so the content is treated as never published there.
   */
  protected RemotePageManifest getPreviousPublishPageManifest(AbstractPage absPage, String configName, Credentials credentials) {
      if (absPage instanceof Page || absPage instanceof BlogPost) {
          PublishHistoryInfo publishHistoryInfo = publishHistoryManager.getLatestPublishHistoryInfo(absPage, configName);
          if (publishHistoryInfo != null) {
            if (StringUtils.equals(credentials.getRemoteSpaceKey(), publishHistoryInfo.getRemotePageManifest().getSpaceKey())) {
              return publishHistoryInfo.getRemotePageManifest();
            }
          }
      }
      return null;
  }

  /**
   * Reconciles the recorded manifest with what the remote service reports. If the remote side
   * returns null, the caller creates new content. If the local manifest has a space id and equals
   * the remote one, the local manifest is kept as it is. Otherwise the remote manifest is used,
   * with local attachment ids copied across.
   */
  private RemotePageManifest getValidManifest(AbstractPage absPage, String configName, Credentials credentials) {
      RemotePageManifest manifest = getPreviousPublishPageManifest(absPage, configName, credentials);

      RemotePageManifest remoteManifest = this.remotePublisherService.getRemoteContentManifest(absPage, manifest);
      if (remoteManifest == null) {
          return null;
      }

      //If local and remote manifests match, return the local
      if (manifest != null && manifest.getSpaceId() != null && manifest.equals(remoteManifest)) {
          return manifest;
      }
      //Carry the local attachment ids over to the remote manifest
      if(manifest != null) {
          // Example: a remote attachment with id 42 receives the local id recorded against id 42.
          // Remote entries with no recorded match get no local id here and are matched by file
          // name later.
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
   * Adds or updates first, then removes. Both steps edit the manifest's attachment list in place,
   * so attachments just added are found by name and kept.
   */
  private void publishAttachments(RemotePageManifest pageManifest, List<Attachment> attachments)
    throws RemotePublishingException, IOException {

    log.debug("Publishing attachments for absPage '{}'({})", pageManifest.getTitle(), pageManifest.getSpaceKey());

    updateOrAddAttachments(pageManifest, attachments);

    removeRemoteAttachments(pageManifest, attachments);
  }

  /**
   * Deletes every remote attachment whose file name matches none of the latest local versions,
   * both on the remote side and from the manifest. A null list means there is nothing to remove.
   * Matches are collected first and removed after the loop, so the list is not changed while it is
   * being iterated.
   */
  private void removeRemoteAttachments(RemotePageManifest pageManifest, List<Attachment> attachmentsLatestVersions) throws
                                                                                                                    RemotePublishingException {

        final List<RemoteAttachmentManifest> attachmentsToRemove = new ArrayList<>();
        final List<RemoteAttachmentManifest> pageManifestAttachments = pageManifest.getAttachments();
        if(Objects.isNull(pageManifestAttachments)) {
            return;
        }
        for(RemoteAttachmentManifest remoteAttachment : pageManifestAttachments) {
            final Optional<Attachment> currentAttachment = attachmentsLatestVersions.stream()
                    .filter(attachment -> attachment.getFileName()
                            .equals(remoteAttachment.getFilename()))
                    .findFirst();
            if(!currentAttachment.isPresent()) {
                remotePublisherService.deleteAttachment(remoteAttachment.getId());
                attachmentsToRemove.add(remoteAttachment);
            }
        }
        pageManifestAttachments.removeAll(attachmentsToRemove);
    }

  /**
   * Each local attachment is matched to a remote entry first by stored local id, then by file
   * name. A match is given the current local id and is uploaded only when equalsAttachment reports
   * a difference. An unmatched attachment is added remotely, and the manifest it returns is
   * appended to the page manifest.
   */
  private void updateOrAddAttachments(RemotePageManifest pageManifest, List<Attachment> attachmentsLatestVersions) throws IOException, RemotePublishingException {
      for (Attachment currentAttachment : attachmentsLatestVersions) {
          RemoteAttachmentManifest remoteAttachment;

          remoteAttachment = pageManifest.getAttachments().stream()
                  .filter(remoteAttachmentManifest -> currentAttachment.getIdAsString().equals(remoteAttachmentManifest.getLocalId()))
                  .findFirst()
                  .orElse(null);

          // The file name fallback covers entries with no recorded local id, such as ones taken
          // from the remote manifest, and a local attachment whose id no longer matches while its
          // name does.
          if(remoteAttachment == null) {
              remoteAttachment = pageManifest.getAttachments().stream()
                      .filter(remoteAttachmentManifest -> currentAttachment.getFileName().equals(remoteAttachmentManifest.getFilename()))
                      .findFirst()
                      .orElse(null);
          }

          if (remoteAttachment != null) {
              remoteAttachment.setLocalId(currentAttachment.getIdAsString());
              if (!remoteAttachment.equalsAttachment(currentAttachment)) {
                  this.remotePublisherService.updateAttachment(pageManifest.getPageId(),
                          currentAttachment,
                          remoteAttachment,
                          getAttachmentData(currentAttachment));
              }
          } else {
              RemoteAttachmentManifest remoteAttachmentManifest = this.remotePublisherService.addAttachment(pageManifest.getPageId(), currentAttachment, getAttachmentData(currentAttachment));
              pageManifest.addAttachment(remoteAttachmentManifest);
          }
      }
  }

  /**
   * Reads the whole attachment into a buffer sized from its recorded file size. A failure to open
   * the data, or a null stream, becomes an IOException with no message or cause.
   */
  private byte[] getAttachmentData(Attachment attachment) throws IOException {
    byte[] data = new byte[(int) attachment.getFileSize()];

    InputStream is;
    try {
      is = this.attachmentManager.getAttachmentData(attachment);
    } catch (Exception e) {
      throw new IOException();
    }

    if (is == null) {
      throw new IOException();
    }

    int offset = 0;

    try {
      // read can return fewer bytes than asked, so the loop moves the offset on until the buffer
      // is full or the stream ends. For a 10-byte file read as 6 bytes and then 4, the offset goes
      // 0, 6, 10 and stops. If the stream ends early, the rest of the buffer stays zero.
      for (int read; offset < data.length && (read = is.read(data, offset, data.length - offset)) != -1; ) {
        offset += read;
      }
    } finally {
      // The stream is closed even when a read throws.
      is.close();
    }

    return data;
  }

  private Optional<DiagramProcessor> getDiagramProcessor() {
        // Builds a new DrawIoProcessor on every call and never returns an empty Optional.
        return Optional.of(new DrawIoProcessor(attachmentManager,
                xhtmlContent));
    }

    /**
     * A null body counts as having no diagram macro. Otherwise the given predicate decides.
     */
    private boolean isDiagramMacro(String body, Predicate<String> macroCheck) {
        if (body == null) {
            return false;
        }
        return macroCheck.test(body);
    }
}
