/*
 * Turns a queued snapshot job into a stored PDF of one page version. The job's page id is resolved
 * to the current page, and from there to the requested historical version. That version is
 * exported to a PDF file, read fully into memory, and stored under its space id, content id and
 * version string. If the page is missing, only a warning is logged; export or read failures are
 * rethrown unchecked.
 */
package com.brineren.confluence.workflow.tasks.handler;

import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.snapshots.export.SnapshotExporterService;
import com.brineren.confluence.snapshots.storage.SnapshotStorageManager;
import com.brineren.confluence.workflow.tasks.model.SnapshotModel;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Jobs of type SnapshotModel reach this handler through handle, one model per call.
 */
public class SnapshotHandlerImpl extends AbstractQueuedJobHandler<SnapshotModel> {

    private final BootstrapManager bootstrapManager;
    private final SnapshotExporterService pdfExporterService;
    private final SnapshotStorageManager snapshotStorageManager;
    private final PageManager pageManager;
    private static final Logger log = Logger.getLogger(SnapshotHandlerImpl.class);

    public SnapshotHandlerImpl(BootstrapManager bootstrapManager,
                               SnapshotExporterService pdfExporterService,
                               SnapshotStorageManager snapshotStorageManager,
                               PageManager pageManager,
                               UserAccessor userAccessor) {
        this.bootstrapManager = bootstrapManager;
        this.pdfExporterService = pdfExporterService;
        this.snapshotStorageManager = snapshotStorageManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public void handle(SnapshotModel model) {


        // The latest page for the id is looked up first because the version lookup below needs it
        // as its anchor.
        AbstractPage lastVersionPage = pageManager.getAbstractPage(model.getPageId());

        if (lastVersionPage != null) {


            // Picks out the historical revision matching the job's version number from the latest
            // page.
            AbstractPage snapshotTargetPage = pageManager.getPageByVersion(lastVersionPage, model.getVersion());



            // The numeric space id is turned into a string because the storage call takes string
            // keys.
            String spaceId = Long.valueOf(snapshotTargetPage.getSpace().getId()).toString();
            String contentId = snapshotTargetPage.getIdAsString();
            String version = model.getVersion().toString();

            // The guard skips building the filename and message when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("About to generate snapshot \""
                        + snapshotStorageManager.getSnapshotFilename(contentId, version)
                        + "\" on Space (key/id)=" + snapshotTargetPage.getSpace().getKey() + "/" + spaceId);
            }

            try {
                // Make PDF
                final File file = pdfExporterService.createPdfForPage(snapshotTargetPage, bootstrapManager.getWebAppContextPath());

                // Store PDF
                snapshotStorageManager.addSnapshotToContent(
                        spaceId,
                        contentId,
                        version,
                        FileUtils.readFileToByteArray(file));

                if (log.isDebugEnabled()) {
                    log.debug("Snapshot \""
                            + snapshotStorageManager.getSnapshotFilename(contentId, version)
                            + "\" has been generated and stored.");
                }


            } catch (ImportExportException | IOException e) {
                // Checked export and read errors are wrapped unchecked, since handle declares
                // none; the content id is kept in the message.
                throw new RuntimeException("Error processing pdf snapshot for contentId = " + contentId, e);
            }

        } else {
            // A missing page ends the job quietly: nothing is exported or stored, and nothing is
            // thrown.
            log.warn("A page with id \"" + model.getPageId() + "\" could not be found");
        }


    }
}
