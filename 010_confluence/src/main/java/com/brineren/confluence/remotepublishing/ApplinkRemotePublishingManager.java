/*
 * Publishes content over an application link by running the shared work from
 * CommonRemotePublishingManager inside an ApplinkConnectionCommand. Each interface call builds
 * that command with the link service, the configuration's credentials, a space key and the
 * configuration name, puts the work in doExecute, and calls execute() right away. Publish and
 * unpublish take the space key from the page. The credentials check uses the key the caller passes
 * in.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.remotepublishing.applink.ConfluenceRemotePublishingAppLinkService;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;
import com.brineren.confluence.remotepublishing.confluence.RemotePublisherService;
import com.brineren.confluence.remotepublishing.utils.ApplinkConnectionCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ApplinkRemotePublishingManager extends CommonRemotePublishingManager {
    private static final Logger log = LoggerFactory.getLogger(ApplinkRemotePublishingManager.class);

    /**
     * Only this subclass holds the link service, and it passes it into every connection command it
     * builds.
     */
    private final ConfluenceRemotePublishingAppLinkService appLinkService;
    
    /**
     * The applinkRemotePublisher qualifier picks which publisher service bean is injected. The
     * host's attachment manager and XHTML content service are imported and handed to the base
     * class with the history manager.
     */
    public ApplinkRemotePublishingManager(@Qualifier("applinkRemotePublisher") RemotePublisherService remotePublisherService,
        PublishHistoryManager publishHistoryManager,
        ConfluenceRemotePublishingAppLinkService appLinkService,
        @ComponentImport AttachmentManager attachmentManager,
        @ComponentImport XhtmlContent xhtmlContent) {
      super(remotePublisherService, publishHistoryManager, attachmentManager, xhtmlContent);
      this.appLinkService = appLinkService;
    }
  
    @Override
    public void checkCredentials(final RemotePublishingConfiguration config, final String spaceKey) {
      // No page is involved here, so the command gets the space key supplied by the caller.
      new ApplinkConnectionCommand(remotePublisherService, appLinkService, config.getCredentials(), spaceKey, config.getName()) {
        @Override
        public void doExecute() {
          // This call takes no arguments, so it does not recurse into the two-argument override it
          // sits in.
          checkCredentials();
        }
      }.execute();
    }
  
    @Override
    public void unpublish(final RemotePublishingConfiguration config, final AbstractPage page, final boolean purgeFromTrash) {
      log.debug("Unpublishing '{}'({}) {}", page.getTitle(), page.getSpaceKey(), purgeFromTrash);
      new ApplinkConnectionCommand(remotePublisherService, appLinkService, config.getCredentials(), page.getSpaceKey(), config.getName()) {
        @Override
        public void doExecute() {
          // The configuration's credentials and name are read again when doExecute runs, not
          // captured when the command is built.
          unpublish(page, config.getCredentials(), config.getName(), purgeFromTrash);
        }
      }.execute();
    }
    
    @Override
    public void publish(final RemotePublishingConfiguration config, final AbstractPage page) {
      log.debug("Publishing page or blogpost '{}'({})", page.getTitle(), page.getSpaceKey());
      log.debug("Credentials: {}",  config.getCredentials());
      new ApplinkConnectionCommand(remotePublisherService, appLinkService, config.getCredentials(), page.getSpaceKey(), config.getName()) {
        @Override
        public void doExecute() {
          publish(page, config.getCredentials(), config.getName());
        }
      }.execute();
    }

    /**
     * Runs only the remote space check, without the permission check that the REST manager adds.
     */
    void checkCredentials() {
      remotePublisherService.checkRemoteSpace();
    }
}
