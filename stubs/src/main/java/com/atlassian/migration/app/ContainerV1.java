// Stand-in for the host type com.atlassian.migration.app.ContainerV1 (App Migration Platform): a
// migrated container (e.g. a space).
package com.atlassian.migration.app;

public abstract class ContainerV1 {
    public abstract ContainerType getType();
}
