/*
 * Builds the metadata migration for a transfer: it collects the page, blog post, user and group
 * ids referenced by each content's metadata, fetches their cloud mappings, rewrites user and group
 * values through the two population use cases, and wraps each content in a metadata migration
 * entity. idExtractor and process share the PAGES, BLOGS, USERS and GROUPS keys, and the user and
 * group ids must be built in the same prefixed form the population use cases use as lookup keys.
 * Each entity is also flagged as restricted when the server content has direct or inherited
 * permissions. A debug path builds the same entity for one content item from freshly generated
 * metadata.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.disco.TransferInfo;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.metadata.MetadataMigration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.metadata.MetadataMigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.pageactivity.PageActivityMigrationEntity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.ContentMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageMetadataMigrationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.workflow.WorkflowService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("metadataMigrationProcessor")
public class MetadataMigrationProcessor implements ContentMigrationProcessor {
    private static final Logger log = LoggerFactory.getLogger(MetadataMigrationProcessor.class);
    /**
     * Written into every Migration this class builds, both in process and in debug(AbstractPage).
     */
    private static final String METADATA_MIGRATION_VERSION = "1";
    /**
     * These four strings are only map keys linking the id sets returned by idExtractor to the
     * mapping requests in process.
     */
    private static final String BLOGS = "blog";
    private static final String PAGES = "pages";
    private static final String USERS = "users";
    private static final String GROUPS = "groups";
    private final PageManager pageManager;
    /**
     * The two qualifiers pick the user and group population components by their bean names.
     * Swapping them would send user mappings to the group rewrite and the reverse.
     */
    private final CloudPopulationData<Metadata> userPopulationData;
    private final CloudPopulationData<Metadata> groupPopulationData;
    private final CloudMappingsData cloudMappingsData;
    private final ContentPermissionManager contentPermissionManager;
    private final SystemInformationService systemInformationService;
    private final GeneratePageMetadataMigrationData pageMetadataGeneratorUseCase;
    private final WorkflowService workflowService;

    /**
     * Resolves usernames in idExtractor so user ids are built from user keys, the same way the
     * user population use case looks them up.
     */
    private final UserAccessor userAccessor;

    public MetadataMigrationProcessor(
        @Qualifier("cloudMetadataUserIdPopulationUseCase") CloudPopulationData<Metadata> userPopulationData,
        @Qualifier("cloudMetadataGroupIdPopulationUseCase") CloudPopulationData<Metadata> groupPopulationData,
        CloudMappingsData cloudMappingsData,
        @ComponentImport PageManager pageManager,
        @ComponentImport ContentPermissionManager contentPermissionManager,
        @ComponentImport SystemInformationService systemInformationService,
        GeneratePageMetadataMigrationData pageMetadataGeneratorUseCase,
        WorkflowService workflowService,
        UserAccessor userAccessor) {
        this.userPopulationData = userPopulationData;
        this.groupPopulationData = groupPopulationData;
        this.cloudMappingsData = cloudMappingsData;
        this.pageManager = pageManager;
        this.contentPermissionManager = contentPermissionManager;
        this.systemInformationService = systemInformationService;
        this.pageMetadataGeneratorUseCase = pageMetadataGeneratorUseCase;
        this.workflowService = workflowService;
        this.userAccessor = userAccessor;
    }

    @Override
    public <T> Migration process(
        AppCloudMigrationGateway gateway,
        Map<AbstractPage, T> pageMetadata,
        TransferInfo transferInfo,
        MigrationDetailsV1 migrationDetails)
        throws Exception {

        // The cast is not checked at runtime. A map whose values are not lists of Metadata fails
        // later, where elements are read as Metadata.
        @SuppressWarnings("unchecked")
        Map<AbstractPage, List<Metadata>> typedPageMetadata = (Map<AbstractPage, List<Metadata>>) pageMetadata;
        String transferId = transferInfo.getTransferId().toString();

        // page, blog, user and group Ids from Metadata
        Map<String, Set<String>> localIds = idExtractor(typedPageMetadata);

        // Each mapping call requests only the ids found in the metadata. Pages and blog posts are
        // fetched under separate namespaces.
        Map<String, String> contentMapping =
            cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_PAGES.toString(), localIds.get(PAGES));
        Map<String, String> blogPostMapping = cloudMappingsData.getCloudMappings(
            gateway, transferId, MigrationNamesSpaces.CONFLUENCE_BLOGPOST.toString(), localIds.get(BLOGS));

        Map<String, String> userMapping =
            cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.USERS_KEY.toString(), localIds.get(USERS));
        Map<String, String> groupMapping =
            cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_GROUP.toString(), localIds.get(GROUPS));

        // join in one map
        contentMapping.putAll(blogPostMapping);

        // Because blog post mappings are merged into contentMapping, a page id and a blog post id
        // with the same value would leave only the blog post's cloud id.
        Migration cloudMigration = new Migration();
        // Entries are handled in parallel, so entities are added to migrationEntities from several
        // threads and their order follows no fixed sequence.
        typedPageMetadata.entrySet().parallelStream().forEach(content -> {
            // get cloud content id for the current page
            String cloudContentId = contentMapping.get(String.valueOf(content.getKey().getId()));
            // A missing mapping is only logged. The entity is still built with a null content id.
            if (cloudContentId == null) {
                log.error("Cloud mapping for {} not found", content.getKey().getId());
            }
            // Each item goes through the user step and then the group step. Each step changes only
            // its own metadata type and returns the others unchanged, so the order does not alter
            // the result. A null from either step drops the item.
            List<Metadata> metadataMapped = content.getValue().stream()
                    .filter(
                        metadata -> metadata != null
                            && metadata.getValue()
                                != null) // TODO: again there is the case that the metadata has null value but should be
                    // accepted
                    .map(metadata -> userPopulationData.populateCloudData(metadata, userMapping))
                    .filter(Objects::nonNull)
                    .map(metadata -> groupPopulationData.populateCloudData(metadata, groupMapping))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            cloudMigration.migrationEntities.add(
                populateMigrationEntity(content.getKey(), cloudContentId, metadataMapped));
        });

        // The count is one per page or blog post, not the number of metadata items.
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN =
            systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = METADATA_MIGRATION_VERSION;
        cloudMigration.label = MigrationLabel.METADATA.getLabel();
        return cloudMigration;
    }

    @Override
    public Migration debug(List<String> spaceKeys) throws Exception {
        // TODO: need a way to get input for debug
        // might need to move this logic to the main class and call the debug from there
        // need to create new service for adding metadata to specific pages on any space
        // might need to update the existing metadat setup method to allow null parameters if
        // wanted, perhaps a fast and slow changes to fast setup metadata
        return null;
    }

    @Override
    public Migration debug(AbstractPage content) throws Exception {
        Migration cloudMigration = new Migration();
        // Generates metadata for the content's whole space, and the third argument is true only
        // when that space has workflows. The entry for this one content is then taken from the
        // result.
        Map<AbstractPage, List<Metadata>> contentMetadataMap = pageMetadataGeneratorUseCase.generatePageMetadata(
            content.getSpaceKey(), true, !workflowService.getSpacesWithWorkflows(Set.of(content.getSpaceKey()))
                .isEmpty());
        List<Metadata> contentMetadata = contentMetadataMap.get(content);
        if (contentMetadata != null) {
            // With no cloud mapping available, the server id stands in as the entity's content id.
            // Content with no generated metadata produces no entity and a total of zero.
            cloudMigration.migrationEntities.add(
                populateMigrationEntity(content, String.valueOf(content.getId()), contentMetadata));
        }
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN =
            systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = METADATA_MIGRATION_VERSION;
        return cloudMigration;
    }

    /**
     * Concurrent key sets are needed because the parallel stream below adds to them from several
     * threads. Returns an immutable map holding one id set per key.
     */
    private Map<String, Set<String>> idExtractor(Map<AbstractPage, List<Metadata>> pageMetadata) {
        Set<String> pagesID = ConcurrentHashMap.newKeySet();
        Set<String> blogPostID = ConcurrentHashMap.newKeySet();
        Set<String> usersID = ConcurrentHashMap.newKeySet();
        Set<String> groupsID = ConcurrentHashMap.newKeySet();

        pageMetadata.entrySet().parallelStream().forEach(content -> {
            AbstractPage abstractPage = content.getKey();
            // Anything that is not a Page is counted as a blog post, which matches the
            // PAGE/BLOGPOST choice in populateMigrationEntity.
            if (abstractPage instanceof Page) {
                pagesID.add(String.valueOf(abstractPage.getId()));
            } else {
                blogPostID.add(String.valueOf(abstractPage.getId()));
            }
            List<Metadata> contentMetadata = content.getValue();
            // Metadata with a null type, or a null or empty value, adds no ids.
            contentMetadata.stream()
                    .filter(metadata -> metadata != null && metadata.getType() != null)
                    .filter(metadata -> metadata.getValue() != null && !metadata.getValue().isEmpty())
                    .forEach(metadata -> {
                        // Group ids are the prefixed names. The comma path trims each name and the
                        // single path does not, the same way the group use case builds its lookup
                        // keys.
                        if (metadata.getType().equals(Metadata.ContentType.WORKFLOW_PARAMETER_GROUP)) {
                            String value = metadata.getValue();

                            if (value.contains(",")) {
                                String[] groupNames = value.split(",");
                                for (String groupName : groupNames) {
                                    groupsID.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + groupName.trim());
                                }
                            } else {
                                groupsID.add(MigrationNamesSpaces.GROUP_NAME_PREFIX + value);
                            }
                        } else if (
                            metadata.getType().equals(Metadata.ContentType.WORKFLOW_PARAMETER_USER)) {
                            String value = metadata.getValue();

                            if (value.contains(",")) {
                                String[] usernames = value.split(",");
                                for (String username : usernames) {
                                    // Names that resolve to no user add no id, so their values
                                    // stay unmapped later.
                                    ConfluenceUser user = userAccessor.getUserByName(username.trim());
                                    if (Objects.nonNull(user)) {
                                        usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                                    }
                                }
                            } else {
                                ConfluenceUser user = userAccessor.getUserByName(value);
                                if (Objects.nonNull(user)) {
                                    usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue());
                                }
                            }
                        }
                    });
        });
        // For example, one page with value "anna,ben" for a user parameter gives the page id under
        // PAGES and two prefixed user keys under USERS, while BLOGS and GROUPS are empty.
        return Map.of(PAGES, pagesID, BLOGS, blogPostID, USERS, usersID, GROUPS, groupsID);
    }

    /**
     * Content counts as restricted when it has a direct View or Edit permission set, or any
     * inherited permission sets. Content that cannot be found is reported as unrestricted.
     */
    private boolean checkContentRestrictions(Long contentServerId) {
        boolean isRestricted = false;
        AbstractPage content = pageManager.getAbstractPage(contentServerId);
        if (content != null) {
            if (content.getContentPermissionSet("View") != null
                || content.getContentPermissionSet("Edit") != null) {
                isRestricted = true;
            } else {
                // Inherited sets are checked only when there are no direct ones, since either case
                // alone marks the content as restricted.
                List<ContentPermissionSet> inheritedPermissions =
                    contentPermissionManager.getInheritedContentPermissionSets(content);
                if (inheritedPermissions != null && !inheritedPermissions.isEmpty()) {
                    isRestricted = true;
                }
            }
        }
        return isRestricted;
    }

    // There is a temporal strategy of looking only to page/blog metadata data but if needed we can extend to other content types
    // by adding a new field cloudId in the MigrationEntity so a user will be populated
    private MigrationEntity populateMigrationEntity(
        AbstractPage content, String cloudContentId, List<Metadata> contentMetadata) {
        MetadataMigrationEntity migrationEntity = new MetadataMigrationEntity();
        // cloudContentId may be null when no mapping was found, while the server id always comes
        // from the local content.
        migrationEntity.setContentId(cloudContentId);
        migrationEntity.setSpaceKey(content.getSpaceKey());
        migrationEntity.setServerId(content.getIdAsString());
        migrationEntity.setType(
            content instanceof Page
                ? PageActivityMigrationEntity.Type.PAGE.toString()
                : PageActivityMigrationEntity.Type.BLOGPOST.toString());
        // mapMetadataToMigrationModel returns null for a null item, so the stored list can hold
        // null entries.
        migrationEntity.setMetadata(
            contentMetadata.stream().map(this::mapMetadataToMigrationModel).collect(Collectors.toList()));
        boolean isRestricted;
        // A failed restriction lookup marks the content as restricted rather than open, so an
        // error never exposes content as unrestricted.
        try {
            isRestricted = checkContentRestrictions(content.getId());
        } catch (Exception e) {
            log.warn(
                "There was an error getting the content restrictions for page id {}: {}",
                content.getIdAsString(),
                e.getMessage());
            isRestricted = true;
        }
        migrationEntity.setRestricted(isRestricted);
        return migrationEntity;
    }

    /**
     * Copies the type as its string form, or null when it has none, along with the name and value
     * unchanged.
     */
    private MetadataMigration mapMetadataToMigrationModel(Metadata metadata) {
        MetadataMigration migrationMetadataMigration = new MetadataMigration();
        if (metadata == null) {
            return null;
        }
        migrationMetadataMigration.setType(metadata.getType() != null ? metadata.getType().toString() : null);
        migrationMetadataMigration.setName(metadata.getName());
        migrationMetadataMigration.setValue(metadata.getValue());
        return migrationMetadataMigration;
    }
}
