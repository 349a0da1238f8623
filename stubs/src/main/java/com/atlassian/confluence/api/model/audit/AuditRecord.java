// Stand-in for the host type com.atlassian.confluence.api.model.audit.AuditRecord: an entry of Confluence's audit
// log (who, when, what, the values changed and the objects affected).
package com.atlassian.confluence.api.model.audit;

import com.atlassian.confluence.api.model.people.User;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class AuditRecord {
    private final User author;
    private final String remoteAddress;
    private final DateTime createdDate;
    private final String summary;
    private final String description;
    private final String category;
    private final boolean sysAdmin;
    private final AffectedObject affectedObject;
    private final List<ChangedValue> changedValues;
    private final Set<AffectedObject> associatedObjects;

    private AuditRecord(Builder b) {
        this.author = b.author;
        this.remoteAddress = b.remoteAddress;
        this.createdDate = b.createdDate;
        this.summary = b.summary;
        this.description = b.description;
        this.category = b.category;
        this.sysAdmin = b.sysAdmin;
        this.affectedObject = b.affectedObject;
        this.changedValues = b.changedValues;
        this.associatedObjects = b.associatedObjects;
    }
    public static Builder builder() { return new Builder(); }
    public User getAuthor() { return author; }
    public String getRemoteAddress() { return remoteAddress; }
    public DateTime getCreatedDate() { return createdDate; }
    public String getSummary() { return summary; }
    public String getDescription() { return description; }
    public String getCategory() { return category; }
    public boolean isSysAdmin() { return sysAdmin; }
    public AffectedObject getAffectedObject() { return affectedObject; }
    public List<ChangedValue> getChangedValues() { return changedValues; }
    public Set<AffectedObject> getAssociatedObjects() { return associatedObjects; }

    public static class Builder {
        private User author;
        private String remoteAddress;
        private DateTime createdDate;
        private String summary;
        private String description;
        private String category;
        private boolean sysAdmin;
        private AffectedObject affectedObject;
        private List<ChangedValue> changedValues = Collections.emptyList();
        private Set<AffectedObject> associatedObjects = Collections.emptySet();

        public Builder author(User author) { this.author = author; return this; }
        public Builder remoteAddress(String remoteAddress) { this.remoteAddress = remoteAddress; return this; }
        public Builder createdDate(DateTime createdDate) { this.createdDate = createdDate; return this; }
        public Builder summary(String summary) { this.summary = summary; return this; }
        public Builder description(String description) { this.description = description; return this; }
        public Builder category(String category) { this.category = category; return this; }
        public Builder isSysAdmin(boolean sysAdmin) { this.sysAdmin = sysAdmin; return this; }
        public Builder affectedObject(AffectedObject affectedObject) { this.affectedObject = affectedObject; return this; }
        public Builder changedValues(Collection<ChangedValue> values) { this.changedValues = List.copyOf(values); return this; }
        public Builder associatedObjects(Collection<AffectedObject> objects) { this.associatedObjects = Set.copyOf(objects); return this; }
        public AuditRecord build() { return new AuditRecord(this); }
    }
}
