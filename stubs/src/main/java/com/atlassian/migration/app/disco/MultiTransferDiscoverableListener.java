// Stand-in for the host type com.atlassian.migration.app.disco.MultiTransferDiscoverableListener (App
// Migration Platform): a migration listener whose data moves in several named transfers.
package com.atlassian.migration.app.disco;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;

import java.util.Set;

public interface MultiTransferDiscoverableListener {
    void onStartAppMigration(AppCloudMigrationGateway gateway, TransferInfo transferInfo, MigrationDetailsV1 migrationDetails);

    Set<TransferDefinition> getTransferDefinitions();

    String getCloudAppKey();

    String getServerAppKey();

    Set<AccessScope> getDataAccessScopes();
}
