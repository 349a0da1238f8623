/*
 * Turns a page of CQL search results into a document report of tasks, with one WorkflowsReportData
 * per result. Each result's properties metadata passes through three mappers: workflows, users and
 * tasks. Search-result, history and space fields are then copied in, and the add-on user replaces
 * a fixed state-starter identifier. The steps match the default report builder, except that no
 * workflow state is read, so this class never assigns lastStateChangerComment. Rows that fail are
 * logged and left out.
 */
package com.brineren.confluence.workflow.documentReport;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.reference.EnrichableMap;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.api.model.content.HistoryConf9Compatibility;
import com.brineren.confluence.api.model.search.SearchConf9Compatibility;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.DocumentReportJsonPropertyMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.TasksMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.UsersMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.WorkflowsMapper;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * With no name given, Spring registers this bean under the default name derived from the class
 * name.
 */
@Component
public class TaskActionsReportBuilder implements DocumentReportBuilder {

    private static final Logger log = LoggerFactory.getLogger(TaskActionsReportBuilder.class);
    private final List<DocumentReportJsonPropertyMapper> mapperList;
    private final WorkflowUserAccessor workflowUserAccessor;


    public TaskActionsReportBuilder(@ComponentImport UserAccessor userAccessor,
                                    WorkflowUserAccessor workflowUserAccessor ) {
        // The mapper list is fixed here; the tasks mapper is last, so it runs after the workflow
        // and user mappers for each property.
        mapperList = new ArrayList<>();
        mapperList.add(new WorkflowsMapper());
        mapperList.add(new UsersMapper(userAccessor));
        mapperList.add(new TasksMapper(userAccessor));
        this.workflowUserAccessor=workflowUserAccessor;
    }

    @Override
    public DocumentReport build(final SearchPageResponse<SearchResult> searchResults) {
        DocumentReport documentReport = new DocumentReport();
        try {
            // Pagination is copied first, so it is present even if every result later fails.
            setPaginationMetadata(searchResults, documentReport);
            for (SearchResult result : searchResults) {
                // A row is added only after every step succeeds; any exception skips just this
                // result and logs a warning.
                try {
                    WorkflowsReportData workflowsReportData = new WorkflowsReportData();
                    Content contentEntity = (Content) result.getEntity();
                    // The entity must be Content whose metadata holds a properties map; otherwise
                    // the cast or the lookup fails and the row is skipped.
                    EnrichableMap<String, JsonContentProperty> properties = (EnrichableMap<String, JsonContentProperty>) contentEntity.getMetadata().get("properties");
                    extractMetadataProperties(properties, workflowsReportData);
                    updateContentData(result, contentEntity, workflowsReportData);
                    // Must follow the mapping step, since it checks the current-state starter
                    // value that mapping may have set.
                    updateUserData(workflowsReportData);
                    documentReport.getWorkflowsReportList().add(workflowsReportData);
                } catch (Exception ex) {
                    log.warn("Could not be able to parse report data for search result {} ", result, ex);
                }
            }
        } catch (Exception ex) {
            log.warn("Could not be able to parse report data from CQL response {} ", searchResults, ex);
        }
        return documentReport;
    }

    private void extractMetadataProperties(EnrichableMap<String, JsonContentProperty> properties, WorkflowsReportData workflowsReportData) {
        for (Map.Entry<String, JsonContentProperty> propertyNamePropertyDataEntry : properties.entrySet()) {
            String key = propertyNamePropertyDataEntry.getKey();
            // The raw JSON text is the value nested inside the property's JsonString, and the key
            // and text go to every mapper.
            String json = propertyNamePropertyDataEntry.getValue().getValue().getValue();
            applyMapper(key,json,workflowsReportData);
        }
    }

    /**
     * Does the same copying as the default builder but with no workflow state lookup. The
     * last-modified value is parsed with the Confluence date format helper, and the creator and
     * last updater go through getUserData.
     */
    private void updateContentData(SearchResult result, Content contentEntity, WorkflowsReportData workflowsReportData) {
        workflowsReportData.getContentData().iconCssClass = result.getIconCssClass();
        workflowsReportData.getContentData().title = result.getTitle();
        workflowsReportData.getContentData().url = result.getUrl();
        workflowsReportData.getContentData().updated = TimerUtils.parseDateWithConfluenceDateFormat(SearchConf9Compatibility.getLastModifiedAt(result));
        workflowsReportData.getContentData().id = contentEntity.getId().asLong();
        workflowsReportData.getContentData().type = contentEntity.getType().getType();
        Person lastUpdatedBy = contentEntity.getHistory().getLastUpdatedRef().get().getBy();
        workflowsReportData.getContentData().lastUpdatedBy = getUserData(lastUpdatedBy);
        workflowsReportData.getContentData().created = HistoryConf9Compatibility.getCreatedAt(contentEntity.getHistory());
        Person createdBy = contentEntity.getHistory().getCreatedBy();
        workflowsReportData.getContentData().createdBy = getUserData(createdBy);

        // A null space leaves spaceKey and spaceTitle null, and exceptions here are ignored so the
        // row is still added.
        try {
            workflowsReportData.getContentData().spaceKey = (contentEntity.getSpace() != null) ? contentEntity.getSpace().getKey() : null;
            workflowsReportData.getContentData().spaceTitle = (contentEntity.getSpace() != null) ? contentEntity.getSpace().getName() : null;
        } catch (Exception e) {
        }
    }

    /**
     * Swaps the fixed add-on identifier for the add-on user's name, full name and avatar and turns
     * off the profile link; any other starter value is kept.
     */
    private void updateUserData(WorkflowsReportData workflowsReportData) {
        if(!"com.brineren.workflow".equals(workflowsReportData.getCurrentStateStartedBy()))
            return;
        ConfluenceUser user =workflowUserAccessor.getAddonUser();
        workflowsReportData.setCurrentStateStartedBy(user.getName());
        workflowsReportData.getCurrentStateStartedByInfo().displayName=user.getFullName();
        workflowsReportData.getCurrentStateStartedByInfo().profilePicture.path=workflowUserAccessor.getAddonUserAvatarPath();
        workflowsReportData.getCurrentStateStartedByInfo().userName=user.getName();
        workflowsReportData.getCurrentStateStartedByInfo().showAsLink=false;
    }

    /**
     * userName is null and showAsLink false when the person has no username, and the key string is
     * copied only when a user key is present.
     */
    private UserContentPropertyModel getUserData(Person person) {
        UserContentPropertyModel userData = new UserContentPropertyModel();
        userData.userName = person.optionalUsername().orElse(null);
        userData.displayName = person.getDisplayName();
        userData.profilePicture = new UserContentPropertyModel.ProfilePictureContentPropertyModel(person.getProfilePicture().getPath());
        person.optionalUserKey().ifPresent(lastUpdatedUserkey -> userData.userKeyProperty = lastUpdatedUserkey.getStringValue());
        userData.showAsLink = userData.userName != null;
        return userData;
    }

    private void setPaginationMetadata(
            SearchPageResponse<SearchResult> searchResults,
            DocumentReport documentReport
    ) {
        documentReport.setLimit(searchResults.getPageRequest().getLimit());
        documentReport.setStart(searchResults.getPageRequest().getStart());
        documentReport.setSize(searchResults.size());
        documentReport.setTotalSize(searchResults.totalSize());
    }

    /**
     * All mappers see every property and write into the same data object, in list order.
     */
    private void applyMapper(String key,String json,WorkflowsReportData data)
    {
        mapperList.forEach(documentRepoMapper -> documentRepoMapper.map(key,json,data));
    }


}
