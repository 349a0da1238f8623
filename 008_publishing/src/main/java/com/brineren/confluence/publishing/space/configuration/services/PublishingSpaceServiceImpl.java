/*
 * Assembles what a space's publishing settings screen needs and saves the chosen link.
 * getPublishSpaceConfiguration takes the option flags from the populator and builds candidate
 * public spaces from the global spaces the current user can set permissions on. It puts an unlink
 * entry first when a link exists, then adds the sync date, property prefixes, app availability and
 * sync label. updatePublishSpaceConfiguration either links the source to a public space with the
 * submitted options or clears the link.
 */
package com.brineren.confluence.publishing.space.configuration.services;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.api.model.PublishingSpaceConfiguration;
import com.brineren.confluence.publishing.space.configuration.model.PublishSpaceData;
import com.brineren.confluence.publishing.space.configuration.populator.contracts.PublishingSpaceConfigurationDataPopulator;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PublishingSpaceServiceImpl implements PublishingSpaceService {

    /**
     * Held as a raw type, so its result must be cast to PublishingSpaceConfiguration below; a
     * populator of another type would fail there with ClassCastException.
     */
    private final PublishingSpaceConfigurationDataPopulator publishSpaceDataPopulator;
    private final InternalPublishingConfigurationManager publishingConfigurationManager;
    private final InternalPublishingManager publishingManager;
    private final SpaceManager spaceManager;

    public PublishingSpaceServiceImpl(PublishingSpaceConfigurationDataPopulator publishSpaceDataPopulator,
                                      SpaceManager spaceManager,
                                      InternalPublishingConfigurationManager publishingConfigurationManager,
                                      InternalPublishingManager publishingManager) {
        this.publishSpaceDataPopulator = publishSpaceDataPopulator;
        this.spaceManager = spaceManager;
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.publishingManager = publishingManager;
    }

    @Override
    public PublishSpaceData getPublishSpaceConfiguration(Space space) {

        PublishSpaceData publishSpaceData = new PublishSpaceData();
        PublishingSpaceConfiguration publishingSpaceConfiguration = (PublishingSpaceConfiguration)publishSpaceDataPopulator.populateConfigurationData(space);

        publishSpaceData.setPublishingSpaceConfiguration(publishingSpaceConfiguration);

        final List<Space> allSpaces = getAllSpaces();

        // Candidates exclude the source space itself and any space already serving as the
        // destination of a different source; a space whose source is this space stays listed.
        List<PublishSpaceData.SpaceInfo> allPossiblePublicSpaces = allSpaces.stream().filter(s -> !s.getKey().equals(space.getKey()))
                .map(s -> isAlreadyADestinationSpace(s, space) ? null : new PublishSpaceData.SpaceInfo(s.getKey(), s.getName()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        final Space configuredPublicSpace = publishingConfigurationManager.getPublicSpace(space);
        if (configuredPublicSpace != null) {
            publishSpaceData.setPublicSpace(configuredPublicSpace.getKey());
            // The unlink choice goes first with an empty key, and submitting it reaches the
            // blank-key branch of the update method, which clears the link.
            allPossiblePublicSpaces.add(0, new PublishSpaceData.SpaceInfo("", ConfluenceActionSupport.getTextStatic("publishing.space.unlink.public", new String[]{configuredPublicSpace.getName()})));
        }

        publishSpaceData.setTargetSpaces(allPossiblePublicSpaces);

        // configuredPublicSpace is null here when no link exists, and it is passed on unchanged.
        Date lastSync = publishingManager.getLastSyncDate(configuredPublicSpace);
        publishSpaceData.setLastSync(lastSync);
        publishSpaceData.setContentPropertiesToCopy(Arrays.asList(publishingConfigurationManager.getPropertiesPrefixes()));
        publishSpaceData.setScaffoldingApp(publishingConfigurationManager.isScaffoldingAppAvailable());
        publishSpaceData.setComalaDocumentManagementApp(publishingConfigurationManager.isComalaDocumentManagementAppAvailable());
        publishSpaceData.setSyncLabel(publishingConfigurationManager.getPublishingLabel());

        return publishSpaceData;
    }

    @Override
    public void updatePublishSpaceConfiguration(Space sourceSpace, String publicSpaceKey, PublishSpaceData publishSpaceData) throws Exception {

        // A blank or null key means unlink, so setPublicSpace receives null; otherwise the link is
        // stored together with the options from the submitted data.
        if (StringUtils.isNotBlank(publicSpaceKey)) {
            publishingConfigurationManager.linkSpacesToPublish(sourceSpace.getKey(), publicSpaceKey, publishSpaceData.getPublishingSpaceConfiguration());
        } else {
            publishingConfigurationManager.setPublicSpace(sourceSpace, null);
        }
    }

    private List<Space> getAllSpaces() {
        // Only global spaces where the current user holds SETSPACEPERMISSIONS are returned, which
        // limits link targets to spaces whose permissions that user may set.
        final SpacesQuery.Builder queryBuilder = SpacesQuery.newQuery().withSpaceType(SpaceType.GLOBAL);
        queryBuilder.forUser(AuthenticatedUserThreadLocal.get());
        queryBuilder.withPermission("SETSPACEPERMISSIONS");
        final ListBuilder<Space> allSpacesBuilder= spaceManager.getSpaces(queryBuilder.build());
        // Requests the range from 0 to the available size so the whole result comes back in one
        // list.
        return allSpacesBuilder.getRange(0, allSpacesBuilder.getAvailableSize());
    }

    private boolean isAlreadyADestinationSpace(Space space, Space currentSpace) {

        final String sourceSpaceKey = publishingConfigurationManager.getSourceSpaceKey(space);

        // True only when the space has a recorded source key that differs from the current one.
        // Example: with current key A, a candidate whose source is A gives false, one whose source
        // is C gives true, and one with no source gives false.
        return (sourceSpaceKey != null &&
                !sourceSpaceKey.equals(currentSpace.getKey()));
    }
}
