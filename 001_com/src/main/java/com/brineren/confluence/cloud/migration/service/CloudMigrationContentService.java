package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.tasks.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.tasks.ExportMetadataRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public interface CloudMigrationContentService {

    List<Long> getPagesWithWorkflow(Long spaceId);

    List<ContentActivityCSVWorkflowRecord> getSpacesWithNoExportMetadata(List<String> spaceKeys);

    /**
     * Status is kept per space key and per run kind (per space or per page); read it with the same
     * isPerSpace flag used in setAttachActivityTaskStatus.
     */
    AttachActivityTaskRecord getAttachActivityTaskStatus(String spaceKey, boolean isPerSpace);

    void setAttachActivityTaskStatus(String spaceKey, AttachActivityTaskRecord record, boolean isPerSpace);

    /**
     * Export metadata status is keyed by space key alone, with no per-space or per-page split.
     */
    ExportMetadataRecord getExportMetadataTaskStatus(String spaceKey);

    void setExportMetadataTaskStatus(String spaceKey, ExportMetadataRecord values);

    /**
     * Attaches a CSV file to a page
     * @param pageId id of the page
     */
    void attachCsvToPage(long pageId);

    boolean existsContentWithRestrictions(List<String> spaceKeys);

    String getPageCsv(Long pageId);

    /**
     * Callers must handle the checked IOException.
     */
    void attachZipToHomePage(String spaceKey, HashMap<Long, String> pages) throws IOException;

    boolean hasPagesWithPageWorkflow(String spaceKey);
}
