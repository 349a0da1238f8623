/*
 * Builds the migration record for one transfer from a map of Confluence pages and blog posts to
 * their activity lists. It gathers the local page, blog post and actor ids, fetches cloud id
 * mappings for each, and converts every activity, filling in cloud content and user ids. It then
 * flags restricted content by checking its permissions. When restricted items have a cloud id, it
 * writes CSV and JSON support files into the migration package folder. The content mapping and the
 * synchronized restricted list are shared by all the parallel per-page tasks.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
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
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityEntryProcessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Migration use case whose only public entry point is generateMigrationData; the other methods
 * serve it.
 */
@Slf4j
public class GenerateCloudMappingsUseCase implements GenerateCloudMappings {
    private final PageManager pageManager;
    private final CloudPopulationData userPopulationData;
    private final CloudPopulationData contentPopulationData;

    private final CloudMappingsData cloudMappingsData;
    private final Presenter<String> jsonPresenter;
    private final ContentPermissionManager contentPermissionManager;
    
    /**
     * Created in the constructor, not injected.
     */
    private ActivityMapper activityMapper;

    /**
     * These three keys name the id sets in the map returned by idExtractor and are read back in
     * generateMigrationData.
     */
    private static final String BLOGS = "blog";
    private static final String PAGES = "pages";
    private static final String USERS = "users";

    private final RestrictedContentCSV restrictedContentCSV;
    private final RestrictedContentJSON restrictedContentJSON;

    /**
     * templateFileLayoutHelper is not kept as a field; it is only handed to the CSV and JSON
     * support-file writers built below.
     */
    public GenerateCloudMappingsUseCase(@Qualifier("userCloudPopulationData") CloudPopulationData userPopulationData,
            @Qualifier("contentCloudPopulationData") CloudPopulationData contentPopulationData,
            CloudMappingsData cloudMappingsData,
            PageManager pageManager,
            SupportPresenter templateFileLayoutHelper,
            @Qualifier("jsonPresenter") Presenter<String> jsonPresenter, ContentPermissionManager contentPermissionManager) {
        this.userPopulationData = userPopulationData;
        this.contentPopulationData = contentPopulationData;
        this.cloudMappingsData = cloudMappingsData;
        this.pageManager = pageManager;
        this.jsonPresenter = jsonPresenter;
        this.contentPermissionManager = contentPermissionManager;
        this.activityMapper = new ActivityMapper();
        this.restrictedContentCSV = new RestrictedContentCSV(templateFileLayoutHelper);
        this.restrictedContentJSON = new RestrictedContentJSON(templateFileLayoutHelper);
    }

    @Override
    public Migration generateMigrationData(Map<AbstractPage, List<Activity>> pageActivities, String transferId) {
        val localIds = idExtractor(pageActivities);
        // Each lookup sends only the ids of its kind, so a transfer gets three separate mapping
        // calls: users, pages and blog posts.
        val userMapping = cloudMappingsData.getCloudMappings(transferId, MigrationNamesSpaces.USERS_KEY.toString(), localIds.get(USERS));
        val contentMapping = cloudMappingsData.getCloudMappings(transferId, MigrationNamesSpaces.CONFLUENCE_PAGES.toString(), localIds.get(PAGES));
        val blogPostMapping = cloudMappingsData.getCloudMappings(transferId, MigrationNamesSpaces.CONFLUENCE_BLOGPOST.toString(), localIds.get(BLOGS));
        // Blog post mappings are merged into the page mapping so the lookup by server id further
        // down works for both content types; on a key present in both, the blog post value wins.
        contentMapping.putAll(blogPostMapping);

        val cloudMigration = new Migration();
        //List of restricted pages to export for csv/json support files
        List<MigrationRestrictedEntity> restrictedEntities = Collections.synchronizedList(new ArrayList<MigrationRestrictedEntity>());

        //For each page mapped to its list of activities
        pageActivities.entrySet()
                .parallelStream()
                .forEach(longListEntry -> {
                    // Each activity is mapped, then given cloud content ids, then cloud user ids.
                    // The results go into a TreeSet ordered by moment, so activities with an equal
                    // moment keep only the first one added.
                    val migrationActivities =
                            longListEntry.getValue()
                                    .parallelStream()
                                    .map(activity -> activityMapper.map(activity))
                                    .map(migrationActivity -> contentPopulationData.populateCloudData(migrationActivity, contentMapping))
                                    .map(migrationActivity -> userPopulationData.populateCloudData(migrationActivity, userMapping))
                                    .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(com.brineren.confluence.cloud.migration.entity.domain.activity.Activity::getMoment))));

                    // Keyed by the server id as a string; it is null when the transfer has no
                    // mapping for this content.
                    val cloudContentKey = contentMapping.get(String.valueOf(longListEntry.getKey().getId()));

                    //create iterated MigrationEntity
                    val migrationEntity = new MigrationEntity();
                    migrationEntity.setActivities(migrationActivities);
                    migrationEntity.setSpaceKey(longListEntry.getKey().getSpaceKey());
                    migrationEntity.setContentId(cloudContentKey);
                    // Asks the live page manager and permission manager, not the activity data,
                    // whether the content is restricted.
                    val isRestricted = checkContentRestrictions(longListEntry.getKey().getId());
                    migrationEntity.setRestricted(isRestricted);

                    // Only content with a cloud id goes into the CSV rows. The cloud key is parsed
                    // as a Long there, so it must be numeric.
                    if (isRestricted && cloudContentKey != null)
                    {
                    	restrictedEntities.add(new MigrationRestrictedEntity(longListEntry.getKey().getId(), Long.valueOf(cloudContentKey), longListEntry.getKey().getSpaceKey()));
                    }
                    
                    cloudMigration.migrationEntities.add(migrationEntity);
                });

        // One entity is added per page or blog post in the input, so this equals
        // pageActivities.size().
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        
        // Support files are only written when at least one restricted item had a cloud id.
        if (!restrictedEntities.isEmpty())
        	generateContentRestrictionsFiles(restrictedEntities, cloudMigration.migrationEntities);

        return cloudMigration;
    }

    /**
     * Returns three de-duplicated id sets. Any AbstractPage that is not a Page is counted as a
     * blog post. Every actor of every activity is added with the users prefix, so two activities
     * by actor 7 yield a single prefixed entry.
     */
    private Map<String, Set<String>> idExtractor(Map<AbstractPage, List<Activity>> pageActivities) {
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();

        //Avoid having the same content
        HashSet<String> pagesID = new HashSet<String>();
        HashSet<String> blogPostID = new HashSet<String>();
        HashSet<String> usersID = new HashSet<String>();

        for (AbstractPage currentContent : pageActivities.keySet()) {
            if (currentContent instanceof Page) {
                pagesID.add(String.valueOf(currentContent.getId()));
            } else {
                blogPostID.add(String.valueOf(currentContent.getId()));
            }
            pageActivities.get(currentContent).forEach(act -> {
                for (Actor actor : act.getAction().getActors()) {
                    usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + actor.getId());
                }
            });
        }

        result.put(PAGES, pagesID);
        result.put(BLOGS, blogPostID);
        result.put(USERS, usersID);

        return result;
    }

    /**
     * Deletes the package data path first; a failure there is only logged and generation goes on.
     * It builds a CSV with one row per restricted item and a JSON of all entities flagged
     * restricted, which can include some with a null content id.
     */
    private void generateContentRestrictionsFiles(List<MigrationRestrictedEntity> restrictedEntities, List<MigrationEntity> migrationEntities)
    {
    	try {
			MigrationPackageFile.deleteDataBasePath();
		} catch (IOException ex) {
			log.error("Error deleting migration support package path" , ex);
		}
    	StringBuilder builder = new StringBuilder();
    	// Header row; its column order matches the values appended per row below.
    	builder.append("serverPageId,cloudPageId,spaceKey");
    	builder.append(PageActivityEntryProcessor.LINE_SEPARATOR);
    	
    	restrictedEntities.forEach(elem -> {
    		builder.append(elem.getContentServerId()).append(",").append(elem.getContentCloudId()).append(",").append(elem.getSpaceKey());
    		builder.append(PageActivityEntryProcessor.LINE_SEPARATOR);
    	});
    	
    	// Drops the last character, which comes from the separator appended after the final row.
    	String csv = builder.substring(0, builder.length() - 1);
    	//only get those entities marked as restricted
    	val migrationRestrictedEntities =
    			migrationEntities
    			.stream()
    			.filter(elem -> elem.isRestricted())
    			.collect(Collectors.toList());
    	
    	// The JSON is built from the full entities, not from the restricted list used for the CSV.
    	String migrationRestrictedEntitiesStr = jsonPresenter.present(migrationRestrictedEntities);
    	
    	// Both files go into the same generated folder. Any exception is logged and not rethrown,
    	// so the migration is still returned.
    	try {
    		Path path = MigrationPackageFile.generateMigrationFolder();
			restrictedContentCSV.generateSupportFile(RestrictedContentCSVData.builder().csv(csv).build(), path);
    		restrictedContentJSON.generateSupportFile(RestrictedContentJSONData.builder().json(migrationRestrictedEntitiesStr).build(), path);
    	} catch (Exception ex) {
            log.error("Error generating migration support package" , ex);
		}
    }
    
    /**
     * Returns false when the page manager finds no content for the id. A direct view or edit
     * permission set makes the content restricted. Otherwise any inherited permission set does.
     * For example, a page under a view-restricted parent has no set of its own, but one inherited
     * set gives true.
     */
    private boolean checkContentRestrictions(Long contentServerId)
    {
    	boolean isRestricted = false;
    	AbstractPage content = pageManager.getAbstractPage(contentServerId);
    	
    	if (content == null)
    		return isRestricted;
    	
    	if (content.getContentPermissionSet(ContentPermission.VIEW_PERMISSION) != null ||
    		content.getContentPermissionSet(ContentPermission.EDIT_PERMISSION) != null)
    	{
    		isRestricted = true;
    	}
    	else
    	{
    		// Only consulted when the content has no direct view or edit set; a null or empty list
    		// leaves the result false.
    		List<ContentPermissionSet> inheritedPermissions = contentPermissionManager.getInheritedContentPermissionSets(content);
    		if (inheritedPermissions != null && inheritedPermissions.size() > 0)
    			isRestricted = true;
    	}
    	return isRestricted;
    }
}
