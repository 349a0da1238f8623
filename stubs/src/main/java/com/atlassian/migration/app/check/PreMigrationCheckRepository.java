// Stand-in for the host type com.atlassian.migration.app.check.PreMigrationCheckRepository (App
// Migration Platform): the pre-migration checks an app offers, found among the exported services.
package com.atlassian.migration.app.check;

import java.util.Set;

public interface PreMigrationCheckRepository {
    Set<CheckSpec> getAvailableChecks();

    CheckResult executeCheck(String checkId, MigrationPlanContext context);
}
