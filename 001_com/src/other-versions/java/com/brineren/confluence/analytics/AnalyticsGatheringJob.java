/*
 * Scheduled job runner that refreshes the stored analytics snapshot. It returns an aborted
 * response at once if cancellation was requested. Otherwise it checks whether analytics are
 * enabled and, if so, has the manager recompute and store the statistics inside a transaction. Any
 * exception or error is logged and turned into a failed response, so the scheduler receives an
 * outcome rather than a thrown throwable.
 */
package com.brineren.confluence.analytics;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.spring.container.ContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsGatheringJob implements JobRunner {

    private static final Logger log = LoggerFactory.getLogger(AnalyticsGatheringJob.class);

    protected TransactionTemplate transactionTemplate;
    protected AnalyticsManager analyticsManager;

    public AnalyticsGatheringJob(TransactionTemplate transactionTemplate, AnalyticsManager analyticsManager) {
        this.transactionTemplate = transactionTemplate;
        this.analyticsManager = analyticsManager;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        log.debug("AnalyticsGatheringJob starting");
        if (request.isCancellationRequested()) {
            return JobRunnerResponse.aborted("Job cancelled.");
        }
        try {
            if (analyticsManager.isEnabled()) {
                // Has the Spring container autowire this instance before the transactional call
                // runs.
                ContainerManager.autowireComponent(this);
                transactionTemplate.execute(() -> {
                        analyticsManager.resolveAnalytics();
                        return null;
                });
            }
        } catch (Exception e) {
            log.error("Generic exception at AnalyticsGatheringJob", e);
            e.printStackTrace();
            return JobRunnerResponse.failed(e);
        } catch (Error e) {
            log.error("Generic error at AnalyticsGatheringJob", e);
            e.printStackTrace();
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success("Job finished successfully.");
    }
}
