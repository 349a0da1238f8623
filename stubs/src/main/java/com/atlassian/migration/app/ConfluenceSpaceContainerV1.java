// Stand-in for the host type com.atlassian.migration.app.ConfluenceSpaceContainerV1 (App Migration
// Platform): a migrated space, by key.
package com.atlassian.migration.app;

public class ConfluenceSpaceContainerV1 extends ContainerV1 {
    private final String key;

    public ConfluenceSpaceContainerV1(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public ContainerType getType() {
        return ContainerType.ConfluenceSpace;
    }
}
