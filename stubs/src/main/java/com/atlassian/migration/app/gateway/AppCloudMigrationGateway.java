// Stand-in for the host type com.atlassian.migration.app.gateway.AppCloudMigrationGateway (App
// Migration Platform): what an app's migration listener may ask of the platform: the containers and id
// mappings of a transfer, and a stream to upload app data under a label.
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public interface AppCloudMigrationGateway {
    PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize);

    PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize);

    Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids);

    OutputStream createAppData(String transferId, String label);

    /** The app data of the transfer without a label. */
    default OutputStream createAppData(String transferId) { return createAppData(transferId, null); }
}
