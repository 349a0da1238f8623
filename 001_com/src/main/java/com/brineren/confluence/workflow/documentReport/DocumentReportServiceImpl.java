/*
 * Turns one page of CQL search results into a DocumentReport. Pagination numbers are copied first;
 * then each result becomes a WorkflowsReportData, filled by passing every content property's key
 * and JSON through a fixed list of mappers, by copying title, URL, dates, creators and space from
 * the result and its content history, and by swapping in the add-on user when the workflow state
 * was started by the add-on key.
 */
package com.brineren.confluence.workflow.documentReport;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.reference.EnrichableMap;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.model.search.SearchResult;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.ApprovalsMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.DocumentReportJsonPropertyMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.ReadAckMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.UserApprovalsMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.UsersMapper;
import com.brineren.confluence.workflow.restv2.model.mappers.documentreport.WorkflowsMapper;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentReportServiceImpl implements DocumentReportService {

    private static final Logger log = LoggerFactory.getLogger(DocumentReportServiceImpl.class);

    /**
     * Built once in the constructor and never changed; applyMapper calls every mapper, in the
     * order added, for every property key.
     */
    private final List<DocumentReportJsonPropertyMapper> mapperList;
    private final WorkflowUserAccessor workflowUserAccessor;

    public DocumentReportServiceImpl(UserAccessor userAccessor, WorkflowUserAccessor workflowUserAccessor) {
        this.mapperList = new ArrayList<>();
        this.mapperList.add(new WorkflowsMapper());
        this.mapperList.add(new UsersMapper(userAccessor));
        this.mapperList.add(new ApprovalsMapper());
        this.mapperList.add(new UserApprovalsMapper(userAccessor));
        this.mapperList.add(new ReadAckMapper());
        this.workflowUserAccessor = workflowUserAccessor;
    }

    @Override
    public DocumentReport buildDocumentReportModelFromCqlResponse(SearchPageResponse<SearchResult> searchResults) {
        DocumentReport documentReport = new DocumentReport();
        // One try covers the whole loop, so an exception on any result abandons that result and
        // all later ones, yet the report still returns with the entries already added.
        try {
            setPaginationMetadata(searchResults, documentReport);
            for (SearchResult result : searchResults) {
                WorkflowsReportData workflowsReportData = new WorkflowsReportData();
                // Assumes every search entity is Content; any other type throws
                // ClassCastException, which the catch below turns into a truncated report.
                Content contentEntity = (Content) result.getEntity();

                // If the metadata holds no "properties" entry this value is null and the entrySet
                // call in extractMetadataProperties fails, ending the report at this result.
                final EnrichableMap<String, JsonContentProperty> properties =(EnrichableMap<String, JsonContentProperty>) contentEntity.getMetadata().get("properties");
                extractMetadataProperties(properties, workflowsReportData);

                // Added before the content and user steps, so if one of them throws, this entry
                // stays in the list only partly filled.
                documentReport.workflowsReportList.add(workflowsReportData);

                updateContentData(result, contentEntity, workflowsReportData);
                // Reads currentStateStartedBy, which nothing in this class sets, so it must run
                // after the mappers have filled this entry.
                updateUserData(workflowsReportData);
            }
        } catch (Exception ex) {
            // SLF4J uses the trailing exception as the logged throwable, not as a value for the
            // single placeholder.
            log.warn("Could not be able to parse report data from CQL response {} ", searchResults, ex);
        }
        return documentReport;
    }

    private void extractMetadataProperties(EnrichableMap<String, JsonContentProperty> properties, WorkflowsReportData workflowsReportData) {
        for (Map.Entry<String, JsonContentProperty> propertyNamePropertyDataEntry : properties.entrySet()) {
            final String key = propertyNamePropertyDataEntry.getKey();
            final String json = propertyNamePropertyDataEntry.getValue().getValue().getValue();
            applyMapper(key, json, workflowsReportData);
        }
    }

    private void updateContentData(SearchResult result, Content contentEntity, WorkflowsReportData workflowsReportData) {
        workflowsReportData.contentData.iconCssClass = result.getIconCssClass();
        workflowsReportData.contentData.title = result.getTitle();
        workflowsReportData.contentData.url = result.getUrl();
        workflowsReportData.contentData.updated = result.getFriendlyLastModified();
        workflowsReportData.contentData.id = contentEntity.getId().asLong();
        workflowsReportData.contentData.type = contentEntity.getType().getType();

        Version version = ((Version) contentEntity.getHistory()
                .getLastUpdatedRef().get());
        Person lastUpdatedBy = version.getBy();
        workflowsReportData.contentData.lastUpdatedBy = getUserData(lastUpdatedBy);

        workflowsReportData.contentData.created = contentEntity.getHistory().getCreatedDate().toDate();
        Person createdBy = contentEntity.getHistory().getCreatedBy();
        workflowsReportData.contentData.createdBy = getUserData(createdBy);

        // A separate try so that a failure reading the space leaves spaceKey and spaceTitle unset
        // without aborting the report; content with no space gets null for both.
        try {
            workflowsReportData.contentData.spaceKey = (contentEntity.getSpace() != null)  ? contentEntity.getSpace().getKey() : null;
            workflowsReportData.contentData.spaceTitle = (contentEntity.getSpace() != null)  ? contentEntity.getSpace().getName() : null;
        } catch (Exception e) {  }
    }

    private void updateUserData(WorkflowsReportData workflowsReportData) {
        // Constant-first equals lets a null started-by value skip the swap; on a match the add-on
        // key becomes the add-on user's name, full name and avatar, with showAsLink false.
        if ("com.brineren.workflow".equals(workflowsReportData.currentStateStartedBy)) {
            final ConfluenceUser user = workflowUserAccessor.getAddonUser();
            workflowsReportData.currentStateStartedBy = user.getName();
            workflowsReportData.currentStateStartedByInfo.displayName = user.getFullName();
            workflowsReportData.currentStateStartedByInfo.profilePicture.path = workflowUserAccessor.getAddonUserAvatarPath();
            workflowsReportData.currentStateStartedByInfo.userName = user.getName();
            workflowsReportData.currentStateStartedByInfo.showAsLink = false;
        }
    }

    /**
     * userName and userKeyProperty stay null when the person lacks them, and showAsLink is true
     * only when a username exists.
     */
    private UserContentPropertyModel getUserData(Person person) {
        UserContentPropertyModel userData = new UserContentPropertyModel();
        userData.userName = person.getOptionalUsername().getOrNull();
        userData.displayName = person.getDisplayName();
        userData.profilePicture = new UserContentPropertyModel.ProfilePictureContentPropertyModel(person.getProfilePicture().getPath());
        UserKey lastUpdatedUserkey = person.getUserKey().getOrNull();
        if (lastUpdatedUserkey != null) {
            userData.userKeyProperty = lastUpdatedUserkey.getStringValue();
        }
        userData.showAsLink = (userData.userName != null);
        return userData;
    }

    /**
     * limit and start echo the request, size counts this page and totalSize all matches; with 60
     * matches, start 50 and limit 25 give size 10.
     */
    private void setPaginationMetadata(SearchPageResponse<SearchResult> searchResults, DocumentReport documentReport) {
        documentReport.limit = searchResults.getPageRequest().getLimit();
        documentReport.start = searchResults.getPageRequest().getStart();
        documentReport.size = searchResults.size();
        documentReport.totalSize = searchResults.totalSize();
    }

    private void applyMapper(String key, String json, WorkflowsReportData data) {
        // Mappers share the one data object, so a later mapper sees fields written by earlier ones
        // for the same result.
        this.mapperList.forEach(documentRepoMapper -> documentRepoMapper.map(key, json, data));
    }
}
