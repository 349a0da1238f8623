// Stand-in for the host type com.atlassian.migration.app.ContainerType (App Migration Platform): the
// kinds of migrated containers.
package com.atlassian.migration.app;

public enum ContainerType {
    ConfluenceSpace
}
