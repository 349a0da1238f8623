/*
 * Audit record tied to a single space. The mapper turns it into one space resource when the space
 * is non-null.
 */
package com.brineren.confluence.workflow.audit.model;

import com.atlassian.confluence.spaces.Space;

import java.util.Date;
import java.util.Map;

public class SpaceAuditRecord extends AuditRecord {

    private Space space;

    /**
     * Map-based form with no description, used where changed values are listed.
     */
    public SpaceAuditRecord(Date created, String userKey, String eventName, Map<String, String> oldValues, Map<String, String> newValues, Space space) {
        super(created, userKey, eventName, oldValues, newValues);
        this.space = space;
    }

    public SpaceAuditRecord(Date created, String userKey, String eventName, String description, Space space) {
        super(created, userKey, eventName, description);
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }

    /**
     * Leaves all base fields null, including the event name.
     */
    public SpaceAuditRecord(Space space) {
        this.space = space;
    }

    public SpaceAuditRecord() {
    }
}
