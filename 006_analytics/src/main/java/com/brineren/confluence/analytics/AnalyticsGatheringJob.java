/*
 * Scheduled job that recomputes the stored analytics stats. A run first honours a cancellation
 * request, then asks the manager whether collection is allowed and, if so, runs resolveAnalytics
 * inside a SAL transaction. Failures end as a failed scheduler response rather than propagating,
 * and a disabled manager still yields a success response with nothing written.
 */
package com.brineren.confluence.analytics;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.spring.container.ContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsGatheringJob implements JobRunner
{    
	private static final Logger log = LoggerFactory.getLogger(AnalyticsGatheringJob.class);
	protected TransactionTemplate transactionTemplate;
	protected AnalyticsManager analyticsManager;
	
    public AnalyticsGatheringJob(TransactionTemplate transactionTemplate, AnalyticsManager analyticsManager)
	{
		this.transactionTemplate = transactionTemplate;
		this.analyticsManager = analyticsManager;
	}

	public JobRunnerResponse runJob(JobRunnerRequest request) {
        log.debug("AnalyticsGatheringJob starting");
        // Checked before any work, so a cancelled run leaves the stored stats untouched.
        if (request.isCancellationRequested())
        {
            return JobRunnerResponse.aborted("Job cancelled.");
        }
     
        try
        {
            if (analyticsManager.canResolveAnalytics())
            {
                ContainerManager.autowireComponent(AnalyticsGatheringJob.this);

                // The callback must return a value, hence the null; computing the stats and
                // writing them to Bandana happen inside this one transaction.
                transactionTemplate.execute(() -> {
                    analyticsManager.resolveAnalytics();
                    return null;
                });
            }            
        } catch (Exception e) {
            // Every exception and error is logged and reported to the scheduler as a failed run.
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
