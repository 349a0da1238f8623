/*
 * Scheduled job that finds workflow pages whose global content property model version is below 3
 * and has the data extractor refresh their workflow parameter content properties. runJob autowires
 * the instance, runs the CQL search through the permission exemption helper, then updates each
 * found page inside one transaction. A null search outcome, an empty result, cancellation and any
 * thrown Exception or Error each map to their own JobRunnerResponse.
 */
package com.brineren.confluence.workflow.parameter.job;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.util.OverridePermissionsUtil;
import com.brineren.confluence.util.PluginContainerManager;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowParametersJCPUpdaterJob implements JobRunner {
    private static final Logger log = LoggerFactory.getLogger(WorkflowParametersJCPUpdaterJob.class);
    /**
     * Page size of the single CQL request, which always starts at offset 0, so one run handles at
     * most 100 pages.
     */
    private static final int CQL_BATCH_SIZE = 100;
    private static final int TARGET_GLOBAL_CONTENT_PROPERTY_MODEL_VERSION = 3;
    /**
     * Matches pages flagged as having a workflow whose stored model version property is below the
     * target; for example, version 2 matches but 3 does not.
     */
    private static final String CQL_PENDING_PAGES_QUERY = "awphasworkflow=true AND content.property[comalaworkflowsglobalmodelversion].version<" + TARGET_GLOBAL_CONTENT_PROPERTY_MODEL_VERSION;

    private final TransactionTemplate transactionTemplate;
    private final PageManager pageManager;
    private final CQLSearchService cqlSearchService;
    private final DataExtractorManager dataExtractorManager;
    private final OverridePermissionsUtil overridePermissionsUtil;

    public WorkflowParametersJCPUpdaterJob(TransactionTemplate transactionTemplate, PageManager pageManager, CQLSearchService cqlSearchService, DataExtractorManager dataExtractorManager, OverridePermissionsUtil overridePermissionsUtil) {
        this.transactionTemplate = transactionTemplate;
        this.pageManager = pageManager;
        this.cqlSearchService = cqlSearchService;
        this.dataExtractorManager = dataExtractorManager;
        this.overridePermissionsUtil = overridePermissionsUtil;
    }


    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        if (log.isDebugEnabled()) {
            log.debug("WorkflowParametersJCPUpdaterJob starting");
        }
        try {

            PluginContainerManager.autowireComponent(this);

            // The search is wrapped by the exemption helper. A null return is treated as the
            // permission step failing, while an empty set means no pages are pending.
            final Set<Long> updatePages = overridePermissionsUtil.executeWithExemption(this::getPagesWithoutWorkflowParamsJCP);
            if (updatePages == null) {
                return JobRunnerResponse.failed("WorkflowParametersJCPUpdaterJob failed during permissions check.");
            }
            if (log.isInfoEnabled()) {
                log.info("updating workflow parameters JCP: (" + updatePages.size() + " pages found)");
            }

            if (updatePages.isEmpty()) {
                return JobRunnerResponse.success("WorkflowParametersJCPUpdaterJob did not find any pages to update.");
            }

            // All page updates share one transaction, and the lambda's response becomes the job's
            // result.
            return transactionTemplate.execute(() -> {
                for (Long pageId : updatePages) {
                    // Cancellation is checked before each page, so pages earlier in the loop have
                    // already been passed to the extractor when aborted is returned.
                    if (jobRunnerRequest.isCancellationRequested()) {
                        return JobRunnerResponse.aborted("Job cancelled.");
                    }
                    if (log.isInfoEnabled()) {
                        log.info("updating workflow parameters JCP for page:" + pageId);
                    }
                    // Each ID is resolved back to a page through the page manager before the
                    // extractor updates its properties.
                    dataExtractorManager.updateWorkflowParametersContentProperties(pageManager.getById(pageId));
                }
                return JobRunnerResponse.success("WorkflowParametersJCPUpdaterJob finished successfully.");
            });
        } catch (Exception | Error e) {
            // Catching Error as well as Exception keeps any failure inside runJob, where it is
            // logged and reported as failed.
            log.error("Error in workflow parameters update job", e);
            return JobRunnerResponse.failed("Job failed.");
        }
    }

    private Set<Long> getPagesWithoutWorkflowParamsJCP() {
        final PageResponse<Content> results = cqlSearchService.searchContent(CQL_PENDING_PAGES_QUERY, new SimplePageRequest(0, CQL_BATCH_SIZE));
        // A null response becomes an empty set, which runJob reports as success with nothing to
        // update.
        if (null == results) {
            return new HashSet<>();
        }
        // Content IDs are collected into a set, so duplicate results collapse.
        return results.getResults().stream().map(content -> content.getId().asLong()).collect(Collectors.toSet());
    }


}
