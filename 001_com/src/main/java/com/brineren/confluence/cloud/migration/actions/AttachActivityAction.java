/*
 * Struts action for a single space that shows and starts two kinds of background job: an
 * attach-activity job, run per page or per space, and a metadata export job. Each entry method
 * reads the stored status records for the space from the cloud migration content service. When no
 * record exists it uses a local NOT_RUN record, and it starts a long-running task only when no
 * relevant record is IN_PROGRESS. The records are kept in fields so the page can read status
 * flags, start dates, durations in seconds and links to the long-running task page. Services
 * arrive through setters, and access needs space view permission plus application or space
 * administration.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;
import com.brineren.confluence.cloud.migration.service.DefaultCloudMigrationContentService;
import com.brineren.confluence.cloud.migration.tasks.AttachActivityTask;
import com.brineren.confluence.cloud.migration.tasks.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.tasks.ExportMetadataRecord;
import com.brineren.confluence.cloud.migration.tasks.ExportMetadataTask;
import com.brineren.confluence.cloud.migration.tasks.MigrationTaskRecord;
import com.brineren.confluence.cloud.migration.tasks.MigrationTaskStatus;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageMetadataMigrationData;
import com.brineren.confluence.dataextractor.JsonContentPropertyService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.ImpersonationUtil;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class AttachActivityAction extends AbstractSpaceAction implements SpaceAware {

    private static final Logger log = LoggerFactory.getLogger(AttachActivityAction.class);

    private DefaultCloudMigrationContentService defaultCloudMigrationContentService;
    @ComponentImport
    private LongRunningTaskManager longRunningTaskManager;
    /**
     * Status records loaded by view or by an entry method; until then they are null, which the
     * status, date and duration getters treat as not run.
     */
    private AttachActivityTaskRecord recordPerPage;
    private AttachActivityTaskRecord recordPerSpace;
    private ExportMetadataRecord metadataRecord;
    @ComponentImport
    private XsrfTokenGenerator xsrfTokenGenerator;
    private ReadWriteTransactionService readWriteTransactionService;
    private ComalaI18nBean comalaI18nBean;
    @ComponentImport
    private GlobalSettingsManager globalSettingsManager;
    private GeneratePageMetadataMigrationData generatePageMetadataMigrationData;
    private JsonContentPropertyService jsonContentPropertyService;
    private ImpersonationUtil impersonationUtil;
    @ComponentImport
    private PageManager pageManager;
    @ComponentImport
    private ContentService contentService;
    @ComponentImport
    private DarkFeatureManager darkFeatureManager;
    /**
     * Id of the task started in this request; stays null when startTask started nothing, for
     * example when metadata export found no metadata.
     */
    private LongRunningTaskId taskId;

    @SuppressWarnings("unused")
    public String view() {
        // Only reads the three records without starting anything; any of them may come back null
        // and the getters handle that.
        this.recordPerPage = defaultCloudMigrationContentService.getAttachActivityTaskStatus(this.getSpaceKey(), false);
        this.recordPerSpace = defaultCloudMigrationContentService.getAttachActivityTaskStatus(this.getSpaceKey(), true);
        this.metadataRecord = defaultCloudMigrationContentService.getExportMetadataTaskStatus(this.getSpaceKey());
        return SUCCESS;
    }

    @SuppressWarnings("unused")
    @ReadOnlyAccessBlocked
    public String createAttachActivityPerPage() {
        // Both attach-activity records are read even though only the per-page job can start here,
        // because either running job blocks the other.
        this.recordPerPage = defaultCloudMigrationContentService.getAttachActivityTaskStatus(this.getSpaceKey(), false);
        if (this.recordPerPage == null) {
            // A placeholder created only in memory, so the IN_PROGRESS check below and the later
            // getters always have a non-null record to read.
            this.recordPerPage = new AttachActivityTaskRecord();
            this.recordPerPage.setStatus(MigrationTaskStatus.NOT_RUN);
        }

        this.recordPerSpace = defaultCloudMigrationContentService.getAttachActivityTaskStatus(this.getSpaceKey(), true);
        if (this.recordPerSpace == null) {
            this.recordPerSpace = new AttachActivityTaskRecord();
            this.recordPerSpace.setStatus(MigrationTaskStatus.NOT_RUN);
        }

        // Per-page and per-space jobs exclude each other: if either record is IN_PROGRESS, nothing
        // starts and the action still returns SUCCESS with the stored records.
        if (!MigrationTaskStatus.IN_PROGRESS.equals(this.recordPerPage.getStatus()) && !MigrationTaskStatus.IN_PROGRESS.equals(this.recordPerSpace.getStatus())) {
            this.taskId = startTask(this.recordPerPage, false);
            // The id goes onto the in-memory record so that getJobLinkPerPage can build a link to
            // the job just started.
            this.recordPerPage.setLongRunningTaskId(taskId.toString());
        }
        return SUCCESS;
    }

    @SuppressWarnings("unused")
    @ReadOnlyAccessBlocked
    public String createAttachActivityPerSpace() {
        // Per-space mode needs the space home page. Without one it logs and returns ERROR before
        // any record is read, so the status getters then see null records and report not run.
        if(this.space.getHomePage() == null) {
            log.error("There is no home page for space {}",this.getSpaceKey());
            return ERROR;
        }
        this.recordPerPage = defaultCloudMigrationContentService.getAttachActivityTaskStatus(this.getSpaceKey(), false);
        if (this.recordPerPage == null) {
            this.recordPerPage = new AttachActivityTaskRecord();
            this.recordPerPage.setStatus(MigrationTaskStatus.NOT_RUN);
        }

        this.recordPerSpace = defaultCloudMigrationContentService.getAttachActivityTaskStatus(this.getSpaceKey(), true);
        if (this.recordPerSpace == null) {
            this.recordPerSpace = new AttachActivityTaskRecord();
            this.recordPerSpace.setStatus(MigrationTaskStatus.NOT_RUN);
        }

        if (!MigrationTaskStatus.IN_PROGRESS.equals(this.recordPerPage.getStatus()) && !MigrationTaskStatus.IN_PROGRESS.equals(this.recordPerSpace.getStatus())) {
            // Same guard as the per-page method, but the per-space record and the true flag are
            // passed to the task.
            this.taskId = startTask(this.recordPerSpace, true);
            this.recordPerSpace.setLongRunningTaskId(taskId.toString());
        }
        return SUCCESS;
    }

    @SuppressWarnings("unused")
    @ReadOnlyAccessBlocked
    public String exportMetadata() {
        this.metadataRecord = defaultCloudMigrationContentService.getExportMetadataTaskStatus(this.getSpaceKey());
        if (this.metadataRecord == null) {
            this.metadataRecord = new ExportMetadataRecord();
            this.metadataRecord.setStatus(MigrationTaskStatus.NOT_RUN);
        }
        // The metadata export checks only its own record; a running attach-activity job does not
        // block it.
        if (!MigrationTaskStatus.IN_PROGRESS.equals(this.metadataRecord.getStatus())) {
            // The true flag has no effect on the ExportMetadataRecord branch of startTask.
            this.taskId = startTask(this.metadataRecord, true);
            // no task is started when the space has no metadata
            this.metadataRecord.setLongRunningTaskId(taskId != null ? taskId.toString() : null);
        }
        return SUCCESS;
    }

    /**
     * Dispatches on the record's runtime type and returns the new task id. It returns null when
     * metadata generation yields null or when the record is of neither type. The task is started
     * on behalf of the user held in WorkflowAuthenticatedUserThreadLocal.
     */
    private LongRunningTaskId startTask(MigrationTaskRecord record, boolean isPerSpace) {
        LongRunningTaskId longRunningTaskId = null;
        if (record instanceof AttachActivityTaskRecord) {
            // The ids of pages with a workflow are collected here, inside the request, so the task
            // gets a fixed list taken when it was started.
            List<Long> pagesWithWorkflowIds = defaultCloudMigrationContentService.getPagesWithWorkflow(space.getId());
            // Both modes use the same task class; isPerSpace and the shared record tell it which
            // mode it runs in and which record to update.
            final LongRunningTask attachCSVTask = new AttachActivityTask(this.getSpaceKey(), (AttachActivityTaskRecord) record, this.defaultCloudMigrationContentService, this.readWriteTransactionService, this.comalaI18nBean, pagesWithWorkflowIds, isPerSpace);
            longRunningTaskId = longRunningTaskManager.startLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), attachCSVTask);
            log.debug("Space CSV attachment task did start, with long running task id {} for the space {}", longRunningTaskId, this.space.getKey());
        } else if (record instanceof ExportMetadataRecord) {
            // Metadata for every page is built synchronously in the request, before any task
            // exists; a null map skips the task, and exportMetadata then stores a null id.
            Map<AbstractPage, List<Metadata>> metadataByContent = this.generatePageMetadataMigrationData.generatePageMetadata(this.getSpaceKey(), false, false);
            if (metadataByContent == null) {
                log.debug("Export Metadata task did not start, no metadata found for space {}", this.space.getKey());
            } else {
                // The precomputed map is handed to the task, so the task works on the metadata
                // found at start time rather than reading it again.
                LongRunningTask exportMetadataTask = new ExportMetadataTask(getSpaceKey(), (ExportMetadataRecord) record, this.defaultCloudMigrationContentService,
                        this.readWriteTransactionService, this.jsonContentPropertyService, this.contentService,
                        this.comalaI18nBean, this.impersonationUtil, this.pageManager, metadataByContent);
                longRunningTaskId = longRunningTaskManager.startLongRunningTask(WorkflowAuthenticatedUserThreadLocal.get(), exportMetadataTask);
                log.debug("Export Metadata task did start, with long running task id {} for the space {}", longRunningTaskId, this.space.getKey());
            }
        }
        return longRunningTaskId;
    }

    /**
     * Application-wide administration, checked against the Confluence application target rather
     * than a space.
     */
    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(this.getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        // The parent's checks must pass first; after that, either global administration or
        // ADMINISTER on this space is enough, so space admins without global rights are also
        // allowed.
        return super.isPermitted() && (isConfluenceAdministrator() || permissionManager.hasPermission(this.getAuthenticatedUser(), Permission.ADMINISTER, space));
    }

    /**
     * Private helpers that feed only the job link getters below.
     */
    @SuppressWarnings("unused")
    private String getTaskIdPerPage() {
        return this.recordPerPage.getLongRunningTaskId() != null ? this.recordPerPage.getLongRunningTaskId() : null;
    }

    @SuppressWarnings("unused")
    private String getTaskIdPerSpace() {
        return this.recordPerSpace.getLongRunningTaskId() != null ? this.recordPerSpace.getLongRunningTaskId() : null;
    }

    @SuppressWarnings("unused")
    private String getMetadataExportJobTaskId() {
        return this.metadataRecord.getLongRunningTaskId() != null ? this.metadataRecord.getLongRunningTaskId() : null;
    }

    /**
     * Null counts as not run, so the page shows a start option even when the records were never
     * loaded, for example after the missing home page ERROR.
     */
    @SuppressWarnings("unused")
    public boolean getIsNotRunStatusPerPage() {
        return this.recordPerPage == null || MigrationTaskStatus.NOT_RUN.equals(this.recordPerPage.getStatus());
    }

    @SuppressWarnings("unused")
    public boolean getIsNotRunStatusPerSpace() {
        return this.recordPerSpace == null || MigrationTaskStatus.NOT_RUN.equals(this.recordPerSpace.getStatus());
    }

    /**
     * The in-progress and fail getters return false on a null record, the opposite default from
     * the not-run getters.
     */
    @SuppressWarnings("unused")
    public boolean getIsInProgressStatusPerPage() {
        return this.recordPerPage != null && MigrationTaskStatus.IN_PROGRESS.equals(this.recordPerPage.getStatus());
    }

    @SuppressWarnings("unused")
    public boolean getIsInProgressStatusPerSpace() {
        return this.recordPerSpace != null && MigrationTaskStatus.IN_PROGRESS.equals(this.recordPerSpace.getStatus());
    }

    @SuppressWarnings("unused")
    public boolean getIsInFailStatusPerPage() {
        return this.recordPerPage != null && MigrationTaskStatus.FAIL.equals(this.recordPerPage.getStatus());
    }

    @SuppressWarnings("unused")
    public boolean getIsInFailStatusPerSpace() {
        return this.recordPerSpace != null && MigrationTaskStatus.FAIL.equals(this.recordPerSpace.getStatus());
    }

    @SuppressWarnings("unused")
    public boolean isMetadataJobNotRun() {
        return this.metadataRecord == null || MigrationTaskStatus.NOT_RUN.equals(this.metadataRecord.getStatus());
    }

    @SuppressWarnings("unused")
    public boolean isMetadataJobInProgress() {
        return this.metadataRecord != null && MigrationTaskStatus.IN_PROGRESS.equals(this.metadataRecord.getStatus());
    }

    @SuppressWarnings("unused")
    public boolean isMetadataJobFailed() {
        return this.metadataRecord != null && MigrationTaskStatus.FAIL.equals(this.metadataRecord.getStatus());
    }

    /**
     * The stored timestamp is read as epoch milliseconds by the Date constructor; null unless the
     * record exists and has a start time.
     */
    @SuppressWarnings("unused")
    public Date getStartDatePerPage() {
        if(this.recordPerPage != null && this.recordPerPage.getStartedTimestamp()!= null) {
            return new Date(this.recordPerPage.getStartedTimestamp());
        }
        return null;
    }

    @SuppressWarnings("unused")
    public Date getStartDatePerSpace() {
        if(this.recordPerSpace != null && this.recordPerSpace.getStartedTimestamp()!= null) {
            return new Date(this.recordPerSpace.getStartedTimestamp());
        }
        return null;
    }

    @SuppressWarnings("unused")
    public Date getMetadataExportJobStartDate() {
        if(this.metadataRecord != null && this.metadataRecord.getStartedTimestamp() != null) {
            return new Date(this.metadataRecord.getStartedTimestamp());
        }
        return null;
    }

    /**
     * Whole seconds between the end and start timestamps, truncated by long division. For example,
     * a start of 1000 and an end of 62500 give 61500 / 1000 = 61, returned as "61". Null while
     * either timestamp is missing, such as while the job still runs.
     */
    @SuppressWarnings("unused")
    public String getDurationPerPage() {
        if(this.recordPerPage != null && this.recordPerPage.getStartedTimestamp() != null && this.recordPerPage.getEndedTimestamp() != null) {
            return "" + (this.recordPerPage.getEndedTimestamp() - this.recordPerPage.getStartedTimestamp()) / 1000;
        }
        return null;
    }

    @SuppressWarnings("unused")
    public String getDurationPerSpace() {
        if(this.recordPerSpace != null && this.recordPerSpace.getStartedTimestamp() != null && this.recordPerSpace.getEndedTimestamp() != null) {
            return "" + (this.recordPerSpace.getEndedTimestamp() - this.recordPerSpace.getStartedTimestamp()) / 1000;
        }
        return null;
    }

    /**
     * Same calculation as the attach-activity durations, applied to the metadata export record.
     */
    @SuppressWarnings("unused")
    public String getMetadataExportJobDuration() {
        if(this.metadataRecord != null && this.metadataRecord.getStartedTimestamp() != null && this.metadataRecord.getEndedTimestamp() != null) {
            return "" + (this.metadataRecord.getEndedTimestamp() - this.metadataRecord.getStartedTimestamp()) / 1000;
        }
        return null;
    }

    /**
     * Builds an absolute link to the long-running task page from the configured base URL, the
     * stored task id and a freshly generated XSRF token.
     */
    @SuppressWarnings("unused")
    public String getJobLinkPerPage() {
        return globalSettingsManager.getGlobalSettings().getBaseUrl() + "/longrunningtask.action?taskId=" + getTaskIdPerPage() + "&atl_token=" + getAtlToken();
    }

    @SuppressWarnings("unused")
    public String getJobLinkPerSpace() {
        return globalSettingsManager.getGlobalSettings().getBaseUrl() + "/longrunningtask.action?taskId=" + getTaskIdPerSpace() + "&atl_token=" + getAtlToken();
    }

    /**
     * Same link format as the attach-activity links, but it uses the task id stored on the
     * metadata export record.
     */
    @SuppressWarnings("unused")
    public String getMetadataExportJobLink() {
        return globalSettingsManager.getGlobalSettings().getBaseUrl() + "/longrunningtask.action?taskId=" + getMetadataExportJobTaskId() + "&atl_token=" + getAtlToken();
    }

    /**
     * The token comes from the current servlet request, so the link getters only work while a
     * request is being handled.
     */
    private String getAtlToken() {
        return xsrfTokenGenerator.generateToken(ServletActionContext.getRequest());
    }

    /**
     * Exposes the id of the task started in this request as a string.
     */
    @SuppressWarnings("unused")
    public String getTaskId() {
        return this.taskId.toString();
    }

    @SuppressWarnings("unused")
    public boolean getIsAttachActivityDarkFeatureEnabled() {
        // The feature must be enabled for all users; an empty result from the dark feature manager
        // counts as disabled.
        return (boolean) this.darkFeatureManager.isEnabledForAllUsers("com.brineren.attach.activity.and.metadata").orElse(false);
    }

    /**
     * Setter injection. The framework supplies these services before an entry method runs, and the
     * entry methods and getters depend on them being set.
     */
    @SuppressWarnings("unused")
    public void setDefaultCloudMigrationContentService(DefaultCloudMigrationContentService defaultCloudMigrationContentService) {
        this.defaultCloudMigrationContentService = defaultCloudMigrationContentService;
    }

    @SuppressWarnings("unused")
    public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    @SuppressWarnings("unused")
    public void setXsrfTokenGenerator(XsrfTokenGenerator xsrfTokenGenerator) {
        this.xsrfTokenGenerator = xsrfTokenGenerator;
    }

    @SuppressWarnings("unused")
    public void setReadWriteTransactionService(ReadWriteTransactionService readWriteTransactionService) {
        this.readWriteTransactionService = readWriteTransactionService;
    }

    @SuppressWarnings("unused")
    public void setComalaI18nBean(ComalaI18nBean comalaI18nBean) {
        this.comalaI18nBean = comalaI18nBean;
    }

    @SuppressWarnings("unused")
    public void setGlobalSettingsManager(GlobalSettingsManager globalSettingsManager) {
        this.globalSettingsManager = globalSettingsManager;
    }

    @SuppressWarnings("unused")
    public void setGeneratePageMetadataMigrationData(GeneratePageMetadataMigrationData generatePageMetadataMigrationData) {
        this.generatePageMetadataMigrationData = generatePageMetadataMigrationData;
    }

    @SuppressWarnings("unused")
    public void setJsonContentPropertyService(JsonContentPropertyService jsonContentPropertyService) {
        this.jsonContentPropertyService = jsonContentPropertyService;
    }

    @SuppressWarnings("unused")
    public void setImpersonationUtil(ImpersonationUtil impersonationUtil) {
        this.impersonationUtil = impersonationUtil;
    }

    @SuppressWarnings("unused")
    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    @SuppressWarnings("unused")
    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    @SuppressWarnings("unused")
    public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }
}
