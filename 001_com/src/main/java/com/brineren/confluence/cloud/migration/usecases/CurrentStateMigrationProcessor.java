/*
 * Builds the page-activity Migration payload that describes the workflow state history of each
 * page or blog post. process first calls idExtractor to collect the local page, blog post and user
 * ids. It then fetches server-to-cloud id mappings for those ids, and runs each content's states
 * through stateMapper and the user and content population steps. Each content item becomes one
 * entity, carrying its cloud id and a restriction flag. The two debug overloads gather activities
 * themselves, skip all cloud mapping and use the server id as the content id. Every path ends by
 * setting the item count, SEN and version on the result.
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("pageActivityMigrationProcessor")
public class CurrentStateMigrationProcessor implements ContentMigrationProcessor {
    private static final Logger log = LoggerFactory.getLogger(CurrentStateMigrationProcessor.class);
    /**
     * Stamped on every Migration built here, the debug ones included.
     */
    private static final String PAGE_ACTIVITY_MIGRATION_VERSION = "1";
    /**
     * These three constants are only the keys of the map that idExtractor returns and process
     * reads back, so they only need to differ from each other.
     */
    private static final String BLOGS = "blog";
    private static final String PAGES = "pages";
    private static final String USERS = "users";

    private final PageManager pageManager;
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
     * The two qualifiers choose between two beans that share the CloudPopulationData<State> type:
     * one fills in cloud user ids and the other fills in cloud content ids.
     */
    public CurrentStateMigrationProcessor(
            @Qualifier("cloudPageActivityUserIdPopulationUseCase") CloudPopulationData<State> userPopulationData ,
            @Qualifier("cloudPageActivityContentIdPopulationUseCase") CloudPopulationData<State> contentPopulationData,
            CloudMappingsData cloudMappingsData,
            @ComponentImport PageManager pageManager,
            SupportPresenter supportPresenter,
            @ComponentImport ContentPermissionManager contentPermissionManager,
            @ComponentImport SystemInformationService systemInformationService,
            WorkflowAccessor workflowAccessor,
            ApprovalManager approvalManager,
            UserAccessor userAccessor,
            StateService stateService,
            GeneratePageActivityMigrationData pageActivityGeneratorUseCase,
            GeneratePageActivity generatePageActivity
    ) {
        this.userPopulationData = userPopulationData;
        this.contentPopulationData = contentPopulationData;
        this.cloudMappingsData = cloudMappingsData ;
        this.pageManager = pageManager;
        this.contentPermissionManager = contentPermissionManager;
        this.systemInformationService = systemInformationService;
        this.pageActivityGeneratorUseCase = pageActivityGeneratorUseCase;
        this.generatePageActivity = generatePageActivity;
        // StateMapper and MappingCSV are built here from the injected collaborators instead of
        // being injected, so each processor owns its own instances.
        this.stateMapper = new StateMapper(workflowAccessor, approvalManager, stateService, userAccessor);
        this.mappingCSV = new MappingCSV(supportPresenter);
    }

    @Override
    public <T> Migration process(AppCloudMigrationGateway gateway, Map<AbstractPage, T> pageActivities, TransferInfo transferInfo, MigrationDetailsV1 migrationDetails) throws Exception {
        // The cast is unchecked. Callers must supply LinkedHashMap<PageState, List<Activity>>
        // values, because a wrong type only fails later, when the entries are read.
        Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> casted =
                (Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>>) pageActivities;

        // Ids are gathered before any lookup, so each mapping request asks only for the ids that
        // appear in this batch.
        Map<String, Set<String>> localIds = idExtractor(casted);

        String transferId = transferInfo.getTransferId().toString();

        // User ids are requested in the prefixed form that idExtractor builds, not as bare actor
        // ids.
        Map<String, String> userMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.USERS_KEY.toString(), localIds.get(USERS));
        Map<String, String> contentMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_PAGES.toString(), localIds.get(PAGES));
        Map<String, String> blogPostMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_BLOGPOST.toString(), localIds.get(BLOGS));
        // Pages and blog posts then share one lookup table keyed by server id. putAll changes the
        // map returned for pages, and if a key appears in both maps, the blog post value replaces
        // the page value.
        contentMapping.putAll(blogPostMapping);

        Migration cloudMigration = new Migration();

        // Content entries are handled in parallel and all add to the same migrationEntities
        // collection, so the order of entities in the result does not follow the input.
        casted.entrySet().parallelStream().forEach(content -> {
            // Per state, states that stateMapper maps to null are dropped. Cloud user ids are
            // filled in before cloud content ids. For example, three states of which one maps to
            // null yield two StateHistory entries.
            Set<StateHistory> contentStates =
                    content.getValue().entrySet().parallelStream()
                            .map(state -> stateMapper.map(content.getKey(), state.getValue()))
                            .filter(Objects::nonNull)
                            .map(state -> userPopulationData.populateCloudData(state, userMapping))
                            .map(state -> contentPopulationData.populateCloudData(state, contentMapping))
                            .map(state -> new StateHistory(state, state.getActivities()))
                            .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet));

            // The lookup key is the server id as a string, the same form idExtractor sent. A
            // missing mapping is only logged, and the entity is still added with a null cloud
            // content id.
            String cloudContentId = contentMapping.get(String.valueOf(content.getKey().getId()));
            if (cloudContentId == null) {
                log.error("Cloud mapping for {} not found", content.getKey().getId());
            }

            cloudMigration.migrationEntities.add(populateMigrationEntity(content.getKey(), cloudContentId, contentStates));
        });

        // Each input entry adds exactly one entity, so this equals the number of content items
        // passed in.
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = PAGE_ACTIVITY_MIGRATION_VERSION;

        // Only process sets a label; the debug variants leave it unassigned.
        cloudMigration.label = MigrationLabel.PAGE_ACTIVITY.getLabel();

        return cloudMigration;
    }

    /**
     * Returns three id sets under PAGES, BLOGS and USERS. For example, page 42 with one activity
     * by actor abc gives pages {"42"}, an empty blog set, and users containing USERS_KEY_PREFIX
     * followed by abc. Concurrent sets are used because the outer stream is parallel, and repeated
     * ids collapse into one.
     */
    private Map<String, Set<String>> idExtractor(Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> pageActivities){
        Map<String, Set<String>> result = new HashMap<>();
        Set<String> pagesID = ConcurrentHashMap.newKeySet();
        Set<String> blogPostID  = ConcurrentHashMap.newKeySet();
        Set<String> usersID  = ConcurrentHashMap.newKeySet();

        pageActivities.entrySet().parallelStream().forEach(content -> {
            AbstractPage abstractPage = content.getKey();
            // Any AbstractPage that is not a Page is counted as a blog post.
            if (abstractPage instanceof Page) {
                pagesID.add(String.valueOf(abstractPage.getId()));
            } else {
                blogPostID.add(String.valueOf(abstractPage.getId()));
            }

            content.getValue().forEach((pageState, activities) -> {
                activities.forEach(act -> {
                    for (Actor actor : act.getAction().getActors()) {
                        // Every actor of every activity is collected, whatever its action type.
                        usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + actor.getId());
                    }

                    // approval assignments carry the assigned or unassigned user in their details
                    if (ActionType.Type.APPROVAL.equals(act.getAction().getActionType().getType())) {
                        if (ActionType.Subtype.APPROVAL_ASSIGNED.equals(act.getAction().getActionType().getSubtype())) {
                            ActionDetail assignee = act.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_USER_ASSIGNED);
                            // An assignment detail that is missing or has no value adds no user.
                            if (assignee != null && assignee.getValue() != null) {
                                usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + assignee.getValue());
                            }
                        }

                        if (ActionType.Subtype.APPROVAL_UNASSIGNED.equals(act.getAction().getActionType().getSubtype())) {
                            ActionDetail unassignee = act.getAction().getActionDetails().getDetail(ActionDetailType.APPROVAL_USER_UNASSIGNED);
                            if (unassignee != null && unassignee.getValue() != null) {
                                usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + unassignee.getValue());
                            }
                        }
                    }
                });
            });
        });

        // All three keys are always present, at worst with empty sets, so the get calls in process
        // never return null.
        result.put(PAGES, pagesID);
        result.put(BLOGS, blogPostID);
        result.put(USERS, usersID);

        return result;
    }

    @Override
    public Migration debug(List<String> spaceKeys) throws Exception {
        Migration cloudMigration = new Migration();

        Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> casted =
                new HashMap<>(pageActivityGeneratorUseCase.getActivities(spaceKeys));

        casted.entrySet().parallelStream().forEach(content -> {
            Set<StateHistory> contentStates =
                    content.getValue().entrySet().parallelStream()
                            .map(state -> stateMapper.map(content.getKey(), state.getValue()))
                            .filter(Objects::nonNull)
                            .map(state -> new StateHistory(state, state.getActivities()))
                            .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet));

            cloudMigration.migrationEntities.add(
                    populateMigrationEntity(content.getKey(), String.valueOf(content.getKey().getId()), contentStates)
            );
        });

        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = PAGE_ACTIVITY_MIGRATION_VERSION;

        return cloudMigration;
    }

    @Override
    public Migration debug(AbstractPage content) throws Exception {
        Migration cloudMigration = new Migration();

        LinkedHashMap<PageState, List<Activity>> activities = generatePageActivity.generateCurrentStateActivities(content);

        if (activities != null) {
            Set<StateHistory> contentStates = activities.entrySet().parallelStream()
                    .map(entry -> stateMapper.map(content, entry.getValue()))
                    .filter(Objects::nonNull)
                    .map(state -> new StateHistory(state, state.getActivities()))
                    .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet));
            cloudMigration.migrationEntities.add(populateMigrationEntity(content, String.valueOf(content.getId()), contentStates));
        }

        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = PAGE_ACTIVITY_MIGRATION_VERSION;

        return cloudMigration;
    }

    /**
     * Writes a CSV of server id, cloud id and title into a freshly generated migration folder. The
     * migration name has whitespace removed after makeSafe so it can be used in the file.
     */
    private void generateContentMappingsCSV(Map<String,String> migrationMappings, MigrationDetailsV1 migrationDetails,
                                            String transferId){
        List<ContentMapping> contentMappings = new ArrayList<>();

        migrationMappings.forEach((serverId, cloudID) -> {
            ContentMapping mapping = new ContentMapping();
            // Keys must be numeric server ids; Long.parseLong throws NumberFormatException on any
            // other key.
            AbstractPage content = pageManager.getAbstractPage(Long.parseLong(serverId));
            if (content != null) {
                mapping.setTitle(content.getTitle());
                mapping.setServerID(serverId);
                mapping.setCloudID(cloudID);
            }
            // A mapping is added even when the content is not found, but in that case its title
            // and ids are left unset.
            contentMappings.add(mapping);
        });

        // With an empty mapping set, no folder or file is created.
        if (!contentMappings.isEmpty()) {
            // Generate mappings CSV locally
            try {
                Path path = MigrationPackageFile.generateMigrationFolder();
                mappingCSV.generateSupportFile(MappingsCSVData.builder()
                                .mappings(contentMappings)
                                .migrationName(StringUtils.deleteWhitespace(MigrationPackageFile.makeSafe(migrationDetails.getName())))
                                .transferId(transferId)
                                .build(),
                        path);
            } catch (IOException e) {
                // IO failures are logged and not rethrown, so the caller carries on without the
                // CSV.
                log.error("Error generating migration mappings csv: {}", e.getMessage());
            }
        }
    }

    // Content counts as restricted if it has its own or inherited view/edit restrictions
    private boolean checkContentRestrictions(Long contentServerId) {
        boolean isRestricted = false;
        // Own View or Edit restriction sets are checked first. Inherited sets are only queried
        // when neither exists. Content that cannot be found counts as not restricted.
        AbstractPage content = pageManager.getAbstractPage(contentServerId);

        if(content != null) {
            if (content.getContentPermissionSet("View") != null ||
                    content.getContentPermissionSet("Edit") != null) {
                isRestricted = true;
            } else {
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
     * Each entity carries the cloud content id used for lookup and the server id from
     * getIdAsString. Its type is PAGE for a Page and BLOGPOST for anything else.
     */
    private MigrationEntity populateMigrationEntity(AbstractPage content, String cloudContentId, Set<StateHistory> stateHistory) {
        PageActivityMigrationEntity migrationEntity = new PageActivityMigrationEntity();
        migrationEntity.setStateHistory(stateHistory);
        migrationEntity.setSpaceKey(content.getSpaceKey());
        migrationEntity.setContentId(cloudContentId);
        migrationEntity.setServerId(content.getIdAsString());
        migrationEntity.setType(content instanceof Page ? PageActivityMigrationEntity.Type.PAGE.toString() : PageActivityMigrationEntity.Type.BLOGPOST.toString());

        boolean isRestricted;

        try {
            isRestricted = checkContentRestrictions(content.getId());
        } catch (Exception e) {
            log.warn("There was an error getting the content restrictions for page id {}: {}", content.getIdAsString(), e.getMessage());
            // An exception during the restriction check marks the content restricted rather than
            // open.
            isRestricted = true;
        }

        migrationEntity.setRestricted(isRestricted);

        return migrationEntity;
    }
}
