/*
 * Adds rerun handling to the workflows cloud migration listener. A rerun event is logged and then
 * handled as a fresh start, by calling the inherited onStartAppMigration with the rerun transfer
 * id in place of a transfer id. Every collaborator comes in through the constructor and is passed
 * straight to the parent constructor. This class keeps no state of its own beyond its logger.
 */
package com.brineren.confluence.cloud.migration.usecases.listener;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.RerunnableDiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.cloud.migration.usecases.contracts.MigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.license.ComalaDocumentAppManager;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.WorkflowService;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A Spring component exported as a service; implementing RerunnableDiscoverableListener adds the
 * rerun callback on top of the inherited start handling.
 */
@Component
@ExportAsService
public class WorkflowsRerunCloudMigrationListener extends WorkflowsCloudMigrationListener implements RerunnableDiscoverableListener {

    private static final Logger log = LoggerFactory.getLogger(WorkflowsRerunCloudMigrationListener.class);

    public WorkflowsRerunCloudMigrationListener(
        PluginLicenseManager pluginLicenseManager,
        Presenter<File> fileJsonPresenter,
        Presenter<String> jsonPresenter,
        List<MigrationProcessor> migrationProcessors,
        ComalaDocumentAppManager comalaDocumentAppManager,
        WorkflowService workflowService,
        ReadWriteTransactionService readWriteTransactionService) {
        // The argument order differs from this constructor's own: the parent takes the document
        // app manager before the processor list.
        super(pluginLicenseManager, fileJsonPresenter, jsonPresenter, comalaDocumentAppManager, migrationProcessors, workflowService, readWriteTransactionService);

    }

    @Override
    public void onRerunAppMigration(AppCloudMigrationGateway gateway, String originalTransferId, String rerunTransferId, MigrationDetailsV1 migrationDetails) {
        // a rerun starts the migration again under the rerun transfer id
        log.info("Re-running migration with original transferId: {}, rerun transferId: {}", originalTransferId, rerunTransferId);
        // originalTransferId goes no further than the log line; migrationDetails is handed on
        // unchanged.
        onStartAppMigration(gateway, rerunTransferId, migrationDetails);
    }
}
