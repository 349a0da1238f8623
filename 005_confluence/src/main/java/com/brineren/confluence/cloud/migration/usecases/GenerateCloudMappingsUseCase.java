/*
 * Turns server activities, grouped by page or blog post, into a Migration record for a cloud
 * transfer. generateMigrationData collects page, blog post and user ids through idExtractor and
 * fetches their cloud ids through the gateway-backed mapping source. It then maps each activity,
 * fills in its cloud content and user ids, and wraps each content item's activities with its space
 * key, cloud id and restriction flag. generateMigrationDebugData builds the same structure without
 * any cloud lookups. generateContentRestrictionsFiles writes restricted content as CSV and JSON
 * support files.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationRestrictedEntity;
import com.brineren.confluence.cloud.migration.support.commands.RestrictedContentCSV;
import com.brineren.confluence.cloud.migration.support.commands.RestrictedContentJSON;
import com.brineren.confluence.cloud.migration.support.model.RestrictedContentCSVData;
import com.brineren.confluence.cloud.migration.support.model.RestrictedContentJSONData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.GenerateCloudMappings;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.cloud.migration.usecases.mappers.ActivityMapper;
import com.brineren.confluence.cloud.migration.utils.MigrationPackageFile;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@SuppressWarnings({"PMD.ExcessiveImports", "PMD.MissingBreakInSwitch", "PMD.CyclomaticComplexity"})
public class GenerateCloudMappingsUseCase implements GenerateCloudMappings {

    private final static Logger log = LoggerFactory.getLogger(GenerateCloudMappingsUseCase.class);

    private final PageManager pageManager;
    // Both population steps are raw CloudPopulationData beans chosen by qualifier. In
    // generateMigrationData the content step runs before the user step.
    private final CloudPopulationData userPopulationData;
    private final CloudPopulationData contentPopulationData;
    private final CloudMappingsData cloudMappingsData;
    private final Presenter<String> jsonPresenter;
    private final ContentPermissionManager contentPermissionManager;
    private final SystemInformationService systemInformationService;
    private final ActivityMapper activityMapper;

    // Keys of the map that idExtractor returns. They are local labels, not namespaces sent to the
    // gateway.
    private static final String BLOGS = "blog";
    private static final String PAGES = "pages";
    private static final String USERS = "users";

    private final RestrictedContentCSV restrictedContentCSV;
    private final RestrictedContentJSON restrictedContentJSON;

    public GenerateCloudMappingsUseCase(@Qualifier("userCloudPopulationData") CloudPopulationData userPopulationData,
                                        @Qualifier("contentCloudPopulationData") CloudPopulationData contentPopulationData,
                                        CloudMappingsData cloudMappingsData,
                                        PageManager pageManager,
                                        SupportPresenter templateFileLayoutHelper,
                                        @Qualifier("jsonPresenter") Presenter<String> jsonPresenter,
                                        ContentPermissionManager contentPermissionManager,
                                        SystemInformationService systemInformationService) {
        this.userPopulationData = userPopulationData;
        this.contentPopulationData = contentPopulationData;
        this.cloudMappingsData = cloudMappingsData;
        this.pageManager = pageManager;
        this.jsonPresenter = jsonPresenter;
        this.contentPermissionManager = contentPermissionManager;
        // templateFileLayoutHelper is not stored. It is only handed to the two support file
        // writers built below, next to a fresh ActivityMapper.
        this.activityMapper = new ActivityMapper();
        this.restrictedContentCSV = new RestrictedContentCSV(templateFileLayoutHelper);
        this.restrictedContentJSON = new RestrictedContentJSON(templateFileLayoutHelper);
        this.systemInformationService = systemInformationService;
    }

    /**
     * @param gateway to retrieve Cloud Ids
     * @param pageActivities Map containing pages and a list of activities for each page
     * @param transferId CCMA TransferId
     */
    @Override
    public Migration generateMigrationData(AppCloudMigrationGateway gateway,
                                           Map<AbstractPage, List<Activity>> pageActivities,
                                           String transferId) {
        // idExtractor always fills all three keys, so each get below returns a set, which is empty
        // when there is no content of that kind.
        Map<String, Set<String>> localIds = idExtractor(pageActivities);
        Map<String, String> userMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.USERS_KEY.toString(), localIds.get(USERS));
        // One gateway lookup per namespace. Page and blog post ids are plain numeric strings,
        // while user ids carry the prefix added in idExtractor.
        Map<String, String> contentMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_PAGES.toString(), localIds.get(PAGES));
        Map<String, String> blogPostMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_BLOGPOST.toString(), localIds.get(BLOGS));

        //Joins content and blogpost mapping, it will be used for activities transfer
        contentMapping.putAll(blogPostMapping);

        // contentMapping now holds page and blog post ids together, and a blog post entry with the
        // same server id as a page replaces it. This merged map serves both the per-activity
        // population and the cloudContentKey lookup below.
        Migration cloudMigration = new Migration();

        // Entries, and the activities inside each one, are handled in parallel. Every entry adds
        // exactly one MigrationEntity, so totalNumberOfMigrationItems equals the number of keys in
        // pageActivities.
        pageActivities.entrySet().parallelStream()
                .forEach(longListEntry -> {
                    // The TreeSet orders activities by getMoment and compares only moments. Two
                    // activities with the same moment therefore count as one, and only one of them
                    // is kept.
                    Set<com.brineren.confluence.cloud.migration.entity.domain.activity.Activity> migrationActivities = longListEntry.getValue().parallelStream()
                            .map(activity -> activityMapper.map(activity))
                            .map(migrationActivity -> contentPopulationData.populateCloudData(migrationActivity, contentMapping))
                            .map(migrationActivity -> userPopulationData.populateCloudData(migrationActivity, userMapping))
                            .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(com.brineren.confluence.cloud.migration.entity.domain.activity.Activity::getMoment))));

                    // Looks up the merged map using the server id as a string, for example id
                    // 12345 gives key "12345". Content without a mapping gets a null contentId.
                    String cloudContentKey = contentMapping.get(String.valueOf(longListEntry.getKey().getId()));
                    MigrationEntity migrationEntity = new MigrationEntity();
                    migrationEntity.setActivities(migrationActivities);
                    migrationEntity.setSpaceKey(longListEntry.getKey().getSpaceKey());
                    migrationEntity.setContentId(cloudContentKey);

                    // Restriction is read from the live server content through pageManager, not
                    // from the mapped activities.
                    boolean isRestricted = checkContentRestrictions(longListEntry.getKey().getId());
                    migrationEntity.setRestricted(isRestricted);

                    cloudMigration.migrationEntities.add(migrationEntity);
                });

        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        // Records the support entitlement number of this server instance with the migration items.
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        return cloudMigration;
    }

    /**
     * Returns data extracted from a Map with this format:
     *      <AbstractPage, List<Activity>>
     * This data is organized by pages, blog posts and users
     */
    private Map<String, Set<String>> idExtractor (Map<AbstractPage, List<Activity>> pageActivities) {
        Map<String,Set<String>> result = new HashMap<>();
        HashSet<String> pagesID = new HashSet<>();
        HashSet<String> blogPostID = new HashSet<>();
        HashSet<String> usersID = new HashSet<>();

        // Any content that is not a Page is counted as a blog post.
        for (AbstractPage currentContent: pageActivities.keySet()){
            if (currentContent instanceof Page) {
                pagesID.add(String.valueOf(currentContent.getId()));
            }
            else {
                blogPostID.add(String.valueOf(currentContent.getId()));
            }
            // Each actor of each activity adds one user key. The set drops repeats, so an actor
            // who acted on many pages is looked up only once.
            pageActivities.get(currentContent).forEach(act -> {
                for (Actor actor: act.getAction().getActors()){
                    // Keys take the form USERS_KEY_PREFIX followed by the actor id, matching the
                    // keys of the users namespace.
                    usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + actor.getId());
                }
            });
        }

        result.put(PAGES,pagesID);
        result.put(BLOGS,blogPostID);
        result.put(USERS,usersID);

        return result;
    }

    /**
     * Generates local Migration Data for Support.
     */
    @Override
    public Migration generateMigrationDebugData(Map<AbstractPage, List<Activity>> pageActivities) {

        // Same assembly as generateMigrationData but with no gateway calls. Activities stay
        // unpopulated and contentId is left unset, so the output shows only local server data.
        Migration cloudMigration = new Migration();

        pageActivities.entrySet().parallelStream()
                .forEach(longListEntry -> {
                    Set<com.brineren.confluence.cloud.migration.entity.domain.activity.Activity> migrationActivities = longListEntry.getValue().parallelStream()
                            .map(activity -> activityMapper.map(activity))
                            .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(com.brineren.confluence.cloud.migration.entity.domain.activity.Activity::getMoment))));


                    MigrationEntity migrationEntity = new MigrationEntity();
                    migrationEntity.setActivities(migrationActivities);
                    migrationEntity.setSpaceKey(longListEntry.getKey().getSpaceKey());

                    boolean isRestricted = checkContentRestrictions(longListEntry.getKey().getId());
                    migrationEntity.setRestricted(isRestricted);

                    cloudMigration.migrationEntities.add(migrationEntity);
                });

        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();

        return cloudMigration;
    }

    // Clears the support package path first. If that fails, the error is logged and file
    // generation still goes ahead.
    private void generateContentRestrictionsFiles(List<MigrationRestrictedEntity> restrictedEntities, List<MigrationEntity> migrationEntities) {

        try {
            MigrationPackageFile.deleteDataBasePath();
        } catch (IOException ex) {
            log.error("Error deleting migration support package path", ex);
        }

        //Builds CSV output
        CSVBuilder csv = new CSVBuilder();
        csv.addLine("serverPageId,cloudPageId,spaceKey");
        restrictedEntities.forEach(elem -> {
            // Each restricted entity becomes one row of server id, cloud id and space key. The +
            // "" turns each id into text, and a null id becomes the text null.
            csv.addCell(elem.getContentServerId() + "");
            csv.addCell(elem.getContentCloudId() + "");
            csv.addCell(elem.getSpaceKey());
            csv.newLine();
        });
        String csvStr = csv.get();
        // Removes one character from the end of the CSV text, the last thing written by the final
        // addLine or newLine call.
        csvStr = csvStr.substring(0, csvStr.length() -1);

        // The JSON part is filtered from migrationEntities by their restricted flag, independently
        // of restrictedEntities. The CSV and JSON files can therefore list different items.
        List<MigrationEntity> migrationRestrictedEntities = migrationEntities.stream().filter(elem -> elem.isRestricted()).collect(Collectors.toList());
        String migrationRestrictedEntitiesStr = jsonPresenter.present(migrationRestrictedEntities);

        //Generate files
        try {
            // Any exception while creating the folder or writing either file is logged and
            // swallowed. If the CSV write throws, the JSON file is never written.
            Path path = MigrationPackageFile.generateMigrationFolder();
            restrictedContentCSV.generateSupportFile(RestrictedContentCSVData.builder().csv(csvStr).build(), path);
            restrictedContentJSON.generateSupportFile(RestrictedContentJSONData.builder().json(migrationRestrictedEntitiesStr).build(), path);
        } catch (Exception ex) {
            log.error("Error generating migration support package", ex);
        }

    }

    // Returns false when the id resolves to no content.
    private boolean checkContentRestrictions(Long contentServerId) {

        boolean isRestricted = false;

        // Direct View or Edit permission sets mark the content restricted without consulting
        // inherited ones.
        AbstractPage content = pageManager.getAbstractPage(contentServerId);
        if (content != null) {

            //Checks restrictions on the content itself and, failing that, on pages in its hierarchy
            if (content.getContentPermissionSet("View") != null || content.getContentPermissionSet("Edit") != null) {
                isRestricted = true;
            } else {
                // Only consulted when the content has no View or Edit set of its own. Any
                // inherited set marks it restricted, while a null or empty list leaves it
                // unrestricted.
                List<ContentPermissionSet> inheritedPermissions = contentPermissionManager.getInheritedContentPermissionSets(content);
                if (inheritedPermissions != null && inheritedPermissions.size() > 0) {
                    isRestricted = true;
                }
            }
        }

        return isRestricted;
    }
}
