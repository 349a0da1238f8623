package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.tasks.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.tasks.ExportMetadataRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public interface CloudMigrationContentService {

    List<Long> getPagesWithWorkflow(Long workflowId);

    List<ContentActivityCSVWorkflowRecord> getSpacesWithNoExportMetadata(List<String> spaceKeys);

    /**
     * Status is kept per space key and per content kind; read it with the same isBlogPost flag
     * used in setAttachActivityTaskStatus.
     */
    AttachActivityTaskRecord getAttachActivityTaskStatus(String spaceKey, boolean isBlogPost);

    void setAttachActivityTaskStatus(String spaceKey, AttachActivityTaskRecord record, boolean isBlogPost);

    /**
     * Export metadata status is keyed by space key alone, with no page or blog post split.
     */
    ExportMetadataRecord getExportMetadataTaskStatus(String spaceKey);

    void setExportMetadataTaskStatus(String spaceKey, ExportMetadataRecord values);

    /**
     * Attaches a CSV file to a page
     * @param pageId id of the page
     */
    void attachCsvToPage(long pageId);

    boolean existsContentWithRestrictions(List<String> contentIds);

    String getPageCsv(Long pageId);

    /**
     * Callers must handle the checked IOException.
     */
    void attachZipToHomePage(String spaceKey, HashMap<Long, String> pages) throws IOException;

    boolean hasPagesWithPageWorkflow(String spaceKey);
}
