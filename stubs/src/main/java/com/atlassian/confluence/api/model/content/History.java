// Stand-in for the host type com.atlassian.confluence.api.model.content.History: who created a content and when,
// and its last version.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.reference.Reference;

import org.joda.time.DateTime;

public class History {
    private final Person createdBy;
    private final DateTime createdDate;
    private final Reference<Version> lastUpdatedRef;

    public History(Person createdBy, DateTime createdDate, Version lastUpdated) {
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        this.lastUpdatedRef = Reference.to(lastUpdated);
    }
    public Person getCreatedBy() { return createdBy; }
    public DateTime getCreatedDate() { return createdDate; }
    public Reference<Version> getLastUpdatedRef() { return lastUpdatedRef; }
    public Version getLastUpdated() { return lastUpdatedRef.get(); }
}
