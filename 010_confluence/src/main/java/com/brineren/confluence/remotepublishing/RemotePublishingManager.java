/*
 * Contract for publishing, unpublishing and checking credentials against a remote space, each
 * driven by a publishing configuration, with implementations over application links and over REST.
 */
package com.brineren.confluence.remotepublishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;

public interface RemotePublishingManager {
  void publish(RemotePublishingConfiguration config, AbstractPage absPage);

  void unpublish(RemotePublishingConfiguration config, AbstractPage absPage, boolean purgeFromTrash);

  void checkCredentials(RemotePublishingConfiguration config, String spaceKey);
}
