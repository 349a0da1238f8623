// Stand-in for the host type com.atlassian.confluence.api.model.Expansion: a property of a REST/API model to fill
// in (e.g. "metadata"), with the expansions below it ("metadata.properties.x").
package com.atlassian.confluence.api.model;

public class Expansion {
    private final String propertyName;
    private final Expansion[] subExpansions;

    public Expansion(String propertyName) { this(propertyName, new Expansion[0]); }
    public Expansion(String propertyName, Expansion[] subExpansions) {
        this.propertyName = propertyName;
        this.subExpansions = subExpansions;
    }
    public String getPropertyName() { return propertyName; }
    public Expansion[] getSubExpansions() { return subExpansions; }
    @Override public String toString() { return propertyName; }
}
