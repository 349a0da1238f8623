/*
 * Turns activity histories, grouped per content by page state, into a Migration of page-activity
 * entities. process first gathers server ids of pages, blog posts and users through idExtractor.
 * It then asks cloudMappingsData for cloud ids in three namespaces and merges the blog post ids
 * into the content map. Next, each state goes through stateMapper and then the user and content
 * population steps, is wrapped in a StateHistory, and becomes one entity per content through
 * populateMigrationEntity. The two debug overloads skip all cloud lookups and keep server ids. The
 * item count, support entitlement number and version are set only after all entities are added.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.disco.TransferInfo;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.State;
import com.brineren.confluence.cloud.migration.entity.domain.migration.StateHistory;
import com.brineren.confluence.cloud.migration.entity.domain.migration.pageactivity.PageActivityMigrationEntity;
import com.brineren.confluence.cloud.migration.model.mappings.ContentMapping;
import com.brineren.confluence.cloud.migration.support.commands.MappingCSV;
import com.brineren.confluence.cloud.migration.support.model.MappingsCSVData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.ContentMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivity;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.cloud.migration.usecases.mappers.StateMapper;
import com.brineren.confluence.cloud.migration.utils.MigrationPackageFile;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.workflow.StateService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as the bean named pageActivityMigrationProcessor; the stateMapper and mappingCSV
 * helpers are built in the constructor, not injected.
 */
@Slf4j
@Component(value = "pageActivityMigrationProcessor")
public class PageActivityMigrationProcessor implements ContentMigrationProcessor {

    /**
     * Written into the version field of every Migration built here, by process and by both debug
     * methods.
     */
    private static final String PAGE_ACTIVITY_MIGRATION_VERSION = "1";
    /**
     * Keys of the map returned by idExtractor and read back in process; they are map keys only,
     * not namespaces.
     */
    private static final String BLOGS = "blog";
    private static final String PAGES = "pages";
    private static final String USERS = "users";
    private final PageManager pageManager;
    /**
     * This field and contentPopulationData share one type and are told apart only by the Qualifier
     * names in the constructor.
     */
    private final CloudPopulationData<State> userPopulationData;
    private final CloudPopulationData<State> contentPopulationData;
    private final CloudMappingsData cloudMappingsData;
    private final ContentPermissionManager contentPermissionManager;
    private final SystemInformationService systemInformationService;
    private final GeneratePageActivityMigrationData pageActivityGeneratorUseCase;
    private final GeneratePageActivity generatePageActivity;
    private final StateMapper stateMapper;
    private final MappingCSV mappingCSV;

    /**
     * SupportPresenter, WorkflowAccessor, ApprovalManager, UserAccessor and StateService are not
     * kept as fields; they only feed the StateMapper and MappingCSV built at the end.
     */
    public PageActivityMigrationProcessor(@Qualifier("cloudPageActivityUserIdPopulationUseCase") CloudPopulationData<State> userPopulationData,
                                          @Qualifier("cloudPageActivityContentIdPopulationUseCase") CloudPopulationData<State> contentPopulationData,
                                          CloudMappingsData cloudMappingsData,
                                          @ComponentImport PageManager pageManager,
                                          SupportPresenter templateFileLayoutHelper,
                                          @ComponentImport ContentPermissionManager contentPermissionManager,
                                          @ComponentImport SystemInformationService systemInformationService,
                                          WorkflowAccessor workflowAccessor,
                                          ApprovalManager approvalManager,
                                          UserAccessor userAccessor,
                                          StateService stateService,
                                          GeneratePageActivityMigrationData pageActivityGeneratorUseCase,
                                          GeneratePageActivity generatePageActivity) {
        this.userPopulationData = userPopulationData;
        this.contentPopulationData = contentPopulationData;
        this.cloudMappingsData = cloudMappingsData;
        this.pageManager = pageManager;
        this.contentPermissionManager = contentPermissionManager;
        this.systemInformationService = systemInformationService;
        this.pageActivityGeneratorUseCase = pageActivityGeneratorUseCase;
        this.generatePageActivity = generatePageActivity;
        this.stateMapper = new StateMapper(workflowAccessor, approvalManager, stateService, userAccessor);
        this.mappingCSV = new MappingCSV(templateFileLayoutHelper);
    }

    /**
     * Builds the cloud migration for a transfer: all cloud id lookups happen once up front, then
     * each content is converted in parallel using those shared maps.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> Migration process(final AppCloudMigrationGateway gateway,
                             final Map<AbstractPage, T> contentActivities,
                             final TransferInfo transferInfo,
                             final MigrationDetailsV1 migrationDetails)
        throws Exception
    {
        // Unchecked cast: callers must pass LinkedHashMap<PageState, List<Activity>> values, or a
        // ClassCastException surfaces later when a value is read in the stream.
        final Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> pageActivities =
                (Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>>) contentActivities;
        // The same transfer id string is used for all three mapping requests.
        final String transferId = transferInfo.getTransferId().toString();
        // idExtractor always fills the PAGES, BLOGS and USERS keys, so the three get calls below
        // never return null, though a set may be empty.
        final Map<String, Set<String>> localIds = idExtractor(pageActivities);
        final Map<String, String> userMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.USERS_KEY.toString(), localIds.get(USERS));
        final Map<String, String> contentMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_PAGES.toString(), localIds.get(PAGES));
        final Map<String, String> blogPostMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_BLOGPOST.toString(), localIds.get(BLOGS));
        // Pages and blog posts now share one lookup map keyed by server id, used for both the
        // cloud content key and contentPopulationData. On a duplicate key the blog post entry
        // wins. This requires getCloudMappings to return a modifiable map.
        contentMapping.putAll(blogPostMapping);
        Migration cloudMigration = new Migration();

        // Each content entry is handled independently in parallel; userMapping and contentMapping
        // are only read inside.
        pageActivities
            .entrySet()
            .parallelStream()
            .forEach(content -> {
            // The mapper may return null for a state, and those states are dropped. The survivors
            // get cloud user data, then cloud content data. They are collected into a concurrent
            // set because this inner stream is also parallel.
            Set<StateHistory> contentStates = content
                .getValue()
                .entrySet()
                .parallelStream()
                .map(state -> stateMapper.map(content.getKey(), state.getValue()))
                .filter(Objects::nonNull)
                .map(state -> userPopulationData.populateCloudData(state, userMapping))
                .map(state -> contentPopulationData.populateCloudData(state, contentMapping))
                .map(state -> new StateHistory(state, state.getActivities()))
                .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet));

            // create data for migration
            final String cloudContentKey = contentMapping.get(String.valueOf(content.getKey().getId()));
            // A missing mapping is only logged; the entity is still added below with a null
            // content id.
            if (cloudContentKey == null) {
                log.error("Cloud mapping for {} not found", content.getKey().getId());
            }
            cloudMigration.migrationEntities.add(populateMigrationEntity(content.getKey(), cloudContentKey, contentStates));
        });
        // Counted after forEach returns, so every content entry has already been added.
        cloudMigration.totalNumberOfMigrationItems = (cloudMigration.migrationEntities).size();
        // The server's support entitlement number identifies the source instance in the migration.
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = PAGE_ACTIVITY_MIGRATION_VERSION;
        // Only process sets the label; the debug variants leave it unset.
        cloudMigration.label = MigrationLabel.PAGE_ACTIVITY.getLabel();
        return cloudMigration;
    }

    /**
     * Collects every server id the cloud lookups need. Example: a Page with id 42 whose activity
     * has actor "abc" gives PAGES {"42"}, BLOGS {} and USERS {USERS_KEY_PREFIX + "abc"}.
     * Concurrent sets are used because entries are walked by a parallel stream, and duplicates
     * collapse.
     */
    private Map<String, Set<String>> idExtractor(Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> pageActivities) {
        Map<String, Set<String>> result = new HashMap<>();
        Set<String> pagesID = ConcurrentHashMap.newKeySet();
        Set<String> blogPostID = ConcurrentHashMap.newKeySet();
        Set<String> usersID = ConcurrentHashMap.newKeySet();

        pageActivities
            .entrySet()
            .parallelStream()
            .forEach(content -> {
                AbstractPage abstractPage = content.getKey();
                // Any AbstractPage that is not a Page is counted as a blog post.
                if (abstractPage instanceof Page) {
                    pagesID.add(String.valueOf(abstractPage.getId()));
                } else {
                    blogPostID.add(String.valueOf(abstractPage.getId()));
                }

                content
                    .getValue()
                    .forEach((state, activities) -> activities
                        .forEach(act -> {
                            // Every actor of every activity in every state is collected, with the
                            // same prefix used for the user mapping namespace.
                            for (Actor actor : act.getAction().getActors()) {
                                usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + actor.getId());
                            }

                            // Approval assignment changes name a user in their details rather than
                            // only as actor; those users are added too. A missing detail or null
                            // value is skipped.
                            if (ActionType.Type.APPROVAL.equals(act.getAction().getActionType().getType())) {
                                if (ActionType.Subtype.APPROVAL_ASSIGNED.equals(act.getAction().getActionType().getSubtype())) {
                                    ActionDetail assignee = act.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_USER_ASSIGNED);
                                    if (assignee != null && assignee.getValue() != null) {
                                        usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + assignee.getValue());
                                    }
                                }

                                if ((ActionType.Subtype.APPROVAL_UNASSIGNED.equals(act.getAction().getActionType().getSubtype()))) {
                                    ActionDetail unassignee = act.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_USER_UNASSIGNED);
                                    if (unassignee != null && unassignee.getValue() != null) {
                                        usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + unassignee.getValue());
                                    }
                                }
                            }
                        })
                    );
            });
        // All three keys are always put, even when a set is empty, which process relies on.
        result.put(PAGES, pagesID);
        result.put(BLOGS, blogPostID);
        result.put(USERS, usersID);
        return result;
    }

    /**
     * Builds entities for the given spaces without any cloud lookups. Each content id is its
     * server id, and null states from the mapper are dropped.
     */
    @Override
    public Migration debug(List<String> spaceKeys) throws Exception {
        Migration cloudMigration = new Migration();
        // Copied into a fresh HashMap before streaming, so the generator's returned map is not
        // iterated directly.
        final Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> pageActivities = new HashMap<>(pageActivityGeneratorUseCase.getActivities(spaceKeys));
        pageActivities
            .entrySet()
            .parallelStream()
            .forEach(content -> {
                Set<StateHistory> contentStates = content
                    .getValue()
                    .entrySet()
                    .parallelStream()
                    .map(state -> stateMapper.map(content.getKey(), state.getValue()))
                    .filter(Objects::nonNull)
                    .map(state -> new StateHistory(state, state.getActivities()))
                    .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet));
                // With no cloud lookup, the server id stands in as content id, and user and
                // content population are skipped.
                cloudMigration.migrationEntities.add(populateMigrationEntity(content.getKey(), String.valueOf(content.getKey().getId()), contentStates));
            });
        cloudMigration.totalNumberOfMigrationItems = (cloudMigration.migrationEntities).size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = PAGE_ACTIVITY_MIGRATION_VERSION;
        return cloudMigration;
    }

    /**
     * Builds one entity per state of a single content; null states from the mapper are dropped.
     * Each entity holds a one-element history and uses the server id as content id. If the
     * generator returns null, the migration is left with no entities and a count of zero.
     */
    @Override
    public Migration debug(AbstractPage content) throws Exception {
        Migration cloudMigration = new Migration();
        LinkedHashMap<PageState, List<Activity>> activities = generatePageActivity.generateCurrentStateActivities(content);

        if (activities != null) {
            // Unlike process, each surviving state becomes its own entity, holding a one-element
            // history.
            activities.entrySet().parallelStream().map(entry -> stateMapper.map(content, entry.getValue())).filter(Objects::nonNull).map(state -> {
                StateHistory stateHistory = new StateHistory(state, state.getActivities());
                return populateMigrationEntity(content, String.valueOf(content.getId()), Set.of(stateHistory));
            }).forEach(cloudMigration.migrationEntities::add);
        }

        cloudMigration.totalNumberOfMigrationItems = (cloudMigration.migrationEntities).size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = PAGE_ACTIVITY_MIGRATION_VERSION;
        return cloudMigration;
    }

    /**
     * Writes a CSV that pairs each server id with its cloud id and the page title. An id whose
     * page is not found still adds a mapping with no fields set. A non-numeric server id makes
     * Long.parseLong throw NumberFormatException, which is not caught here.
     */
    private void generateContentMappingsCSV(Map<String, String> migrationMappings, MigrationDetailsV1 migrationDetails, String transferId) {
        List<ContentMapping> contentMappings = new ArrayList<>();

        migrationMappings.forEach((serverId, cloudID) -> {
            ContentMapping mapping = new ContentMapping();
            AbstractPage content = pageManager.getAbstractPage(Long.parseLong(serverId));

            if (content != null) {
                mapping.setTitle(content.getTitle());
                mapping.setServerID(serverId);
                mapping.setCloudID(cloudID);
            }
            contentMappings.add(mapping);
        });

        // No file is written for an empty map. An IOException is only logged, so the caller never
        // sees it.
        if (!contentMappings.isEmpty()) {
            try {
                Path path = MigrationPackageFile.generateMigrationFolder();
                // The migration name is made safe, then all whitespace is removed before it goes
                // into the file data; the file is written to a freshly generated migration folder.
                mappingCSV.generateSupportFile(MappingsCSVData.builder().mappings(contentMappings).migrationName(StringUtils.deleteWhitespace(MigrationPackageFile.makeSafe(migrationDetails.getName()))).transferId(transferId).build(), path);
            } catch (IOException e) {
                log.error("Error generating migration mappings csv: {}", e.getMessage());
            }
        }
    }

    /**
     * Returns true when the content has a direct View or Edit permission set. Otherwise it returns
     * true when any inherited permission set exists. Content that is not found counts as
     * unrestricted, so the result is false.
     */
    private boolean checkContentRestrictions(Long contentServerId) {
        boolean isRestricted = false;
        AbstractPage content = pageManager.getAbstractPage(contentServerId);
        if (content != null) {
            if (content.getContentPermissionSet("View") != null ||
                content.getContentPermissionSet("Edit") != null) {
                isRestricted = true;
            } else {
                // Inherited sets are checked only when the content itself has neither a View nor
                // an Edit permission set.
                List<ContentPermissionSet> inheritedPermissions = contentPermissionManager.getInheritedContentPermissionSets(content);
                if (inheritedPermissions != null && !inheritedPermissions.isEmpty()) {
                    isRestricted = true;
                }
            }
        }
        return isRestricted;
    }

    /**
     * Builds one entity from the given states. The cloud content id may be null (in process) or a
     * server id (in debug). The server id always comes from the content itself.
     */
    private MigrationEntity populateMigrationEntity(AbstractPage content, String cloudContentId, Set<StateHistory> stateHistory) {
        PageActivityMigrationEntity migrationEntity = new PageActivityMigrationEntity();
        migrationEntity.setStateHistory(stateHistory);
        migrationEntity.setSpaceKey(content.getSpaceKey());
        migrationEntity.setContentId(cloudContentId);
        migrationEntity.setServerId(content.getIdAsString());
        // Page gives type PAGE, and any other AbstractPage gives BLOGPOST, matching the split in
        // idExtractor.
        migrationEntity.setType((content instanceof Page) ? PageActivityMigrationEntity.Type.PAGE.toString() : PageActivityMigrationEntity.Type.BLOGPOST.toString());
        boolean isRestricted;
        // Any exception while reading restrictions marks the content as restricted, so failure
        // leans toward restricting rather than exposing the content.
        try {
            isRestricted = checkContentRestrictions(((AbstractPage) content).getId());
        } catch (Exception e) {
            log.warn("There was an error getting the content restrictions for page id {}: {}", ((AbstractPage) content).getIdAsString(), e.getMessage());
            isRestricted = true;
        }
        migrationEntity.setRestricted(isRestricted);
        return migrationEntity;
    }
}
