// Stand-in for the host type com.atlassian.migration.app.disco.TransferDefinition (App Migration
// Platform): a named transfer an app declares, and the transfers that must run before it.
package com.atlassian.migration.app.disco;

import java.util.Set;

public class TransferDefinition {
    private final String name;
    private final boolean optional;
    private final Set<String> dependsOn;

    public TransferDefinition(String name, boolean optional, Set<String> dependsOn) {
        this.name = name;
        this.optional = optional;
        this.dependsOn = dependsOn;
    }

    public String getName() {
        return name;
    }

    public boolean isOptional() {
        return optional;
    }

}
