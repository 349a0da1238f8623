package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;

import java.io.IOException;
import java.util.List;

public interface PageActivityExportService {
    /**
     * Returns the report text without writing a file. exportReportFile writes the same content and
     * returns its download path.
     */
    String getReportFileContent(List<ActivityReportEntry> activityReportEntries, AbstractPage page);

    /**
     * @param activityReportEntries
     * @param page
     * @return path to the exported file
     * @throws IOException
     */
    String exportReportFile(List<ActivityReportEntry> activityReportEntries, AbstractPage page) throws IOException;
}
