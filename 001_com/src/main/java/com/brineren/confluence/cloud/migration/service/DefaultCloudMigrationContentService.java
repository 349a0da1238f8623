/*
 * Gathers workflow activity for moving Confluence spaces to the cloud, and attaches that activity
 * to pages as CSV files. getPageCsv builds one page's CSV from the activity report;
 * attachCsvToPage saves it on that page, while attachZipToHomePage writes many such CSVs into a
 * temporary folder, zips it and attaches the zip to the space home page. Per-space task progress
 * is read and written through two separately qualified CloudMigrationAccessor beans. Several
 * queries run inside read-only transactions, and hasWorkflowActive decides which pages count as
 * having a live workflow.
 */
package com.brineren.confluence.cloud.migration.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.cloud.migration.accessor.CloudMigrationAccessor;
import com.brineren.confluence.cloud.migration.tasks.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.tasks.ExportMetadataRecord;
import com.brineren.confluence.cloud.migration.tasks.MigrationTaskStatus;
import com.brineren.confluence.cloud.migration.utils.MigrationPackageFile;
import com.brineren.confluence.util.PackageFileUtil;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.accesor.ContentRestrictionWorkflowRecordAccessor;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.supportconsole.infrastructure.CompressionUtils;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvServiceImpl;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DefaultCloudMigrationContentService implements CloudMigrationContentService{

    private static final Logger log = LoggerFactory.getLogger(DefaultCloudMigrationContentService.class);
    private final WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    /**
     * Both accessors share one type and are told apart only by their Spring qualifiers; swapping
     * the qualifiers would store attach-activity status under export-metadata keys.
     */
    private final CloudMigrationAccessor attachActivityAccessor;
    private final CloudMigrationAccessor exportMetadataAccessor;
    private final ActivityManager activityManager;
    private final AttachmentManager attachmentManager;
    private final PageActivityCsvServiceImpl pageActivityCsvService;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final WorkflowContainerManager workflowContainerManager;
    private final StateService stateService;
    private final ContentRestrictionWorkflowRecordAccessor contentRestrictionWorkflowRecordAccessor;
    private final WorkflowService workflowService;
    private final TransactionalHostContextAccessor transactionalHostContextAccessor;

    public DefaultCloudMigrationContentService(WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor,
                                               @ComponentImport PageManager pageManager,
                                               @ComponentImport SpaceManager spaceManager,
                                               @Qualifier("attachActivityAccessor") CloudMigrationAccessor attachActivityAccessor,
                                               @Qualifier("exportMetadataAccessor") CloudMigrationAccessor exportMetadataAccessor,
                                               ActivityManager activityManager,
                                               @ComponentImport AttachmentManager attachmentManager,
                                               PageActivityCsvServiceImpl pageActivityCsvService,
                                               ContentRestrictionWorkflowRecordAccessor contentRestrictionWorkflowRecordAccessor,
                                               ReadWriteTransactionService readWriteTransactionService,
                                               AdhocWorkflowManager adhocWorkflowManager,
                                               WorkflowContainerManager workflowContainerManager,
                                               StateService stateService,
                                               WorkflowService workflowService,
                                               TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.workflowsActivityRecordAccessor = workflowsActivityRecordAccessor;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.attachActivityAccessor = attachActivityAccessor;
        this.exportMetadataAccessor = exportMetadataAccessor;
        this.activityManager = activityManager;
        this.attachmentManager = attachmentManager;
        this.pageActivityCsvService = pageActivityCsvService;
        this.contentRestrictionWorkflowRecordAccessor = contentRestrictionWorkflowRecordAccessor;
        this.readWriteTransactionService = readWriteTransactionService;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowContainerManager = workflowContainerManager;
        this.stateService = stateService;
        this.workflowService = workflowService;
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    /**
     * A new SimpleDateFormat is made per call because the class is not thread-safe. Page 123 gives
     * "page_activity_123_", then the current time as day-month-year_hour-minute-second, an
     * underscore, eight random letters and ".csv", so two exports in the same second still get
     * different names.
     */
    @NotNull
    private static String getPageActivityFileName(AbstractPage page) {
        SimpleDateFormat dateFormatterForFileName = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        return "page_activity_" + page.getId() + "_" + dateFormatterForFileName.format(new Date()) + "_" + RandomStringUtils.random(8, true, false) + ".csv";
    }

    /**
     * Returns no extension: attachZipToHomePage uses the same string as the temporary folder name,
     * as the zip file's base name and, with ".zip" added, as the attachment name.
     */
    @NotNull
    private static String getSpaceActivityZipName(AbstractPage homePage) {
        SimpleDateFormat dateFormatterForFileName = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        return homePage.getSpaceKey() + "_activity_" + dateFormatterForFileName.format(new Date()) + "_" + RandomStringUtils.random(8, true, false);
    }

    @Override
    public List<Long> getPagesWithWorkflow(Long spaceId) {
        // Pages that no longer exist come back as null from getAbstractPage and are dropped by the
        // null check in hasWorkflowActive, so the result keeps the accessor's order minus deleted
        // or inactive pages.
        List<PageActivityRecord> records = this.workflowsActivityRecordAccessor.findAllWorkflowActivityBySpace(spaceId);
        return records.stream()
                .map(pageActivityRecord -> pageManager.getAbstractPage(pageActivityRecord.getPageId()))
                .filter(this::hasWorkflowActive)
                .map(EntityObject::getId)
                .collect(Collectors.toList());
    }

    @Override
    public List<ContentActivityCSVWorkflowRecord> getSpacesWithNoExportMetadata(List<String> spaceKeys) {

        // A space is reported when it has no export record or its record is not COMPLETED; keys of
        // spaces that no longer exist are skipped. For example, a key with no record gives status
        // NOT_RUN, and one whose record says FAILED is returned with FAILED.
        return readWriteTransactionService.executeInReadOnlyTransaction(() -> {

            List<ContentActivityCSVWorkflowRecord> records = new ArrayList<>();
            spaceKeys.forEach(spaceKey -> {
                ExportMetadataRecord exportMetadataRecord = getExportMetadataTaskStatus(spaceKey);
                if (Objects.isNull(exportMetadataRecord) || !exportMetadataRecord.getStatus().equals(MigrationTaskStatus.COMPLETED)) {
                    Space space = spaceManager.getSpace(spaceKey);
                    if (space != null) {
                        records.add(new ContentActivityCSVWorkflowRecord(spaceKey,
                                space.getName(),
                                Objects.nonNull(exportMetadataRecord) ? exportMetadataRecord.getStatus() : MigrationTaskStatus.NOT_RUN));
                    }
                }
            });
            return records;
        });
    }

    @Override
    public AttachActivityTaskRecord getAttachActivityTaskStatus(String spaceKey, boolean isPerSpace) {
        // The accessor returns a general record type, so the cast assumes this bean only ever
        // stores AttachActivityTaskRecord values.
        return (AttachActivityTaskRecord) this.attachActivityAccessor.getMigrationTaskStatus(spaceKey, isPerSpace);
    }

    @Override
    public void setAttachActivityTaskStatus(String spaceKey, AttachActivityTaskRecord status, boolean isPerSpace) {
        this.attachActivityAccessor.setMigrationTaskStatus(spaceKey, status, isPerSpace);
    }

    @Override
    public ExportMetadataRecord getExportMetadataTaskStatus(String spaceKey) {
        // Export metadata status is always kept per space, hence the fixed true flag here and in
        // the setter.
        return (ExportMetadataRecord) this.exportMetadataAccessor.getMigrationTaskStatus(spaceKey, true);
    }

    @Override
    public void setExportMetadataTaskStatus(String spaceKey, ExportMetadataRecord status) {
        this.exportMetadataAccessor.setMigrationTaskStatus(spaceKey, status, true);
    }


    @Override
    public void attachCsvToPage(long pageId) {
        // The CSV is built fully before anything is saved, so a failure in the report leaves the
        // page without a partial attachment; any exception is rethrown unchecked because the
        // interface method declares none.
        try {

            String csv = getPageCsv(pageId);

            addCsvAsAttachmentToPage(pageId, csv);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean existsContentWithRestrictions(List<String> spaceKeys){

        return readWriteTransactionService.executeInReadOnlyTransaction(() -> {

            // get all Workflows spaces keys
            List<String> spacesWithWorkflows = workflowService.getSpacesWithWorkflows(new HashSet<>(spaceKeys));

            boolean hasRestrictions = false;
            // validate if exists child with restrictions
            if (!spacesWithWorkflows.isEmpty()){
                // The inherited-restriction query runs only when no direct restriction was found,
                // because || short-circuits.
                hasRestrictions = contentRestrictionWorkflowRecordAccessor.existsContentRestrictionSpaceWorkflows(spacesWithWorkflows) ||
                        contentRestrictionWorkflowRecordAccessor.existsContentInheritedRestrictionSpaceWorkflows(spacesWithWorkflows);
            }

            return hasRestrictions;
        });

    }

    @Override
    public String getPageCsv(Long pageId){

        AbstractPage page = pageManager.getAbstractPage(pageId);

        final ActivityReportOptions exportOptions = new ActivityReportOptions(false, false, false, false, false, false, Integer.MAX_VALUE);

        final List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(page, exportOptions);

        // skipOtherVersion(false) keeps entries from all page versions in the CSV rather than only
        // the current one.
        return pageActivityCsvService.getPageActivityFileContent(activityReportEntries,page,  PageActivityCsvConfig.builder().skipOtherVersion(false).build());

    }

    @Override
    public void attachZipToHomePage(String spaceKey, HashMap<Long, String> pageActivityCsvs) throws IOException {

        // the zip root dir name will be the spaceKey_activity_date_randomCode
        Space space = this.spaceManager.getSpace(spaceKey);
        AbstractPage homePage = space.getHomePage();
        String folderName = getSpaceActivityZipName(homePage);

        //zip base
        Path basePath = generateBaseFolder(folderName);
        Path zipPath = null;
        try {

        // Each map entry becomes one CSV file; an IOException is wrapped because the lambda cannot
        // throw checked exceptions, and it aborts the loop, leaving cleanup to the finally block.
        pageActivityCsvs.forEach((pageId, csvString) -> {
            AbstractPage page = pageManager.getAbstractPage(pageId);
            if (page != null) {
                // Title and ID together keep names unique even when titles repeat;
                // deleteWhitespace then drops any spaces left, so "Release Notes_42.csv" would
                // become "ReleaseNotes_42.csv".
                String fileName = StringUtils.deleteWhitespace(MigrationPackageFile.makeSafe(page.getTitle() + "_" + page.getIdAsString() + ".csv"));
                try {
                    basicGenerateSupportFile(basePath, csvString, fileName);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                log.error("Page with id {} does not exist", pageId);
            }
        });

        //generate final zip
        zipPath = generateZipPath(basePath.getParent(), folderName);
        CompressionUtils.compressToZip(basePath, zipPath);

        // The size is read from the finished zip file, so this must come after compressToZip has
        // written it.
        Attachment attachment = new Attachment(folderName + ".zip", "application/octet-stream", zipPath.toFile().length(), "");
        attachment.setCreator(AuthenticatedUserThreadLocal.get());
        attachment.setCreationDate(new Date());
        attachment.setLastModificationDate(new Date());
        attachment.setContainer(homePage);

        // try-with-resources closes the stream before the finally block deletes the zip file.
        try (InputStream zipStream = Files.newInputStream(zipPath)) {
            attachmentManager.saveAttachment(attachment, null, zipStream);
        }
        // Adds the saved attachment to the home page's attachment list as well.
        homePage.addAttachment(attachment);
        } finally {
            // Both temporary paths are removed whether or not the attach succeeded; zipPath is
            // still null if a CSV write failed, which deleteTemporaryPath ignores.
            deleteTemporaryPath(zipPath);
            deleteTemporaryPath(basePath);
        }

    }

    private void addCsvAsAttachmentToPage(Long pageId, String csv) throws IOException {

        AbstractPage page = this.pageManager.getAbstractPage(pageId);
        String fileName = getPageActivityFileName(page);

        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        // The declared length and the stored stream both come from csv.getBytes() with the
        // platform default charset, so the size matches the bytes saved.
        Attachment attachment = new Attachment(fileName, "text/csv", csv.getBytes().length, "");
        attachment.setCreator(confluenceUser);
        attachment.setCreationDate(new Date());
        attachment.setLastModificationDate(new Date());
        attachment.setContainer(page);
        attachmentManager.saveAttachment(attachment, null, new ByteArrayInputStream(csv.getBytes()));
        page.addAttachment(attachment);
    }

    /**
     * Counts a page as active when it has its own page workflow, or when its space has production
     * workflows and the page is in some current state; a space workflow alone with a null state
     * gives false.
     */
    private boolean hasWorkflowActive(AbstractPage page) {
        if (Objects.isNull(page)) {
            return false;
        }

        log.debug("Checking if page {} has active workflow...", page.getId());
        boolean hasPageWorkflow = adhocWorkflowManager.hasWorkflow(page);
        boolean hasSpaceWorkflow = workflowContainerManager.hasProductionWorkflows(page);
        State currentState = stateService.getCurrentState(page);
        log.debug("Has page workflow {}, has space workflow {}, current state {}",
                hasPageWorkflow, hasSpaceWorkflow, currentState != null ? currentState.getName() : null);
        return (hasSpaceWorkflow && (currentState != null)) || hasPageWorkflow;
    }

    /**
     * Files.createFile throws if a file of that name already exists, so the random suffix in the
     * name matters here.
     */
    private Path generateZipPath(Path temporaryFolder, String name) throws IOException {
        Path zipFilePath = Paths.get(temporaryFolder.toString(), name + ".zip");
        return Files.createFile(zipFilePath);
    }

    /**
     * createTempDirectory gives a unique directory, which is then moved to a sibling with the
     * wanted name; Files.move fails if that target already exists.
     */
    private Path generateBaseFolder(String name) throws IOException {
        Path basePath = Files.createTempDirectory("migrationActivityFolder");

        Path temp = basePath.getParent();
        Path tempFolder = Paths.get(temp.toString(), name);

        return Files.move(basePath, tempFolder);
    }

    private void basicGenerateSupportFile(Path baseFolder, String csv, String filename) throws IOException {
        Path globalConfigFilePath = Paths.get(baseFolder.toString(), filename);
        basicWriteFile(globalConfigFilePath, csv);
    }

    /**
     * Any older file at the path is removed first so createFile cannot fail on it; content is
     * written as UTF-8.
     */
    private void basicWriteFile(Path path, String csv) throws IOException {
        Files.deleteIfExists(path);
        Path filePath = Files.createFile(path);
        Files.write(filePath, csv.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Deletion errors are only logged, so cleanup in a finally block never hides the exception
     * that caused it.
     */
    private void deleteTemporaryPath(Path path) {
        if (path == null) {
            return;
        }
        try {
            PackageFileUtil.deleteFolder(path);
        } catch (IOException e) {
            log.warn("Could not delete temporary path {}", path, e);
        }
    }

    @Override
    public boolean hasPagesWithPageWorkflow(String spaceKey) {
        // Runs in a new read-only transaction, separate from any caller transaction.
        // The Boolean result is unboxed; a null result would throw.
        return transactionalHostContextAccessor.doInTransaction(
                TransactionalHostContextAccessor.Propagation.REQUIRES_NEW,
                TransactionalHostContextAccessor.Permission.READ_ONLY,
                () -> {
                    return workflowService.hasPageWorkflows(spaceKey);
                }
        );
    }
}
