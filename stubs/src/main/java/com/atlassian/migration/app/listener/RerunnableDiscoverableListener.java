// Stand-in for the host type com.atlassian.migration.app.listener.RerunnableDiscoverableListener (App
// Migration Platform): a migration listener that can re-send the data of an earlier transfer.
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;

public interface RerunnableDiscoverableListener {
    void onRerunAppMigration(AppCloudMigrationGateway gateway, String originalTransferId, String rerunTransferId,
                             MigrationDetailsV1 migrationDetails);
}
