// Stand-in for the host type com.atlassian.migration.app.check.MigrationPlanContext (App Migration
// Platform): the plan a pre-migration check runs for.
package com.atlassian.migration.app.check;

import java.util.Set;

public class MigrationPlanContext {
    private final String planName;
    private final Set<Container> containers;

    public MigrationPlanContext(String planName, Set<Container> containers) {
        this.planName = planName;
        this.containers = containers;
    }

    public String getPlanName() {
        return planName;
    }

    public Set<Container> getContainers() {
        return containers;
    }
}
