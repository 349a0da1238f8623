/*
 * Long-running task that removes the page-level workflow from each page in a given id list. When a
 * label is given, it first copies the first page's workflow as a space workflow restricted to that
 * label, then adds that label to every page before removing the page workflow. The space and
 * markup consolidation status is set to IN_PROGRESS before the work starts. On success the status
 * entry is removed, and on any failure it is set to FAILED. All page changes run inside one
 * read-write transaction, and the first error stops the remaining pages.
 */
package com.brineren.confluence.adhoc.task;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.model.AppliedPageWorkflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageWorkflowsConsolidationTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(PageWorkflowsConsolidationTask.class);
    private final ReadWriteTransactionService readWriteTransactionService;
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final PageManager pageManager;
    private final AccessModeService accessModeService;
    private final ComalaI18nBean comalaI18nBean;
    private final LabelManager labelManager;
    private final WorkflowService workflowService;
    private final String spaceKey;
    /**
     * Processed in list order. The first id also supplies the workflow that becomes the space
     * workflow.
     */
    private final List<Long> contentIds;
    private final String workflowName;
    private final String markup;
    /**
     * A null label switches the task to remove-only mode: no space workflow is created, no label
     * is added, and the i18n keys use "removePageWorkflows".
     */
    private final String label;

    public PageWorkflowsConsolidationTask(ReadWriteTransactionService readWriteTransactionService,
                                          AdhocWorkflowManager adhocWorkflowManager,
                                          PageManager pageManager,
                                          AccessModeService accessModeService,
                                          ComalaI18nBean comalaI18nBean,
                                          LabelManager labelManager,
                                          WorkflowService workflowService,
                                          String spaceKey,
                                          List<Long> contentIds,
                                          String workflowName,
                                          String markup, String label) {
        this.readWriteTransactionService = readWriteTransactionService;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.pageManager = pageManager;
        this.accessModeService = accessModeService;
        this.comalaI18nBean = comalaI18nBean;
        this.labelManager = labelManager;
        this.workflowService = workflowService;
        this.spaceKey = spaceKey;
        this.contentIds = contentIds;
        this.workflowName = workflowName;
        this.markup = markup;
        this.label = label;
    }

    @Override
    protected void runInternal() {
        // The counter is an AtomicLong because it is changed inside the transaction lambda, where
        // captured locals must be effectively final. The error list can be appended to for the
        // same reason.
        AtomicLong pagesProcessed = new AtomicLong(0);
        List<Long> pagesWithErrors = new ArrayList<>();
        boolean failed = false;
        // Both checks throw before the status is set to IN_PROGRESS, so a rejected run leaves the
        // stored status untouched.
        if (Objects.isNull(contentIds) || contentIds.isEmpty()) throw new RuntimeException("Consolidation Task: No pageIds have been provided");
        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            throw new ReadOnlyException(comalaI18nBean.getText("com.brineren.readonlymode.long.running.task.error"));
        }
        // Set before the try. From here on, the finally block always replaces this status with
        // either removal or FAILED.
        adhocWorkflowManager.setConsolidationStatus(spaceKey, markup, AppliedPageWorkflow.ConsolidationStatus.IN_PROGRESS);

        log.debug((Objects.isNull(label) ? "Remove page workflows" : "Consolidation") + " task started for workflow " + workflowName + " from space " + spaceKey);
        progress.setCurrentCount(0);
        progress.setTotalObjects(contentIds.size());

        try {
            readWriteTransactionService.executeInReadWriteTransaction(() -> {
                Label labelObj = null;
                if (Objects.nonNull(label)) {
                    labelObj = new Label(label);
                    // Runs before any page is changed. If the first page or its workflow is
                    // missing, the RuntimeException aborts the whole run with no pages processed.
                    consolidateSpaceWorkflow(contentIds.get(0), labelObj);
                }
                for (Long pageId : contentIds) {
                    AbstractPage content = pageManager.getAbstractPage(pageId);
                    if (Objects.nonNull(content)) {
                        // Update progress status
                        progress.setStatus(comalaI18nBean.getText(getKeyBase() + ".progress.status", new Object[]{String.valueOf(pageId)}));
                        try {
                            if (Objects.nonNull(labelObj)) {
                                // The label is added before the workflow is removed, so a page
                                // that fails midway may keep the label.
                                addLabel(content, labelObj);
                            }
                            removePageWorkflow(content);
                        } catch (Exception e) {
                            // The original exception is wrapped with the page id and leaves the
                            // lambda, ending the loop for all later ids.
                            pagesWithErrors.add(pageId);
                            // The id is recorded before rethrowing so the finally block can log
                            // it.
                            throw new RuntimeException("Error processing page: " + pageId, e);
                        }
                        pagesProcessed.addAndGet(1);
                        // Update progress percentage
                        progress.setPercentage(pagesProcessed.intValue(), contentIds.size());
                    } else {
                        // A missing page is treated like a failed one: the id is recorded and the
                        // remaining ids are skipped.
                        pagesWithErrors.add(pageId);
                        throw new RuntimeException("Page with id " + pageId + " does not exist");
                    }
                }
                return null;
            });
        } catch (Exception e) {
            // Any exception from the transaction, including the wrapped page errors, lands here.
            // Only the status message is set, using the key base's ".error" suffix.
            failed = true;
            progress.setStatus(comalaI18nBean.getText(getKeyBase() + ".error"));
        } finally {
            log.debug("Consolidation task set to COMPLETED");
            progress.setPercentage(100);
            // Success needs both no exception and no recorded id. In the loop above, recording an
            // id always comes with a throw.
            progress.setCompletedSuccessfully(!failed && pagesWithErrors.isEmpty());
            if (!failed && pagesWithErrors.isEmpty()) {
                // Success deletes the status entry rather than storing a completed value.
                adhocWorkflowManager.removeConsolidationStatus(spaceKey, markup);
            } else {
                log.error("Consolidation task status is failed. The following pages had errors: " + pagesWithErrors);
                adhocWorkflowManager.setConsolidationStatus(spaceKey, markup, AppliedPageWorkflow.ConsolidationStatus.FAILED);
            }
        }
    }

    @Override
    public String getName() {
        // For example, "awp.space.consolidatePageWorkflows.task", or the "removePageWorkflows"
        // form when no label is set.
        return comalaI18nBean.getText(getKeyBase() +".task");
    }

    private String getKeyBase() {
        return "awp.space." + (Objects.isNull(label) ? "removePageWorkflows" : "consolidatePageWorkflows");
    }

    private void addLabel(AbstractPage page, Label label) {
        labelManager.addLabel(page, label);
    }

    private void removePageWorkflow(AbstractPage page) {
        adhocWorkflowManager.removeWorkflow(page);
    }

    /**
     * Takes the page workflow object, sets its labels to only the given label, renames it, and
     * registers its markup as a new workflow of the task's space.
     */
    private void consolidateSpaceWorkflow(Long contentId, Label label) {
        try {
            AbstractPage content = pageManager.getAbstractPage(contentId);
            if (Objects.isNull(content)) {
                throw new WorkflowException("No content found for id: " + contentId);
            }
            Workflow workflow = adhocWorkflowManager.getPageWorkflow(content);
            if (Objects.isNull(workflow)) {
                throw new WorkflowException("No workflow found for content with id: " +contentId);
            }
            workflow.setLabels(Collections.singletonList(label));
            // For example, a workflow name "Review" with random number 4217 gives
            // "Review_(Transformed from Page Workflow)_004217".
            workflow.setName(workflowName + "_(Transformed from Page Workflow)_" + getRandomNumberString());
            workflowService.addSpaceWorkflow(spaceKey, workflow.getWorkflowMarkup());
        } catch (WorkflowException e) {
            // Wrapped unchecked so it leaves the transaction lambda like the page errors and marks
            // the run as failed.
            throw new RuntimeException(e);
        }
    }

    /**
     * nextInt(999999) yields 0 to 999998, and %06d pads it to six digits, e.g. 42 becomes
     * "000042". Repeated values are possible, so names are not guaranteed unique.
     */
    private static String getRandomNumberString() {
        Random rnd = new Random();
        int number = rnd.nextInt(999999);
        return String.format("%06d", number);
    }
}
