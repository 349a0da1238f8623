/*
 * Scheduled job that finds pages with a workflow whose global model version content property is
 * below 5, and asks the data extractor to rebuild all content properties on each of them. runJob
 * first runs the search with a permission exemption, then updates the found page ids inside one
 * transaction and checks for cancellation before each page. Only one search page of at most 100
 * results is read, so matching pages beyond it are not reached in that run.
 */
package com.brineren.confluence.workflow.parameter.job;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.util.OverridePermissionsUtil;
import com.brineren.confluence.util.PluginContainerManager;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("jCPUpdaterJob")
public class JCPUpdaterJob implements JobRunner {
    private static final Logger log = LoggerFactory.getLogger(JCPUpdaterJob.class);
    /**
     * Page size of the single search request, and so the most pages one run can update.
     */
    private static final int CQL_BATCH_SIZE = 100;
    private static final int TARGET_GLOBAL_CONTENT_PROPERTY_MODEL_VERSION = 5;
    /**
     * With the target of 5 concatenated in, the query matches pages flagged as having a workflow
     * whose version property is below 5.
     */
    private static final String CQL_PENDING_PAGES_QUERY = "awphasworkflow=true AND content.property[comalaworkflowsglobalmodelversion].version<" + TARGET_GLOBAL_CONTENT_PROPERTY_MODEL_VERSION;

    private final TransactionTemplate transactionTemplate;
    private final PageManager pageManager;
    private final CQLSearchService cqlSearchService;
    private final DataExtractorManager dataExtractorManager;
    private final OverridePermissionsUtil overridePermissionsUtil;

    public JCPUpdaterJob(@ComponentImport TransactionTemplate transactionTemplate,
                         @ComponentImport PageManager pageManager,
                         @ComponentImport CQLSearchService cqlSearchService,
                         DataExtractorManager dataExtractorManager,
                         OverridePermissionsUtil overridePermissionsUtil) {
        this.transactionTemplate = transactionTemplate;
        this.pageManager = pageManager;
        this.cqlSearchService = cqlSearchService;
        this.dataExtractorManager = dataExtractorManager;
        this.overridePermissionsUtil = overridePermissionsUtil;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        if(log.isDebugEnabled()) log.debug("JCPUpdaterJob starting");
        try {
            // Runs before any injected service is used.
            PluginContainerManager.autowireComponent(this);
            // The search runs through executeWithExemption, and a null result from it is reported
            // as a failed permissions check.
            Set<Long> updatePages = overridePermissionsUtil.executeWithExemption(this::getPagesWithoutWorkflowParamsJCP);
            if(updatePages==null)
                return JobRunnerResponse.failed("JCPUpdaterJob failed during permissions check.");
            if(log.isInfoEnabled()) log.info("updating all JCP: ({} pages found)", updatePages.size());
            if(updatePages.isEmpty())
                return JobRunnerResponse.success("JCPUpdaterJob did not find any pages to update.");
            // All page updates share one transaction, and the value the callback returns becomes
            // the job response.
            return transactionTemplate.execute(() -> {
                for(Long pageId: updatePages) {
                    // Cancellation is checked only between pages, so a page already being updated
                    // is finished first.
                    if(jobRunnerRequest.isCancellationRequested())
                        return JobRunnerResponse.aborted("Job cancelled.");
                    if(log.isInfoEnabled()) log.info("updating all JCP for page:{}", pageId);
                    dataExtractorManager.updateAllContentProperties(pageManager.getById(pageId));
                }
                return JobRunnerResponse.success("JCPUpdaterJob finished successfully.");
            });
        } catch (Exception | Error e) {
            log.error("Error in workflow parameters update job", e);
            return JobRunnerResponse.failed("Job failed.");
        }
    }

    /**
     * Reads the first CQL_BATCH_SIZE results from offset 0 with no expansions and returns their
     * ids as longs. A null response gives an empty set.
     */
    private Set<Long> getPagesWithoutWorkflowParamsJCP() {
        PageResponse<Content> results = cqlSearchService.searchContent(CQL_PENDING_PAGES_QUERY, new SimplePageRequest(0, CQL_BATCH_SIZE), new Expansion[0]);
        if (Objects.isNull(results))
            return new HashSet<>();
        return results.getResults().stream().map(content -> content.getId().asLong()).collect(Collectors.toSet());
    }
}
