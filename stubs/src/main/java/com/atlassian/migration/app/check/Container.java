// Stand-in for the host type com.atlassian.migration.app.check.Container (App Migration Platform): a
// container (a space, by key) selected in a migration plan.
package com.atlassian.migration.app.check;

public class Container {
    private final String id;

    public Container(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
