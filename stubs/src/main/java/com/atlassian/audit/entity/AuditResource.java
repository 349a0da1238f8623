// Stand-in for the host type com.atlassian.audit.entity.AuditResource: an object an audit event affects
// (name, type, link and id).
package com.atlassian.audit.entity;

public class AuditResource {

    private final String name;
    private final String type;
    private final String uri;
    private final String id;

    private AuditResource(String name, String type, String uri, String id) {
        this.name = name;
        this.type = type;
        this.uri = uri;
        this.id = id;
    }

    public static Builder builder(String name, String type) {
        return new Builder(name, type);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public String getId() {
        return id;
    }

    public static class Builder {
        private final String name;
        private final String type;
        private String uri;
        private String id;

        private Builder(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public AuditResource build() {
            return new AuditResource(name, type, uri, id);
        }
    }
}
