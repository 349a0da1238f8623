/*
 * Converts publishing space sync data into a PublishingSpaceEntity, orienting the entity from
 * whichever side the data describes. Source data keeps the source space as its own id and the
 * target as the linked one, and target data does the reverse. Page lists are converted one element
 * at a time through the PublishingSpacePageMapper held by the instance.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases.mapper;

import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingSpaceEntity;
import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingSpacePageEntity;
import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingSpaceSettings;
import com.brineren.confluence.publishing.model.PageSyncData;
import com.brineren.confluence.publishing.model.PublishingSourceSpaceSyncData;
import com.brineren.confluence.publishing.model.PublishingSpaceSyncData;
import com.brineren.confluence.publishing.model.PublishingTargetSpaceSyncData;

import java.util.ArrayList;
import java.util.List;

public class PublishingSpaceMapper {

  private final static String SOURCE = "source";
  private final static String TARGET = "target";
  private final PublishingSpacePageMapper publishingSpacePageMapper = new PublishingSpacePageMapper();

  /**
   * Returns null for null input. Input that is neither the source nor the target subtype yields an
   * entity with no fields set.
   */
  public PublishingSpaceEntity map(PublishingSpaceSyncData publishingSpaceSyncData) {
    if(publishingSpaceSyncData == null) {
      return null;
    } else {
      PublishingSpaceEntity publishingSpaceEntity;
      publishingSpaceEntity = new PublishingSpaceEntity();
      if(publishingSpaceSyncData instanceof PublishingSourceSpaceSyncData) {
        // Ids are stored as strings through String.valueOf, so a numeric id of 42 becomes "42".
        publishingSpaceEntity.setSpaceId(String.valueOf(publishingSpaceSyncData.getSource().getId()));
        publishingSpaceEntity.setLinkedSpaceId(String.valueOf(publishingSpaceSyncData.getTarget().getId()));
        publishingSpaceEntity.setSpaceType(SOURCE);
        publishingSpaceEntity.setSpaceKey(publishingSpaceSyncData.getSource().getKey());
        // Only source entities receive settings, built from the two configuration flags for
        // single-page publishing and copying labels; target entities leave settings unset.
        publishingSpaceEntity.setSettings(new PublishingSpaceSettings(((PublishingSourceSpaceSyncData)publishingSpaceSyncData).getPublishingSpaceConfiguration().singlePagePublishingOpt,((PublishingSourceSpaceSyncData)publishingSpaceSyncData).getPublishingSpaceConfiguration().copyLabelsOpt));
        publishingSpaceEntity.setPages(pageSyncListToPageEntityList(publishingSpaceSyncData.getPages()));
      } else if(publishingSpaceSyncData instanceof PublishingTargetSpaceSyncData) {
        publishingSpaceEntity.setSpaceId(String.valueOf(publishingSpaceSyncData.getTarget().getId()));
        publishingSpaceEntity.setLinkedSpaceId(String.valueOf(publishingSpaceSyncData.getSource().getId()));
        publishingSpaceEntity.setSpaceKey(publishingSpaceSyncData.getTarget().getKey());
        publishingSpaceEntity.setSpaceType(TARGET);
        publishingSpaceEntity.setPages(pageSyncListToPageEntityList(publishingSpaceSyncData.getPages()));
      }

      return publishingSpaceEntity;
    }
  }

  /**
   * Keeps null and empty distinct: null in gives null out, while an empty list gives a new empty
   * list. Order follows the input, and each element goes through the page mapper, which maps a
   * null element to a null entry.
   */
  protected List<PublishingSpacePageEntity> pageSyncListToPageEntityList(List<PageSyncData> pageSyncDataList) {
    if(pageSyncDataList == null) {
      return null;
    } else {
      List<PublishingSpacePageEntity> publishingSpacePageEntities;
      publishingSpacePageEntities = new ArrayList<>();
      pageSyncDataList.forEach(page ->
          publishingSpacePageEntities.add(publishingSpacePageMapper.map(page))
      );
      return publishingSpacePageEntities;

    }
  }
}
