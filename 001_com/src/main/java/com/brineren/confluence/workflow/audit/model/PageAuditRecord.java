/*
 * Audit record tied to a space and a piece of content. The mapper turns it into space and page
 * resources only when both are non-null.
 */
package com.brineren.confluence.workflow.audit.model;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.Date;

public class PageAuditRecord extends AuditRecord {

    private Space space;
    private ContentEntityObject content;

    /**
     * Passes only the description to the base class, so old and new maps stay null.
     */
    public PageAuditRecord(Date created, String userKey, String eventName, String description, Space space, ContentEntityObject content) {
        super(created, userKey, eventName, description);
        this.space = space;
        this.content = content;
    }

    public Space getSpace() {
        return space;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    /**
     * Leaves all base fields null, including the event name.
     */
    public PageAuditRecord(Space space, ContentEntityObject content) {
        this.space = space;
        this.content = content;
    }

    public PageAuditRecord() {
    }
}
