/*
 * Builds a Migration payload of CSV activity reports, one entity for each page or blog post given.
 * process sorts the content IDs into pages and blog posts, fetches cloud ID mappings for both and
 * merges them. Then, over a parallel stream of the content, it gets each item's activity report
 * from ActivityManager and maps it to CsvActivity rows. It fetches cloud mappings for the users
 * those rows name and rewrites the rows through the user population use case. Each entity carries
 * the cloud content ID, server ID, type and a restriction flag, and the count, peer SEN, version
 * and label are set after the loop. debug(content) builds the same entity for one item with no
 * cloud lookups, using the server ID as the content ID.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.disco.TransferInfo;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.csvactivity.CsvActivity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.csvactivity.CsvActivityMigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.pageactivity.PageActivityMigrationEntity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.ContentMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.mappers.csvreport.CsvEntryMapper;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces.CONFLUENCE_BLOGPOST;
import static com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces.CONFLUENCE_PAGES;
import static com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces.USERS_KEY;
import static com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces.USERS_KEY_PREFIX;

@Component("csvActivityMigrationProcessor")
public class CsvActivityMigrationProcessor implements ContentMigrationProcessor {

    private static final Logger log = LoggerFactory.getLogger(CsvActivityMigrationProcessor.class);
    /**
     * Written as the version on every Migration built by process and by debug(content).
     */
    private static final String CSV_ACTIVITY_MIGRATION_VERSION = "1";
    /**
     * Keys of the maps returned by contentIdExtractor and usersIdExtractor; they are used only
     * inside this class.
     */
    private static final String BLOGS = "blog";
    private static final String PAGES = "pages";
    private static final String USERS = "users";
    private final PageManager pageManager;
    private final CloudPopulationData<CsvActivity> userPopulationData;
    private final CloudMappingsData cloudMappingsData;
    private final ContentPermissionManager contentPermissionManager;
    private final SystemInformationService systemInformationService;
    /**
     * Not injected: process and debug(content) fetch it from the plugin container on each call and
     * store it here before use.
     */
    private ActivityManager activityManager;
    private final CsvEntryMapper csvEntryMapper;

    /**
     * userAccessor, localeManager and i18nResolver are not kept as fields; they serve only to
     * build the CsvEntryMapper.
     */
    public CsvActivityMigrationProcessor(@Qualifier("cloudCsvActivityUserIdPopulationUseCase")
                                         CloudPopulationData<CsvActivity> userPopulationData,
            CloudMappingsData cloudMappingsData,
            @ComponentImport PageManager pageManager,
            @ComponentImport ContentPermissionManager contentPermissionManager,
            @ComponentImport SystemInformationService systemInformationService,
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport LocaleManager localeManager,
            @ComponentImport I18nResolver i18nResolver) {
        this.userPopulationData = userPopulationData;
        this.cloudMappingsData = cloudMappingsData;
        this.pageManager = pageManager;
        this.contentPermissionManager = contentPermissionManager;
        this.systemInformationService = systemInformationService;
        this.csvEntryMapper = new CsvEntryMapper(new ReportDateFormatter(localeManager, userAccessor),
                i18nResolver, userAccessor);
    }

    @Override
    public <T> Migration process(AppCloudMigrationGateway gateway, Map<AbstractPage, T>
            pageActivities, TransferInfo transferInfo, MigrationDetailsV1 migrationDetails) throws Exception {

        // Unchecked cast: only the key set of this map is read here and in contentIdExtractor, so
        // the declared value type is never checked at runtime.
        Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>> activitiesByPage = (Map<AbstractPage, LinkedHashMap<PageState, List<Activity>>>) pageActivities;


        activityManager = PluginContainerManager.getComponent(ActivityManager.class);

        String transferId = transferInfo.getTransferId().toString();

        Map<String, Set<String>> localIds = contentIdExtractor(activitiesByPage);
        // Page IDs and blog post IDs are looked up under separate namespaces, then merged so that
        // a single map, keyed by server content ID as a string, serves both types in the loop
        // below.
        Map<String, String> contentMapping = cloudMappingsData.getCloudMappings(gateway, transferId,
                CONFLUENCE_PAGES.toString(), localIds.get(PAGES));

        Map<String, String> blogPostMapping = cloudMappingsData.getCloudMappings(gateway, transferId,
                CONFLUENCE_BLOGPOST.toString(), localIds.get(BLOGS));

        contentMapping.putAll(blogPostMapping);

        Migration cloudMigration = new Migration();

        activitiesByPage.keySet().parallelStream().forEach((AbstractPage content) -> {
            // debug(content) builds the same report options, so both paths produce activity rows
            // of the same shape.
            ActivityReportOptions exportOptions = new ActivityReportOptions(false,
                    false, false, false, false, false, Integer.MAX_VALUE);
            List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(content, exportOptions);
            List<CsvActivity> csvActivities = this.csvEntryMapper.map(activityReportEntries);
            Map<String, Set<String>> localUserIds = usersIdExtractor(csvActivities);
            // User mappings are fetched per content item, so a user who appears on several pages
            // is looked up once for each page.
            Map<String, String> userMapping = cloudMappingsData.getCloudMappings(gateway,
                    transferId, USERS_KEY.toString(), localUserIds.get(USERS));
            csvActivities = csvActivities.stream().map(csvActivity -> userPopulationData.populateCloudData(csvActivity, userMapping)).collect(Collectors.toList());
            String cloudContentId = contentMapping.get(String.valueOf(content.getId()));
            // A missing content mapping is only logged; the entity is still added, with a null
            // cloud content ID.
            if (cloudContentId == null) {
                log.error("Cloud mapping for {} not found", content.getId());
            }
            cloudMigration.migrationEntities.add(populateMigrationEntity(content, cloudContentId, csvActivities));
        });
        // forEach is a terminal operation and returns only after all parallel tasks finish, so
        // this count covers every content item.
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = CSV_ACTIVITY_MIGRATION_VERSION;
        cloudMigration.label = MigrationLabel.CSV_ACTIVITY.getLabel();
        return cloudMigration;
    }

    /**
     * Anything that is not a Page is counted as a blog post. Both sets are always put in the
     * result, even when empty. Concurrent key sets are used because the parallel stream adds to
     * them from several threads.
     */
    private Map<String, Set<String>> contentIdExtractor(Map<AbstractPage,
            LinkedHashMap<PageState, List<Activity>>> pageActivities) {
        Map<String, Set<String>> result = new HashMap<>();
        Set<String> pagesID = ConcurrentHashMap.newKeySet();
        Set<String> blogPostID = ConcurrentHashMap.newKeySet();
        pageActivities.keySet().parallelStream().forEach(content -> {
            if (content instanceof Page) {
                pagesID.add(String.valueOf(content.getId()));
            } else {
                blogPostID.add(String.valueOf(content.getId()));
            }
        });
        result.put(PAGES, pagesID);
        result.put(BLOGS, blogPostID);
        return result;
    }

    /**
     * Collects prefixed IDs from the activity's user, its contributors and its description users,
     * skipping null or empty parts. The set removes duplicates, so an activity with user u1 and
     * contributor u1 yields the single entry USERS_KEY_PREFIX+u1.
     */
    private Map<String, Set<String>> usersIdExtractor(List<CsvActivity> csvActivities) {
        Map<String, Set<String>> result = new HashMap<>();
        Set<String> usersID = ConcurrentHashMap.newKeySet();
        csvActivities.parallelStream().forEach((CsvActivity csvActivity) -> {
                    String user = csvActivity.getUser();
                    if (user != null) {
                        usersID.add(USERS_KEY_PREFIX + user);
                    }
                    List<String> contributors = csvActivity.getContributors();
                    if (contributors != null && !contributors.isEmpty()) {
                        for (String contributor : contributors) {
                            usersID.add(USERS_KEY_PREFIX + contributor);
                        }
                    }
                    CsvActivity.CsvActivityDescription csvActivityDescription = csvActivity.getDescription();
                    if (csvActivityDescription != null &&
                            csvActivityDescription.getUsers() != null) {
                        if (!csvActivityDescription.getUsers().isEmpty()) {
                            for (String userId : csvActivityDescription.getUsers()) {
                                usersID.add(USERS_KEY_PREFIX + userId);
                            }
                        }
                    }
                }
        );
        result.put(USERS, usersID);
        return result;
    }

    @Override
    public Migration debug(List<String> spaceKeys) throws Exception {
        return null;
    }

    /**
     * Skips every cloud mapping step: activities keep local user names and the server ID doubles
     * as the content ID. A null or empty report yields an entity with no activities.
     */
    @Override
    public Migration debug(AbstractPage content) throws Exception {
        activityManager = PluginContainerManager.getComponent(ActivityManager.class);
        Migration cloudMigration = new Migration();
        ActivityReportOptions exportOptions = new ActivityReportOptions(false,
                false, false, false, false, false, Integer.MAX_VALUE);
        List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(content, exportOptions);
        List<CsvActivity> contentActivities = new ArrayList<>();
        if(activityReportEntries != null && !activityReportEntries.isEmpty()){
            contentActivities.addAll(this.csvEntryMapper.map(activityReportEntries));
        }
        cloudMigration.migrationEntities.add(
                populateMigrationEntity(content, content.getIdAsString(), contentActivities));

        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        cloudMigration.version = CSV_ACTIVITY_MIGRATION_VERSION;
        return cloudMigration;
    }

    /**
     * Returns true when the content has its own view or edit permission set. When it has neither,
     * it returns true only if inherited permission sets exist. Content that pageManager cannot
     * find gives false. For example, a page with no own sets under a restricted parent returns
     * true.
     */
    private boolean checkContentRestrictions(Long contentServerId) {

        boolean isRestricted = false;

        AbstractPage content = pageManager.getAbstractPage(contentServerId);
        if (content != null) {
            if ((content.getContentPermissionSet(ContentPermission.VIEW_PERMISSION) == null) && (
                    content.getContentPermissionSet(ContentPermission.EDIT_PERMISSION) == null)) {
                List<ContentPermissionSet> inheritedPermissions = this.contentPermissionManager.getInheritedContentPermissionSets(content);
                if (inheritedPermissions != null && !inheritedPermissions.isEmpty()) {
                    isRestricted = true;
                }
            } else {
                isRestricted = true;
            }
        }

        return isRestricted;
    }

    /**
     * Fills the entity shared by process and debug(content). Page content is typed PAGE and
     * anything else BLOGPOST.
     */
    private MigrationEntity populateMigrationEntity(AbstractPage content, String cloudContentId, List<CsvActivity> activities) {

        final var migrationEntity = new CsvActivityMigrationEntity();
        migrationEntity.setActivities(activities);
        migrationEntity.setSpaceKey(content.getSpaceKey());
        migrationEntity.setContentId(cloudContentId);
        migrationEntity.setServerId(content.getIdAsString());
        migrationEntity.setType(content instanceof Page ?
                PageActivityMigrationEntity.Type.PAGE.toString() :
                PageActivityMigrationEntity.Type.BLOGPOST.toString());
        boolean isRestricted;
        // The restriction check reloads the content by ID through pageManager rather than using
        // the object passed in.
        try {
            isRestricted = checkContentRestrictions(content.getId());
        } catch (Exception e) {
            log.warn("There was an error getting the content restrictions for page id {}: {}",content.getIdAsString(), e.getMessage());
            isRestricted = true;
        }
        migrationEntity.setRestricted(isRestricted);

        return migrationEntity;
    }
}
