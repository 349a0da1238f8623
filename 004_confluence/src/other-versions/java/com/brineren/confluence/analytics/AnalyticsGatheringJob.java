/*
 * Scheduled job runner that asks the analytics manager whether analytics can be resolved and, if
 * so, resolves them inside a transaction. The returned response tells the scheduler the outcome:
 * aborted when cancellation was already requested, failed on an exception, and success otherwise,
 * even when nothing needed resolving. Errors are rethrown rather than reported in a response.
 */
package com.brineren.confluence.analytics;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.spring.container.ContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AnalyticsGatheringJob implements JobRunner {

	private static final Logger log = LoggerFactory.getLogger(AnalyticsGatheringJob.class);
	protected TransactionTemplate transactionTemplate;
	protected AnalyticsManager analyticsManager;

	public AnalyticsGatheringJob(@ComponentImport TransactionTemplate transactionTemplate,
			AnalyticsManager analyticsManager) {
		this.transactionTemplate = transactionTemplate;
		this.analyticsManager = analyticsManager;
	}


	public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
		log.debug("AnalyticsGatheringJob starting");

		// Cancellation is checked once, before any work; a request to cancel that arrives later
		// does not stop the job.
		if (jobRunnerRequest.isCancellationRequested()) {
			return JobRunnerResponse.aborted("Job cancelled.");
		}

		try {
			if (analyticsManager.canResolveAnalytics()) {
				// Autowiring runs only on the path that does work, and always before the
				// transaction starts.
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
			throw e;
		}

		// Reached only when no Exception or Error was caught, so the scheduler records success.
		return JobRunnerResponse.success("Job finished successfully.");
    }

}
