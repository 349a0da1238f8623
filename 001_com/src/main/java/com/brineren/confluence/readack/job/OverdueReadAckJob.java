/*
 * Runs as a scheduled job that finds pages whose read acknowledgements are overdue, and switches
 * each one whose stored read-ack config is still pending to overdue, then sends the overdue
 * notification. runJob first reads the overdue page ids in one transaction. It then handles each
 * page in its own transaction, so pages that were already processed keep their changes if a later
 * page fails or the job is cancelled. A thread-local flag marks the whole run as the expiry job
 * and is always cleared when runJob returns.
 */
package com.brineren.confluence.readack.job;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("overdueReadAckJob")
public class OverdueReadAckJob implements JobRunner {

    private static final Logger log = LoggerFactory.getLogger(OverdueReadAckJob.class);

    private final TransactionTemplate transactionTemplate;
    private final ReadAckConfigManager readAckConfigManager;
    private final ReadAckRecordAccessor readAckRecordAccessor;
    private final PageManager pageManager;

    public OverdueReadAckJob(@ComponentImport TransactionTemplate transactionTemplate,
                             ReadAckConfigManager readAckConfigManager,
                             ReadAckRecordAccessor readAckRecordAccessor,
                             @ComponentImport PageManager pageManager) {
        this.transactionTemplate = transactionTemplate;
        this.readAckConfigManager = readAckConfigManager;
        this.readAckRecordAccessor = readAckRecordAccessor;
        this.pageManager = pageManager;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        if (log.isDebugEnabled()) {
            log.debug("OverdueReadAckJob starting");
        }

        // The flag is set before the try block, and the finally block clears it on every exit
        // path: success, failure, and the early return on cancellation.
        WorkflowAuthenticatedUserThreadLocal.setInExpiryJob(true);

        try {
            // Autowires this instance through PluginContainerManager before any injected field is
            // used.
            PluginContainerManager.autowireComponent(this);
            List<Long> pageIds = transactionTemplate.execute(() -> readAckRecordAccessor.getOverduePages());

            // An empty id list skips the loop and the job reports success.
            if (pageIds.size() > 0) {
                for (Long pageId : pageIds) {
                    // Cancellation is checked before each page. Pages handled earlier stay
                    // committed, the remaining ones are left unprocessed, and the finally block
                    // still runs.
                    if (request.isCancellationRequested()) {
                        return JobRunnerResponse.aborted("Job cancelled.");
                    }

                    transactionTemplate.execute(() -> {
                        AbstractPage page = pageManager.getAbstractPage(pageId);
                        if (page != null) {
                            try {
                                ReadAckConfig readAckConfig = readAckConfigManager.loadReadAckConfig(page);
                                if (readAckConfig != null) {
                                    // Only a config whose page status is PENDING is changed; any
                                    // other status leaves the page untouched.
                                    if (readAckConfig.status.equals(ReadAckStatusType.PageStatusType.PENDING)) {
                                        // The page is marked overdue before the notification is
                                        // sent. If marking throws ReadAckException, no
                                        // notification goes out for that page.
                                        readAckConfigManager.setReadAckAsOverdue(page, readAckConfig);
                                        readAckConfigManager.sendNotificationOverdue(page);
                                    }
                                } else {
                                    log.debug("Read Ack config for page " + pageId + " entry does not exist. Consider purging old ReadAck records.");
                                }
                            } catch (ReadAckException e) {
                                log.error(e.getMessage());
                            }
                        } else {
                            log.debug("Page " + pageId + " does not exist. Consider purging old ReadAck records");
                        }

                        // The transaction callback has to return a value; nothing is needed, so it
                        // returns null.
                        return null;
                    });
                }
            }
        } catch (Exception e) {
            log.error("Exception at OverdueReadAckJob", e);
            return JobRunnerResponse.failed("Job failed.");
        } finally {
            WorkflowAuthenticatedUserThreadLocal.setInExpiryJob(false);
        }

        return JobRunnerResponse.success("Job finished successfully.");
    }
}
