// Stand-in for the App Migration Platform (the host plug-in that runs app migrations): starts a transfer of every
// migration listener the plug-ins export, for the spaces chosen, with a gateway to the migration service at the URL
// of the setting standin.outgoing, plus /migration (by default the host's own /standin/outgoing/migration).
package com.atlassian.migration.app;

import com.atlassian.migration.app.disco.MultiTransferDiscoverableListener;
import com.atlassian.migration.app.disco.TransferDefinition;
import com.atlassian.migration.app.disco.TransferInfo;
import com.atlassian.migration.app.gateway.HttpAppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import org.springframework.context.ApplicationContext;
import standin.HostService;
import standin.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@HostService({"appMigrationPlatform"})
public class AppMigrationPlatform {
    private final ApplicationContext hostContext;
    private final Settings settings;

    public AppMigrationPlatform(ApplicationContext hostContext, Settings settings) {
        this.hostContext = hostContext;
        this.settings = settings;
    }

    /** Runs the named transfer of each listener that declares it; answers the transfer ids started. */
    public List<UUID> migrate(String transferName, List<String> spaceKeys) {
        String url = settings.get("standin.outgoing") + "/migration";
        List<UUID> started = new ArrayList<>();
        for (MultiTransferDiscoverableListener listener : hostContext.getBeansOfType(MultiTransferDiscoverableListener.class).values()) {
            if (listener.getTransferDefinitions().stream().map(TransferDefinition::getName).noneMatch(transferName::equals)) continue;
            UUID transferId = UUID.randomUUID();
            listener.onStartAppMigration(new HttpAppCloudMigrationGateway(url, spaceKeys), new TransferInfo(transferId, transferName),
                    new MigrationDetailsV1(UUID.randomUUID().toString(), "Stand-in migration", settings.get("standin.migration.cloudUrl", "https://cloud.invalid")));
            started.add(transferId);
        }
        return started;
    }
}
