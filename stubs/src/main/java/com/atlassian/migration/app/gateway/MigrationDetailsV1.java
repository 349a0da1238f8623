// Stand-in for the host type com.atlassian.migration.app.gateway.MigrationDetailsV1 (App Migration
// Platform): the migration being run (id, name, cloud site).
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {
    private final String migrationId;
    private final String name;
    private final String cloudUrl;

    public MigrationDetailsV1(String migrationId, String name, String cloudUrl) {
        this.migrationId = migrationId;
        this.name = name;
        this.cloudUrl = cloudUrl;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public String getName() {
        return name;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }
}
