/*
 * Reacts to a rerun of an app cloud migration by logging both transfer ids and then running the
 * inherited start-migration flow under the rerun transfer id. The constructor hands every
 * collaborator straight to the parent, which holds them and does the actual migration work, so
 * this class adds only the rerun entry point.
 */
package com.brineren.confluence.cloud.migration.usecases.listener;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.RerunnableDiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.cloud.migration.usecases.contracts.ContentMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.cloud.migration.usecases.contracts.SpaceMigrationProcessor;
import com.brineren.confluence.license.ComalaDocumentAppManager;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.WorkflowService;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registers the class as a Spring bean and exports it as an OSGi service, so other bundles can
 * look it up as a rerunnable listener.
 */
@Component
@ExportAsService
public class WorkflowsRerunCloudMigrationListener extends WorkflowsCloudMigrationListener implements RerunnableDiscoverableListener {

    /**
     * Kept separate from any parent logger, so the rerun message is logged under this class's
     * name.
     */
    private static final Logger log = LoggerFactory.getLogger(WorkflowsRerunCloudMigrationListener.class);

    public WorkflowsRerunCloudMigrationListener(
            PluginLicenseManager pluginLicenseManager,
            Presenter<File> fileJsonPresenter,
            Presenter<String> jsonPresenter,
            SpaceMigrationProcessor spaceMigrationProcessor,
            List<ContentMigrationProcessor> contentMigrationProcessor,
            ComalaDocumentAppManager comalaDocumentAppManager,
            WorkflowService workflowService,
            ReadWriteTransactionService readWriteTransactionService,
            GeneratePageActivityMigrationData pageActivityGeneratorUseCase
    ) {
        // The parent takes comalaDocumentAppManager before spaceMigrationProcessor, the reverse of
        // this constructor's parameter order, so keep the argument order matched to the parent's
        // signature when editing.
        super(
                pluginLicenseManager,
                fileJsonPresenter,
                jsonPresenter,
                comalaDocumentAppManager,
                spaceMigrationProcessor,
                contentMigrationProcessor,
                workflowService,
                readWriteTransactionService,
                pageActivityGeneratorUseCase
        );
    }
    /**
     * The gateway and the migration details pass through untouched, so any rerun-specific handling
     * has to happen here before the call to the start path.
     */
    @Override
    public void onRerunAppMigration(AppCloudMigrationGateway appCloudMigrationGateway, String originalTransferId, String rerunTransferId, MigrationDetailsV1 migrationDetailsV1) {
        log.info("Re-running migration with original transferId: {}, rerun transferId: {}", originalTransferId, rerunTransferId);
        // A rerun goes through the normal start path keyed by the rerun transfer id, so it
        // repeats the migration under that transfer. The original transfer id reaches only the log line above.
        onStartAppMigration(appCloudMigrationGateway, rerunTransferId, migrationDetailsV1);
    }
}
