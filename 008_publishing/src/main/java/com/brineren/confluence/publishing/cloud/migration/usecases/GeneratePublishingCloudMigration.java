/*
 * Assembles the cloud migration payload from publishing sync data. It gathers every page and space
 * id across all spaces and resolves them to cloud ids through the migration gateway, with one
 * mapping request per namespace. It then maps each space to a migration entity and swaps in cloud
 * space ids followed by cloud page ids. The result also carries the server's support entitlement
 * number. A debug variant produces the same entities without any gateway lookup, so server ids
 * stay in place.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingMigration;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.GenerateCloudMigration;
import com.brineren.confluence.publishing.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.publishing.cloud.migration.usecases.mapper.PublishingSpaceMapper;
import com.brineren.confluence.publishing.model.PageSyncData;
import com.brineren.confluence.publishing.model.PublishingSpaceSyncData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;

public class GeneratePublishingCloudMigration implements GenerateCloudMigration {

    private final CloudMappingsData cloudMappingsData;
    private final CloudPopulationData spacePopulationData;
    private final CloudPopulationData contentPopulationData;
    private final PublishingSpaceMapper publishingSpaceMapper;
    private final SystemInformationService systemInformationService;
    /**
     * Keys of the map built by idExtractor; they are internal and are not gateway namespaces.
     */
    private static final String SPACES = "space";
    private static final String PAGES = "pages";

    /**
     * The two population use cases arrive as the same interface and are told apart only by their
     * qualifiers; the mapper is created here rather than injected.
     */
    public GeneratePublishingCloudMigration(
            CloudMappingsData cloudMappingsData,
            SystemInformationService systemInformationService,
            @Qualifier("spaceIdPopulationUseCase") CloudPopulationData spacePopulationData,
            @Qualifier("contentIdPopulationUseCase") CloudPopulationData contentPopulationData) {
        this.cloudMappingsData = cloudMappingsData;
        this.systemInformationService = systemInformationService;
        this.spacePopulationData = spacePopulationData;
        this.contentPopulationData = contentPopulationData;
        this.publishingSpaceMapper = new PublishingSpaceMapper();
    }

    @Override
    public PublishingMigration generateMigrationData(AppCloudMigrationGateway gateway, List<PublishingSpaceSyncData> publishingSpaces, String transferId) {
        // Ids are collected from all spaces first, so each namespace is resolved once for the
        // whole list instead of once per space.
        Map<String, Set<String>> localIds = idExtractor(publishingSpaces);

        Map<String,String> contentMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_PAGES.toString(), localIds.get(PAGES));
        Map<String,String> spacesMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_SPACES.toString(), localIds.get(SPACES));

        PublishingMigration cloudMigration = new PublishingMigration();

        // Space ids are populated before page ids; each step receives the entity returned by the
        // previous one, and spaces run on a parallel stream.
        cloudMigration.setPublishingEntities(publishingSpaces.parallelStream()
                .map(publishingSpaceMapper::map)
                .map(migrationPublishingSpace -> spacePopulationData.populateCloudData(migrationPublishingSpace, spacesMapping))
                .map(migrationPublishingSpace -> contentPopulationData.populateCloudData(migrationPublishingSpace, contentMapping))
                .collect(Collectors.toList())
        );
        cloudMigration.setMigrationPeerSEN(systemInformationService.getConfluenceInfo().getSupportEntitlementNumber());

        return cloudMigration;
    }

    @Override
    public PublishingMigration generateMigrationDebugData(List<PublishingSpaceSyncData> publishingSpaces) {
        PublishingMigration cloudMigration = new PublishingMigration();

        cloudMigration.setPublishingEntities(publishingSpaces.parallelStream()
                .map(publishingSpaceMapper::map)
                .collect(Collectors.toList())
        );
        cloudMigration.setMigrationPeerSEN(systemInformationService.getConfluenceInfo().getSupportEntitlementNumber());

        return cloudMigration;
    }

    /**
     * Always returns both keys, so the lookups in generateMigrationData never get null. Each set
     * removes duplicates; for example, a page id seen in two spaces is sent once.
     */
    private Map<String, Set<String>> idExtractor(List<PublishingSpaceSyncData> publishingSpaces){
        Map<String,Set<String>> result = new HashMap<>();
        HashSet<String> pagesID = new HashSet<>();
        HashSet<String> spacesID = new HashSet<>();

        for(PublishingSpaceSyncData publishingSpaceSyncData : publishingSpaces)
        {
            // Space ids are written with String.valueOf on the numeric id, page ids with
            // getIdAsString.
            spacesID.add(String.valueOf(publishingSpaceSyncData.getSource().getId()));
            spacesID.add(String.valueOf(publishingSpaceSyncData.getTarget().getId()));
            List<PageSyncData> pages = publishingSpaceSyncData.getPages();
            for(PageSyncData pageSyncData : pages)
            {
                // Pages without a source or target, such as unpublished source pages, contribute
                // only the id they have.
                if(pageSyncData.getSource() != null){
                    pagesID.add(pageSyncData.getSource().getIdAsString());
                }
                if(pageSyncData.getTarget() != null){
                    pagesID.add(pageSyncData.getTarget().getIdAsString());
                }
            }
        }

        result.put(PAGES, pagesID);
        result.put(SPACES, spacesID);
        return result;
    }


}
