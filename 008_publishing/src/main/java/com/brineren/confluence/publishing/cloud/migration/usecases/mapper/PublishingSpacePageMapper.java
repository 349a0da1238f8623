/*
 * Turns one page's sync data into a PublishingSpacePageEntity, choosing the page id and the linked
 * id by whether the data is the source or the target subtype, and carrying over that side's last
 * sync version. Timestamp, restriction flag and state are copied in both cases, except that an
 * unlinked page not marked REMOVED is stored as NEW.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases.mapper;

import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingSpacePageEntity;
import com.brineren.confluence.publishing.model.PageSourceSyncData;
import com.brineren.confluence.publishing.model.PageSyncData;
import com.brineren.confluence.publishing.model.PageTargetSyncData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishingSpacePageMapper {

  private static final Logger log = LoggerFactory.getLogger(PublishingSpacePageMapper.class);

  public PublishingSpacePageEntity map(PageSyncData pageSyncData) {
    if(pageSyncData == null) {
      return null;
    }
    PublishingSpacePageEntity publishingSpacePageEntity = new PublishingSpacePageEntity();
    if(pageSyncData instanceof PageSourceSyncData) {
      publishingSpacePageEntity.setPageId(String.valueOf(pageSyncData.getSource().getId()));
      // The linked id is optional: a page not yet paired on the other side keeps a null linked id.
      if (pageSyncData.getTarget() != null) {
        publishingSpacePageEntity.setLinkedPageId(String.valueOf(pageSyncData.getTarget().getId()));
      }
      publishingSpacePageEntity.setLastSourceSyncVersion(((PageSourceSyncData) pageSyncData).getLastSourceSyncVersion());
    } else if(pageSyncData instanceof PageTargetSyncData) {
      publishingSpacePageEntity.setPageId(String.valueOf(pageSyncData.getTarget().getId()));
      if (pageSyncData.getSource() != null) {
        publishingSpacePageEntity.setLinkedPageId(String.valueOf(pageSyncData.getSource().getId()));
      }
      publishingSpacePageEntity.setLastTargetSyncVersion(((PageTargetSyncData) pageSyncData).getLastTargetSyncVersion());
    }
    publishingSpacePageEntity.setPublishingTimestamp(pageSyncData.getPublishingTimestamp());
    publishingSpacePageEntity.setPageRestrictionsPresent(pageSyncData.isPageRestrictionsPresent());

    // This test relies on the linked id set in the branch above, so it must come after it. For
    // example, a source page with no target and a state other than REMOVED is stored as NEW, while
    // a REMOVED one keeps REMOVED.
    if(publishingSpacePageEntity.getLinkedPageId() == null &&
            !pageSyncData.getPublishingState().equals(PageSyncData.State.REMOVED)) {
      publishingSpacePageEntity.setPublishingState(PageSyncData.State.NEW.getValue());
      log.warn("No LinkedPageId informed, we will set the state to NEW for the page:" + publishingSpacePageEntity.getPageId());
    } else {
      publishingSpacePageEntity.setPublishingState(pageSyncData.getPublishingState().getValue());
    }
    return publishingSpacePageEntity;
  }
}
