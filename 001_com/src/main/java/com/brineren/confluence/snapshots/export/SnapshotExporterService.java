/*
 * Contract for checking whether snapshots are enabled and for turning a page or blog post into a
 * PDF file.
 */
package com.brineren.confluence.snapshots.export;

import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.pages.AbstractPage;

import java.io.File;

public interface SnapshotExporterService {
    boolean isSnapshotEnabled();
    File createPdfForPage(AbstractPage page, String contextPath) throws ImportExportException;
}
