/*
 * Writes a CSV string for a page into a Confluence download resource and returns that resource's
 * path with the web app context prefix removed. The resource is registered under the current
 * user's name, or an empty name when nobody is logged in.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CsvExportService {

    private final BootstrapManager bootstrapManager;

    public CsvExportService(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public String export(String csv, AbstractPage page) throws IOException {
        SimpleDateFormat dateFormatterForFileName = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        // The name is "page", the page id, an underscore, the current time as
        // day-month-year_hour-minute-second, and a trailing hyphen; the ".csv" suffix is passed
        // separately below.
        String fileName = "page" + page.getId() + "_" + dateFormatterForFileName.format(new Date()) + "-";

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // User is null for anonymous access
        String userName = (user == null) ? "" : user.getName();
        WritableDownloadResourceManager downloadResourceManager =
                ComponentLocator.getComponent(WritableDownloadResourceManager.class);
        DownloadResourceWriter writer = downloadResourceManager.getResourceWriter(userName, fileName, ".csv");
        // UTF-8 is named explicitly, so the bytes written do not depend on the platform's default
        // charset.
        Writer outputStream = new OutputStreamWriter(writer.getStreamForWriting(), "UTF-8");
        try {
            outputStream.write(csv);
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        String path = writer.getResourcePath();

        String webContextPath = bootstrapManager.getWebAppContextPath();

        // For example, context "/wiki" turns "/wiki/download/x.csv" into "/download/x.csv"; an
        // empty context or a path without that prefix is returned unchanged.
        if (!webContextPath.isEmpty() && path.startsWith(webContextPath)) {
            path = path.substring(webContextPath.length());
        }

        return path;
    }
}
