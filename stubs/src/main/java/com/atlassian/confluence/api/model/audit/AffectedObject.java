// Stand-in for the host type com.atlassian.confluence.api.model.audit.AffectedObject: an object an audit record is
// about (name and type).
package com.atlassian.confluence.api.model.audit;

public class AffectedObject {
    private final String name;
    private final String objectType;

    private AffectedObject(String name, String objectType) {
        this.name = name;
        this.objectType = objectType;
    }
    public static Builder builder() { return new Builder(); }
    public String getName() { return name; }
    public String getObjectType() { return objectType; }

    public static class Builder {
        private String name;
        private String objectType;

        public Builder name(String name) { this.name = name; return this; }
        public Builder objectType(String objectType) { this.objectType = objectType; return this; }
        public AffectedObject build() { return new AffectedObject(name, objectType); }
    }
}
