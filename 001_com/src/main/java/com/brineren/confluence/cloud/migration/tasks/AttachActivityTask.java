/*
 * Runs as a Confluence long-running task that builds an activity CSV for each listed page. It then
 * either attaches each CSV to its page or, in per-space mode, bundles all of them into one zip on
 * the space home page. The shared task record is set to IN_PROGRESS and saved through the content
 * service before any work starts. Inside a read-write transaction it becomes COMPLETED, or it
 * becomes FAIL when anything throws, and it is saved again at the end. The progress object carries
 * the percentage and a localized status line.
 */
package com.brineren.confluence.cloud.migration.tasks;

import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.brineren.confluence.cloud.migration.service.DefaultCloudMigrationContentService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.ReadWriteTransactionService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachActivityTask extends ConfluenceAbstractLongRunningTask {

  private static final Logger log = LoggerFactory.getLogger(AttachActivityTask.class);
  private final String spaceKey;
  private final AttachActivityTaskRecord attachActivityTaskRecord;
  private final DefaultCloudMigrationContentService defaultCloudMigrationContentService;
  private final ReadWriteTransactionService readWriteTransactionService;
  private final ComalaI18nBean i18nBean;
  /**
   * Ids of the pages to process. Null or empty skips all work, but the record still ends
   * COMPLETED.
   */
  private final List<Long> pageIds;
  /**
   * True builds one zip on the home page and false attaches one CSV per page. The flag is also
   * passed along whenever the record status is saved.
   */
  private final boolean isPerSpace;

  public AttachActivityTask(
      final String spaceKey,
      final AttachActivityTaskRecord attachActivityTaskRecord,
      final DefaultCloudMigrationContentService defaultCloudMigrationContentService,
      final ReadWriteTransactionService readWriteTransactionService,
      final ComalaI18nBean i18nBean,
      final List<Long> pageIds,
      final boolean perSpace) {
    this.spaceKey = spaceKey;
    this.attachActivityTaskRecord = attachActivityTaskRecord;
    this.defaultCloudMigrationContentService = defaultCloudMigrationContentService;
    this.readWriteTransactionService = readWriteTransactionService;
    this.i18nBean = i18nBean;
    this.pageIds = pageIds;
    this.isPerSpace = perSpace;
  }

  @Override
  protected void runInternal() {
    // Any exception, from the first status save or from the transaction, lands in the catch below
    // and becomes a FAIL record instead of escaping the task.
    try {
      attachActivityTaskRecord.setStartedTimestamp(new Date().getTime());
      attachActivityTaskRecord.setStatus(MigrationTaskStatus.IN_PROGRESS);
      // The record is saved here with IN_PROGRESS and again after the catch with its final status.
      defaultCloudMigrationContentService.setAttachActivityTaskStatus(
          spaceKey, attachActivityTaskRecord, isPerSpace);
      readWriteTransactionService.executeInReadWriteTransaction(
          () -> {
            log.debug("Starting long running task to attach activity csv to pages in space: {}", spaceKey);
            if (pageIds != null && !pageIds.isEmpty()) {
              log.debug("Long running task set to IN PROGRESS for space: {}", spaceKey);
              // The total is the page count, so in per-page mode the percentage climbs one page at
              // a time; for example, 3 of 4 pages gives 75.
              progress.setCurrentCount(0);
              progress.setTotalObjects(pageIds.size());

              try {
                if (isPerSpace) {
                  attachCSVPerSpace(pageIds);
                } else {
                  final var pagesProcessed = new AtomicLong(0);
                  attachCSVPerPage(pageIds, pagesProcessed);
                }
              } catch (final Exception e) {
                throw new RuntimeException(e);
              }
              log.debug("Long running task set to COMPLETED for space: {}", spaceKey);
            } else {
              log.debug("No pages to process, setting long running task to COMPLETED for space: {}", spaceKey);
            }
            // Reached only when no page threw. Both the COMPLETED status and the end time are set
            // inside the transaction callback.
            attachActivityTaskRecord.setStatus(MigrationTaskStatus.COMPLETED);
            attachActivityTaskRecord.setEndedTimestamp(new Date().getTime());

            return null;
          });
    } catch (final Exception e) {
      // Every failure ends here. The record gets FAIL and an end time, and the progress shows the
      // localized error text.
      attachActivityTaskRecord.setStatus(MigrationTaskStatus.FAIL);
      attachActivityTaskRecord.setEndedTimestamp(new Date().getTime());
      progress.setStatus(i18nBean.getText("awp.space.attachActivity.error"));
      progress.setCompletedSuccessfully(false);
      log.error("Error processing pages to attach activity as csv", e);
    }
    // Runs after both success and failure, so the meter always ends at 100. The success flag is
    // derived from the record status rather than from which branch ran.
    progress.setPercentage(100);
    progress.setCompletedSuccessfully(!MigrationTaskStatus.FAIL.equals(attachActivityTaskRecord.getStatus()));
    // The second save publishes the final COMPLETED or FAIL record.
    defaultCloudMigrationContentService.setAttachActivityTaskStatus(
        spaceKey, attachActivityTaskRecord, isPerSpace);
  }

  /**
   * Collects every page's CSV into a map keyed by page id, then hands the whole map to a single
   * zip-on-home-page call. One failing page stops the loop before any zip is built.
   */
  private void attachCSVPerSpace(final List<Long> pageIds) throws Exception {
    final var pageCsvFiles = new HashMap<Long, String>();
    pageIds.forEach(
        pageId -> {
          try {
            progress.setStatus(
                i18nBean.getText(
                    "awp.space.attachActivity.progress.status", new Object[] {String.valueOf(pageId)}));
            pageCsvFiles.put(pageId, defaultCloudMigrationContentService.getPageCsv(pageId));
          } catch (final Exception e) {
            log.error("Error creating the csv to the page: {}", pageId);
            // Rethrows after logging, so the first bad page stops the whole run.
            throw e;
          }
        });
    try {
      defaultCloudMigrationContentService.attachZipToHomePage(spaceKey, pageCsvFiles);
    } catch (final Exception e) {
      // Any zip failure ends the per-space run and reaches the outer catch as FAIL.
      log.error("Error creating the zip to the home page: {}", e.getMessage());
      throw new Exception(e.getMessage());
    }
  }

  /**
   * Attaches each page's CSV in list order, and the counter updates the percentage after each
   * success. A failure on one page stops all the pages after it.
   */
  private void attachCSVPerPage(final List<Long> pageIds, final AtomicLong pagesProcessed) {
    pageIds.forEach(
        pageId -> {
          try {
            if (log.isDebugEnabled()) {
              log.debug("Attaching activity to page: {}", pageId);
            }
            progress.setStatus(
                i18nBean.getText(
                    "awp.space.attachActivity.progress.status", new Object[] {String.valueOf(pageId)}));
            defaultCloudMigrationContentService.attachCsvToPage(pageId);
          } catch (final Exception e) {
            log.error("Error attaching the csv to the page: {}", pageId);
            throw e;
          }

          // The counter is advanced only after the attach returns, so the percentage reflects
          // finished pages; after the second of five pages, it is set from 2 and 5.
          pagesProcessed.addAndGet(1L);
          progress.setPercentage(pagesProcessed.intValue(), pageIds.size());
        });
  }

  @Override
  public String getName() {
    // The task name comes from the i18n bundle.
    return i18nBean.getText("awp.space.attachActivity.task.name");
  }
}
