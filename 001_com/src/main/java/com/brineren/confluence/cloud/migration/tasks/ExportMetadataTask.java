/*
 * Runs as a long-running task that writes each page's metadata list onto that page as a JSON
 * content property. The record is first saved as IN_PROGRESS. A read-write transaction then walks
 * the page-to-metadata map, looks each page up through the content service, and writes the
 * property inside an impersonated operation given that page. Pages the lookup cannot find are
 * logged and skipped without failing the run. Any exception marks the record FAIL, otherwise it
 * ends COMPLETED, and it is saved again at the end with the progress meter at 100.
 */
package com.brineren.confluence.cloud.migration.tasks;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;
import com.brineren.confluence.cloud.migration.service.CloudMigrationContentService;
import com.brineren.confluence.dataextractor.JsonContentPropertyService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.ImpersonationUtil;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportMetadataTask extends ConfluenceAbstractLongRunningTask {

  private static final Logger log = LoggerFactory.getLogger(ExportMetadataTask.class);
  private final String spaceKey;
  private final ExportMetadataRecord exportMetadataTaskRecord;
  private final CloudMigrationContentService defaultCloudMigrationContentService;
  private final ReadWriteTransactionService readWriteTransactionService;
  private final JsonContentPropertyService jsonContentPropertyService;
  private final ContentService contentService;
  private final ComalaI18nBean i18nBean;
  private final PageManager pageManager;
  private final ImpersonationUtil impersonationUtil;
  /**
   * Maps each page to its metadata entries, and each found key yields one JSON property. Null or
   * empty means no work, but the record still ends COMPLETED.
   */
  private final Map<AbstractPage, List<Metadata>> metadataRecords;
  /**
   * Content property key under which the JSON object is stored on each page.
   */
  private static final String METADATA_JSON_CONTENT_PROPERTY_KEY = "cw.migration.metadata";

  public ExportMetadataTask(
      final String spaceKey,
      final ExportMetadataRecord exportMetadataTaskRecord,
      final CloudMigrationContentService defaultCloudMigrationContentService,
      final ReadWriteTransactionService readWriteTransactionService,
      final JsonContentPropertyService jsonContentPropertyService,
      final ContentService contentService,
      final ComalaI18nBean i18nBean,
      final ImpersonationUtil impersonationUtil,
      final PageManager pageManager,
      final Map<AbstractPage, List<Metadata>> metadataRecords) {
    this.spaceKey = spaceKey;
    this.exportMetadataTaskRecord = exportMetadataTaskRecord;
    this.defaultCloudMigrationContentService = defaultCloudMigrationContentService;
    this.jsonContentPropertyService = jsonContentPropertyService;
    this.readWriteTransactionService = readWriteTransactionService;
    this.i18nBean = i18nBean;
    this.impersonationUtil = impersonationUtil;
    this.pageManager = pageManager;
    this.metadataRecords = metadataRecords;
    this.contentService = contentService;
  }

  @Override
  protected void runInternal() {
    try {
      exportMetadataTaskRecord.setStartedTimestamp(new Date().getTime());
      exportMetadataTaskRecord.setStatus(MigrationTaskStatus.IN_PROGRESS);
      // The record is saved here with IN_PROGRESS and again after the catch with its final state.
      defaultCloudMigrationContentService.setExportMetadataTaskStatus(
          spaceKey, exportMetadataTaskRecord);
      readWriteTransactionService.executeInReadWriteTransaction(
          () -> {
            log.debug("Starting long running task to attach activity csv to pages in space: {}", spaceKey);
            if (metadataRecords != null && !metadataRecords.isEmpty()) {
              log.debug("Long running task set to IN PROGRESS for space: {}", spaceKey);
              progress.setCurrentCount(0);
              // The total is the map size, including pages that later turn out not to exist.
              progress.setTotalObjects(metadataRecords.size());
              // Starts at 1 so the percentage set after each page already counts that page; the
              // first of four pages gives 25.
              var currentContent = new AtomicInteger(1);

              metadataRecords.forEach(
                  (record, data) -> {
                    // Looks up the key's id through the content API. A missing result becomes null
                    // and is handled by the else branch.
                    final var content =
                        contentService
                            .find()
                            .withId(ContentId.of(record.getId()))
                            .fetch()
                            .orElse(null);
                    if (content != null) {
                      final String jsonContentProperty;
                      try {
                        jsonContentProperty = convertMetadataListToJson(data);
                      } catch (final Exception e) {
                        // Wrapped because the lambda cannot throw a checked exception; the outer
                        // catch then marks the run FAIL.
                        throw new RuntimeException(e);
                      }
                      // The page manager loads the entity by id for the impersonation call, while
                      // the property write itself uses the API content object.
                      var abstractPage = pageManager.getAbstractPage(content.getId().asLong());
                      impersonationUtil.impersonatedOperation(
                          abstractPage,
                          () ->
                              jsonContentPropertyService.updateOrCreateNonTransactional(
                                  content, METADATA_JSON_CONTENT_PROPERTY_KEY, jsonContentProperty));

                      // Only found pages advance the percentage and the count. Skipped pages leave
                      // the count short until it is forced to the total below.
                      progress.setPercentage(currentContent.get(), metadataRecords.size());
                      currentContent.getAndIncrement();

                      // The incremented count feeds the localized status, for example 2 of 4.
                      progress.setCurrentCount(progress.getCurrentCount() + 1);
                      progress.setStatus(
                          i18nBean.getText(
                              "awp.space.exportMetadataJob.progress.status",
                              new Object[] {progress.getCurrentCount(), progress.getTotal()}));
                    } else {
                      log.warn("No content found for id {}, could not exist or be related to space metadata", record);
                    }
                  });
              // Forces the count to the full map size even when some pages were skipped.
              progress.setCurrentCount(metadataRecords.size());
              log.debug("Long running task set to COMPLETED for space: {}", spaceKey);
            } else {
              log.debug("No content with metadata to process, setting long running task to COMPLETED for space: {}", spaceKey);
            }
            exportMetadataTaskRecord.setStatus(MigrationTaskStatus.COMPLETED);
            exportMetadataTaskRecord.setEndedTimestamp(new Date().getTime());

            return null;
          });

    } catch (final Exception e) {
      // The success flag is not cleared here; it is derived below from this FAIL status.
      exportMetadataTaskRecord.setStatus(MigrationTaskStatus.FAIL);
      exportMetadataTaskRecord.setEndedTimestamp(new Date().getTime());
      progress.setStatus(i18nBean.getText("awp.space.exportMetadataJob.error"));
      log.error("Error processing content metadata to convert into json content properties", e);
    }
    // Runs whether or not the work failed, so the meter always ends at 100.
    progress.setPercentage(100);
    progress.setCompletedSuccessfully(!MigrationTaskStatus.FAIL.equals(exportMetadataTaskRecord.getStatus()));
    defaultCloudMigrationContentService.setExportMetadataTaskStatus(
        spaceKey, exportMetadataTaskRecord);
  }

  @Override
  public String getName() {
    return i18nBean.getText("awp.space.exportMetadataJob.task.name");
  }

  /**
   * Builds one flat JSON object with each metadata name as a field holding its value. A repeated
   * name keeps only its last value because put replaces the field. An empty list gives an empty
   * object, and names a and b give an object with fields a and b.
   */
  public static String convertMetadataListToJson(final List<Metadata> metadataList)
      throws Exception {
    final var objectMapper = new ObjectMapper();
    final ObjectNode rootNode = objectMapper.createObjectNode();
    for (final Metadata metadata : metadataList) {
      rootNode.put(metadata.getName(), metadata.getValue());
    }
    return objectMapper.writeValueAsString(rootNode);
  }
}
