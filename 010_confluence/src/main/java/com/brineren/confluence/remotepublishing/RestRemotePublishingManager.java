/*
 * Publishes content over REST by running the shared work from CommonRemotePublishingManager inside
 * a RestConnectionCommand. Each interface call builds that command with the configuration's
 * credentials, a space key and the configuration name, puts the work in doExecute, and calls
 * execute() right away. Publish and unpublish take the space key from the page, while the
 * credentials check uses the key the caller passes in. Unlike the application-link manager, this
 * one gets no link service.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;
import com.brineren.confluence.remotepublishing.confluence.RemotePublisherService;
import com.brineren.confluence.remotepublishing.utils.RestConnectionCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RestRemotePublishingManager extends CommonRemotePublishingManager {
  private static final Logger log = LoggerFactory.getLogger(RestRemotePublishingManager.class);

  /**
   * The restRemotePublisher qualifier picks which publisher service bean is injected. The host's
   * attachment manager and XHTML content service are imported and handed to the base class.
   */
  public RestRemotePublishingManager(@ComponentImport AttachmentManager attachmentManager,
      PublishHistoryManager publishHistoryManager,
      @ComponentImport XhtmlContent xhtmlContent,
      @Qualifier("restRemotePublisher") RemotePublisherService remotePublisherService) {
    super(remotePublisherService, publishHistoryManager, attachmentManager, xhtmlContent);
  }

  @Override
  public void checkCredentials(final RemotePublishingConfiguration config, final String spaceKey) {
    new RestConnectionCommand(remotePublisherService, config.getCredentials(), spaceKey, config.getName()) {
      @Override
      public void doExecute() {
        // This call takes no arguments, so it does not recurse into the two-argument override it
        // sits in.
        checkCredentials();
      }
    }.execute();
  }

  @Override
  public void unpublish(final RemotePublishingConfiguration config, final AbstractPage page, final boolean purgeFromTrash) throws RemotePublishingException {
    log.debug("Unpublishing '{}'({}) {}", page.getTitle(), page.getSpaceKey(), purgeFromTrash);
    new RestConnectionCommand(remotePublisherService, config.getCredentials(), page.getSpaceKey(), config.getName()) {
      @Override
      public void doExecute() {
        // The configuration's credentials and name are read again when doExecute runs, not
        // captured when the command is built.
        unpublish(page, config.getCredentials(), config.getName(), purgeFromTrash);
      }
    }.execute();
  }

  @Override
  public void publish(final RemotePublishingConfiguration config, final AbstractPage absPage) throws RemotePublishingException {
    log.debug("Publishing page or blogpost '{}'({})", absPage.getTitle(), absPage.getSpaceKey());
    log.debug("Credentials: {}" , config.getCredentials());
    new RestConnectionCommand(remotePublisherService, config.getCredentials(), absPage.getSpaceKey(), config.getName()) {
      @Override
      public void doExecute() {
        publish(absPage, config.getCredentials(), config.getName());
      }
    }.execute();
  }

  /**
   * Checks the remote space first and then the permissions on it, while the application-link
   * manager checks the space only.
   */
  void checkCredentials() {
    remotePublisherService.checkRemoteSpace();
    remotePublisherService.checkRemoteSpacePermissions();
  }
}
