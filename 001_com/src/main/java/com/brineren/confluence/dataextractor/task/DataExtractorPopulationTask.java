/*
 * Runs a long-running background job that recomputes content properties for a set of page ids, in
 * fixed-size batches, with each batch in its own transaction. Instances come only from fromDeps,
 * and the ids come from setPageIds or from a supplier that is read when the run starts. Before
 * each batch the job checks read-only mode, then runs the inner callback, which returns how many
 * pages failed. Running counters feed the per-batch progress messages and the final summary. A
 * batch that throws is counted as wholly failed, and the job goes on to the next batch.
 */
package com.brineren.confluence.dataextractor.task;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataExtractorPopulationTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(DataExtractorPopulationTask.class);

    private TransactionTemplate transactionTemplate;
    private DataExtractorManager dataExtractorManager;
    private PageManager pageManager;
    private AccessModeService accessModeService;
    private WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    private ComalaI18nBean comalaI18nBean;

    /**
     * Defaults to an empty set, so a run with neither setPageIds nor a supplier passes the null
     * check below with totalBatches at zero.
     */
    private Set<Long> pageIds = SetUtils.EMPTY_SET;
    /**
     * When set, it takes precedence over pageIds and is evaluated once at the start of
     * runInternal, so the ids reflect run time rather than setup time.
     */
    private Supplier<Set<Long>> pageIdSupplier;

    /**
     * Counts every page that failed, whether the callback reported it or its whole batch rolled
     * back.
     */
    private int totalPagesWithErrors = 0;
    /**
     * Counts the batches whose transaction threw; the summary uses it to report how many batches
     * committed.
     */
    private int batchWithRollbackErrors = 0;
    /**
     * For each committed batch, adds the batch size minus the pages the callback reported as
     * failed.
     */
    private int totalUpdatedPages = 0;

    private DataExtractorPopulationTask() {
    }

    /**
     * The constructor is private, so this factory is the only way to build the task; the setters
     * return this so ids can be chained on afterwards.
     */
    public static DataExtractorPopulationTask fromDeps(TransactionTemplate transactionTemplate,
                                                       DataExtractorManager dataExtractorManager, PageManager pageManager,
                                                       AccessModeService accessModeService, WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                                       ComalaI18nBean comalaI18nBean) {
        DataExtractorPopulationTask instance = new DataExtractorPopulationTask();
        instance.transactionTemplate = transactionTemplate;
        instance.dataExtractorManager = dataExtractorManager;
        instance.pageManager = pageManager;
        instance.accessModeService = accessModeService;
        instance.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        instance.comalaI18nBean = comalaI18nBean;
        return instance;
    }

    public DataExtractorPopulationTask setPageIds(Set<Long> pageIds) {
        this.pageIds = pageIds;
        return this;
    }

    public DataExtractorPopulationTask setPageIdSupplier(Supplier<Set<Long>> pageIdSupplier) {
        this.pageIdSupplier = pageIdSupplier;
        return this;
    }

    @Override
    protected void runInternal() {
        try {
            // A batch size of zero makes the division below throw, which ends in the outer catch
            // with an error status.
            int batchSize = workflowAdvancedConfigurationManager.getDataExtractorBatchSize();

            if (pageIdSupplier != null){
                pageIds = pageIdSupplier.get();
            }

            // Reached when the supplier returns null; the method returns without a status or
            // completion flag, though finally still sets 100%.
            if (pageIds == null) {
                log.error("No pageIds have been provided, stopping here");
                return;
            }

            // Ceiling division: 250 ids with a batch size of 100 give 2, plus 1 for the remaining
            // 50, so 3 batches.
            int totalBatches = pageIds.size() / batchSize;
            totalBatches += (pageIds.size() % batchSize) > 0 ? 1 : 0;
            int currentBatch = 1;

            for (List<Long> pageIdsSubList : MiscUtils.partition(new ArrayList<>(pageIds), batchSize)) {
                if (log.isDebugEnabled()) {
                    log.debug("Starting batch " + currentBatch + " out of " + totalBatches);
                }

                // Checked before every batch, so turning on read-only mode mid-run stops the job
                // before the next batch; this exception skips the per-batch catch and reaches the
                // outer one.
                if (accessModeService.isReadOnlyAccessModeEnabled()) {
                    throw new ReadOnlyException(comalaI18nBean.getText("com.brineren.readonlymode.long.running.task.error"));
                }

                try {
                    PopulateTransactionCallback ptc = new PopulateTransactionCallback(pageIdsSubList);
                    // Example: a committed batch of 100 pages where the callback reports 3
                    // failures adds 97 to totalUpdatedPages and 3 to totalPagesWithErrors.
                    Integer batchPagesWithErrors = transactionTemplate.execute(ptc);
                    totalUpdatedPages += (pageIdsSubList.size() - batchPagesWithErrors);
                    totalPagesWithErrors += batchPagesWithErrors;

                    if (batchPagesWithErrors > 0) {
                        progress.setStatus(comalaI18nBean.getText("awp.space.populateDataExtractor.status.batch.validation",
                                new Object[]{currentBatch, totalBatches, batchPagesWithErrors}));
                    } else {
                        progress.setStatus(comalaI18nBean.getText("awp.space.populateDataExtractor.status.batch",
                                new Object[]{currentBatch, totalBatches}));
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Batch " + currentBatch + " out of " + totalBatches + " successfully completed");
                    }
                } catch (Exception e) {
                    // An exception from execute means the batch rolled back, so every page in it
                    // counts as failed and none as updated.
                    batchWithRollbackErrors++;
                    totalPagesWithErrors += pageIdsSubList.size();
                    log.error("Batch number " + currentBatch + " of " + totalBatches + " failed with Exception and was " +
                            "rollback.", e);
                    log.error("List of pageIds that failed on batch number " + currentBatch + ": " + pageIdsSubList);

                    progress.setStatus(comalaI18nBean.getText("awp.space.populateDataExtractor.status.batch.failed",
                            new Object[]{currentBatch, totalBatches}));
                }
                // Progress advances for failed batches too, so the percentage tracks batches
                // attempted, not batches succeeded.
                progress.setPercentage(currentBatch, totalBatches);
                currentBatch++;
            }

            if (totalPagesWithErrors == 0) {
                progress.setStatus(comalaI18nBean.getText("awp.space.populateDataExtractor.status.completed"));

                if (log.isInfoEnabled()) {
                    log.info("Workflow Content Properties population task successfully completed for " + pageIds.size() + " pages");
                }
            } else {
                // Example: with 3 batches and 1 of them rolled back, the summary reads "2 of 3
                // batches".
                String jobSummaryMessage = MessageFormat.format(
                        "Workflow Content Properties population was completed. Summary: {0} pages of {1} where updated. " +
                                "{2} of {3} batches were successfully committed. {4} pages failed because of errors. " +
                                "Please check the logs and contact with Examplesoft support.",
                        totalUpdatedPages, pageIds.size(), (totalBatches - batchWithRollbackErrors), totalBatches, totalPagesWithErrors);
                log.error(jobSummaryMessage);
                progress.setStatus(comalaI18nBean.getText(
                        "awp.space.populateDataExtractor.status.completed.validation",
                        new Object[]{totalPagesWithErrors, pageIds.size()}));
            }

            // Set to true even when some pages failed; only an exception that escapes the loop
            // marks the run unsuccessful.
            progress.setCompletedSuccessfully(true);
        } catch (Exception e) {
            log.error("Unhandled exception while json population job", e);
            if (e.getMessage() != null) {
                progress.setStatus(comalaI18nBean.getText("awp.space.populateDataExtractor.status.error.exception",
                        new Object[]{e.getMessage()}));
            } else {
                progress.setStatus(comalaI18nBean.getText("awp.space.populateDataExtractor.status.error"));
            }
            progress.setCompletedSuccessfully(false);
        } finally {
            // Runs on every path, including the early return for null ids.
            progress.setPercentage(100);
        }
    }

    @Override
    public String getNameKey() {
        return comalaI18nBean.getText("awp.space.populateDataExtractor.task");
    }

    @Override
    public String getName() {
        return comalaI18nBean.getText("awp.space.populateDataExtractor.task");
    }

    /**
     * This is a non-static inner class, so it uses the outer task's pageManager,
     * dataExtractorManager and log.
     */
    class PopulateTransactionCallback implements TransactionCallback<Integer> {
        private final List<Long> pageIdsToPopulate;

        PopulateTransactionCallback(List<Long> pageIdsToPopulate) {
            this.pageIdsToPopulate = pageIdsToPopulate;
        }

        @Override
        public Integer doInTransaction() {
            int pagesWithErrors = 0;
            for (Long pageId : pageIdsToPopulate) {
                try {
                    AbstractPage currentPage = pageManager.getAbstractPage(pageId);
                    // A page id that no longer resolves, or an update that returns false, counts
                    // as one failed page without stopping the loop.
                    if ((currentPage == null) || (!dataExtractorManager.updateAllContentProperties(currentPage))) {
                        pagesWithErrors++;
                    }
                } catch (Exception e) {
                    pagesWithErrors++;
                    log.error("Exception while trying to updateAllContentProperties for page id: " + pageId, e);
                }
            }
            return pagesWithErrors;
        }
    }
}
