/*
 * Turns per-content metadata into a metadata Migration whose entities point at the cloud ids of
 * each page or blog post. process first gathers the local page, blog post, user and group ids
 * referenced by the input, then asks the mappings use case for their cloud counterparts in four
 * namespaces. For each content item it then runs the metadata through the user and group
 * population use cases and builds one entity with a restriction flag. debug(AbstractPage) instead
 * regenerates the metadata of the content's whole space and uses the server id as the content id,
 * since no mapping is fetched there.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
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

/**
 * Class that will handle the page metadata migration
 */
@Component("metadataMigrationProcessor")
public class MetadataMigrationProcessor implements ContentMigrationProcessor {
    private static final Logger log = LoggerFactory.getLogger(MetadataMigrationProcessor.class);
    private static final String METADATA_MIGRATION_VERSION = "1";
    /**
     * Keys of the map returned by idExtractor; process reads each id set back with the same key.
     */
    private static final String BLOGS = "blog";
    private static final String PAGES = "pages";
    private static final String USERS = "users";
    private static final String GROUPS = "groups";

    private final PageManager pageManager;
    private final CloudPopulationData<Metadata> userPopulationData;
    private final CloudPopulationData<Metadata> groupPopulationData;
    private final CloudMappingsData cloudMappingsData;
    private final ContentPermissionManager contentPermissionManager;
    private final SystemInformationService systemInformationService;
    private final GeneratePageMetadataMigrationData pageMetadataGeneratorUseCase;
    private final WorkflowService workflowService;
    private final UserAccessor userAccessor;

    public MetadataMigrationProcessor(@Qualifier("cloudMetadataUserIdPopulationUseCase")
                                      CloudPopulationData<Metadata> userPopulationData,
                                      @Qualifier("cloudMetadataGroupIdPopulationUseCase")
                                      CloudPopulationData<Metadata> groupPopulationData,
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
    public <T> Migration process(AppCloudMigrationGateway gateway, Map<AbstractPage, T> pageMetadata,
                                 TransferInfo transferInfo, MigrationDetailsV1 migrationDetails) throws Exception {
        // Unchecked cast: callers must pass lists of Metadata as values, otherwise the
        // ClassCastException appears only later, when elements are read.
        Map<AbstractPage, List<Metadata>> _pageMetadata = (Map<AbstractPage, List<Metadata>>) pageMetadata;

        String transferId = transferInfo.getTransferId().toString();
        // Each getCloudMappings call below is given one of these id sets, so all of them are
        // gathered first in a single pass over the input.
        Map<String, Set<String>> localIds = idExtractor(_pageMetadata);
        Map<String, String> contentMapping;
        Map<String, String> blogPostMapping;
        Map<String, String> userMapping;
        Map<String, String> groupMapping;
        // Four lookups, one per namespace (pages, blog posts, users and groups), each returning a
        // map from server id to cloud id.
        contentMapping = cloudMappingsData.getCloudMappings(gateway, transferId,
                MigrationNamesSpaces.CONFLUENCE_PAGES.toString(), localIds.get(PAGES));
        blogPostMapping = cloudMappingsData.getCloudMappings(gateway, transferId,
                MigrationNamesSpaces.CONFLUENCE_BLOGPOST.toString(), localIds.get(BLOGS));
        userMapping = cloudMappingsData.getCloudMappings(gateway, transferId,
                MigrationNamesSpaces.USERS_KEY.toString(), localIds.get(USERS));
        groupMapping = cloudMappingsData.getCloudMappings(gateway, transferId,
                MigrationNamesSpaces.GROUP_NAME_PREFIX.toString(), localIds.get(GROUPS));
        // Blog post mappings are merged into the page mappings so the loop below can look up any
        // content id in one map. This needs the returned page map to accept putAll, and a blog id
        // equal to a page id replaces the page entry.
        contentMapping.putAll(blogPostMapping);
        Migration cloudMigration = new Migration();
        _pageMetadata.entrySet().parallelStream().forEach(content -> {
            String cloudContentKey = contentMapping.get(String.valueOf(content.getKey().getId()));
            // A missing mapping is only logged: the entity is still built, with a null cloud
            // content id.
            if (cloudContentKey == null) {
                log.error("Cloud mapping for {} not found", content.getKey().getId());
            }
            // Each Metadata passes first through the user population use case with the user
            // mapping, then through the group one with the group mapping, keeping list order.
            List<Metadata> metadataMapped = content.getValue().stream()
                    .map(metadata -> userPopulationData.populateCloudData(metadata, userMapping))
                    .map(metadata -> groupPopulationData.populateCloudData(metadata, groupMapping))
                    .collect(Collectors.toList());
            // Entities are added from parallel threads, so their order in the Migration does not
            // follow the input map.
            cloudMigration.migrationEntities.add(populateMigrationEntity(content.getKey(),
                    cloudContentKey, metadataMapped));
        });
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = METADATA_MIGRATION_VERSION;
        cloudMigration.label = MigrationLabel.METADATA.getLabel();
        return cloudMigration;
    }

    @Override
    public Migration debug(List<String> spaceKeys) throws Exception {
        return null;
    }

    @Override
    public Migration debug(AbstractPage content) throws Exception {
        // Debug for one item: metadata is generated for the whole space of the content, then only
        // this content's entry is kept.
        Migration cloudMigration = new Migration();
        // The third argument is true when the workflow service reports at least one workflow for
        // the content's space key.
        Map<AbstractPage, List<Metadata>> contentMetadataMap = pageMetadataGeneratorUseCase.generatePageMetadata(content.getSpaceKey(),
                true, !workflowService.getSpacesWithWorkflows(Set.of(content.getSpaceKey())).isEmpty());

        List<Metadata> contentMetadata = contentMetadataMap.get(content);
        // Content absent from the generated map adds no entity to the returned Migration.
        if (contentMetadata != null) {
            // No cloud mapping is fetched in debug, so the server id is used as the content id.
            cloudMigration.migrationEntities.add(populateMigrationEntity(content, String.valueOf(content.getId()), contentMetadata));
        }

        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = METADATA_MIGRATION_VERSION;
        return cloudMigration;
    }

    /**
     * Sorts content ids into the page set or the blog post set by whether the key is a Page. It
     * also collects group and user ids from metadata of the two workflow parameter types whose
     * value is non-empty. Concurrent sets are used because content entries are visited in
     * parallel, and duplicate ids collapse. The result is an immutable map in which all four keys
     * are always present, possibly with empty sets.
     */
    private Map<String, Set<String>> idExtractor(Map<AbstractPage, List<Metadata>> pageMetadata) {
        Set<String> pagesID = ConcurrentHashMap.newKeySet();
        Set<String> blogPostID = ConcurrentHashMap.newKeySet();
        Set<String> usersID = ConcurrentHashMap.newKeySet();
        Set<String> groupsID = ConcurrentHashMap.newKeySet();

        pageMetadata.entrySet().parallelStream().forEach(content -> {
            AbstractPage abstractPage = content.getKey();
            if (abstractPage instanceof Page) {
                pagesID.add(String.valueOf(abstractPage.getId()));
            } else {
                blogPostID.add(String.valueOf(abstractPage.getId()));
            }

            List<Metadata> contentMetadata = content.getValue();
            contentMetadata.stream().filter(metadata -> metadata.getType() != null)
                    .filter(metadata -> metadata.getValue() != null && !metadata.getValue().isEmpty())
                    .forEach(metadata -> {
                        // Group values may hold several comma-separated names, each trimmed and
                        // prefixed; for example, "a, b" adds GROUP_NAME_PREFIX+"a" and
                        // GROUP_NAME_PREFIX+"b", while a value with no comma is prefixed without
                        // trimming.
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
                        } else if (metadata.getType().equals(Metadata.ContentType.WORKFLOW_PARAMETER_USER)) {
                            String value = metadata.getValue();
                            // User names are resolved through the user accessor and recorded by
                            // user key with USERS_KEY_PREFIX; names that resolve to no user are
                            // dropped silently, and a value with no comma is looked up untrimmed.
                            if (value.contains(",")) {
                                String[] usernames = value.split(",");
                                for (String username : usernames) {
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
        return Map.of(PAGES, pagesID, BLOGS, blogPostID, USERS, usersID, GROUPS, groupsID);
    }


    /**
     * Content counts as restricted when it has a direct view or edit permission set or, failing
     * that, any inherited permission set; content the page manager cannot find counts as not
     * restricted.
     */
    private boolean checkContentRestrictions(Long contentServerId) {
        boolean isRestricted = false;
        AbstractPage content = pageManager.getAbstractPage(contentServerId);
        if (content != null) {
            // Check content restriction
            if (content.getContentPermissionSet(ContentPermission.VIEW_PERMISSION) != null ||
                    content.getContentPermissionSet(ContentPermission.EDIT_PERMISSION) != null) {
                // Direct restrictions are checked first; inherited sets are consulted only when
                // neither direct set exists.
                isRestricted = true;
            } else { // Check inherited restrictions
                List<ContentPermissionSet> inheritedPermissions =
                        contentPermissionManager.getInheritedContentPermissionSets(content);
                if (inheritedPermissions != null && !inheritedPermissions.isEmpty()) {
                    isRestricted = true;
                }
            }
        }

        return isRestricted;
    }

    /**
     * Builds one metadata entity from the cloud content id, space key and server id, with type
     * PAGE for a Page and BLOGPOST for anything else. It also sets the mapped metadata list and
     * the restriction flag.
     */
    private MigrationEntity populateMigrationEntity(AbstractPage content, String cloudContentId,
                                                    List<Metadata> contentMetadata) {
        MetadataMigrationEntity migrationEntity = new MetadataMigrationEntity();
        migrationEntity.setContentId(cloudContentId);
        migrationEntity.setSpaceKey(content.getSpaceKey());
        migrationEntity.setServerId(content.getIdAsString());
        migrationEntity.setType(content instanceof Page ? PageActivityMigrationEntity.Type.PAGE.toString() :
                PageActivityMigrationEntity.Type.BLOGPOST.toString());
        migrationEntity.setMetadata(contentMetadata.stream().map(this::mapMetadataToMigrationModel)
                .collect(Collectors.toList()));

        boolean isRestricted;
        // A failure while checking restrictions is logged, and the content is marked restricted
        // rather than failing the whole migration.
        try {
            isRestricted = checkContentRestrictions(content.getId());
        } catch (Exception e) {
            log.warn("There was an error getting the content restrictions for page id {}: {}",
                    content.getIdAsString(), e.getMessage());
            isRestricted = true;
        }
        migrationEntity.setRestricted(isRestricted);
        return migrationEntity;
    }

    /**
     * A null Metadata maps to a null entry in the entity's list; a null type maps to a null type
     * string, otherwise the enum's toString is used.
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
