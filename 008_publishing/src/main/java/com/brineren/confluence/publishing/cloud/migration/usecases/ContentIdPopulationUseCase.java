/*
 * Rewrites the page ids of a publishing space from server ids to cloud ids using a server-to-cloud
 * id map, updating each page entity in place and storing the resulting list back on the space.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases;

import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingSpaceEntity;
import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingSpacePageEntity;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.CloudPopulationData;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ContentIdPopulationUseCase implements CloudPopulationData {
    @Override
    public PublishingSpaceEntity populateCloudData(PublishingSpaceEntity publishingSpace, Map<String,String> contentMapping) {
        List<PublishingSpacePageEntity> pages = publishingSpace.getPages();
        // Pages are processed in parallel; each mapping call mutates and returns the same entity,
        // so the collected list holds the original page objects.
        pages = pages.parallelStream()
                .map(page -> populatePagesCloudData(page, contentMapping))
                .collect(Collectors.toList());
        publishingSpace.setPages(pages);

        return publishingSpace;
    }

    private PublishingSpacePageEntity populatePagesCloudData(PublishingSpacePageEntity publishingSpacePageEntity, Map<String,String> contentMapping) {

        String serverPageId = publishingSpacePageEntity.getPageId();
        String serverLinkedPageId = publishingSpacePageEntity.getLinkedPageId();

        // Ids missing from the map keep their server value, so a page whose linked page has no
        // mapping still points at the server id.
        if (contentMapping.containsKey(serverPageId)){
            publishingSpacePageEntity.setPageId(contentMapping.get(serverPageId));
        }

        if (contentMapping.containsKey(serverLinkedPageId)){
            publishingSpacePageEntity.setLinkedPageId(contentMapping.get(serverLinkedPageId));
        }

        return publishingSpacePageEntity;
    }
}
