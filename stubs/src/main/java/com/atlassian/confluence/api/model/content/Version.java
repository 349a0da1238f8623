// Stand-in for the host type com.atlassian.confluence.api.model.content.Version: a version of a content: who made
// it, when, its number.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.people.Person;

import org.joda.time.DateTime;

public class Version {
    private final Person by;
    private final DateTime when;
    private final int number;

    public Version(Person by, DateTime when, int number) {
        this.by = by;
        this.when = when;
        this.number = number;
    }
    public Person getBy() { return by; }
    public DateTime getWhen() { return when; }
    public int getNumber() { return number; }
}
