// Stand-in for the host type com.atlassian.audit.entity.AuditEvent: one entry of the audit log (type,
// changed values, affected objects, extra attributes).
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AuditEvent {

    private final AuditType type;
    private final List<ChangedValue> changedValues;
    private final List<AuditResource> affectedObjects;
    private final List<AuditAttribute> extraAttributes;

    private AuditEvent(AuditType type, List<ChangedValue> changedValues, List<AuditResource> affectedObjects,
                       List<AuditAttribute> extraAttributes) {
        this.type = type;
        this.changedValues = changedValues;
        this.affectedObjects = affectedObjects;
        this.extraAttributes = extraAttributes;
    }

    public static Builder builder(AuditType type) {
        return new Builder(type);
    }

    public AuditType getType() {
        return type;
    }

    public List<ChangedValue> getChangedValues() {
        return changedValues;
    }

    public static class Builder {
        private final AuditType type;
        private final List<ChangedValue> changedValues = new ArrayList<>();
        private final List<AuditResource> affectedObjects = new ArrayList<>();
        private final List<AuditAttribute> extraAttributes = new ArrayList<>();

        private Builder(AuditType type) {
            this.type = type;
        }

        public Builder changedValues(Collection<ChangedValue> values) {
            changedValues.addAll(values);
            return this;
        }

        public Builder affectedObjects(Collection<AuditResource> resources) {
            affectedObjects.addAll(resources);
            return this;
        }

        public Builder extraAttributes(Collection<AuditAttribute> attributes) {
            extraAttributes.addAll(attributes);
            return this;
        }

        public AuditEvent build() {
            return new AuditEvent(type, changedValues, affectedObjects, extraAttributes);
        }
    }
}
