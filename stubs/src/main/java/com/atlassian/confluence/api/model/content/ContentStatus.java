// Stand-in for the host type com.atlassian.confluence.api.model.content.ContentStatus: current, draft or trashed.
package com.atlassian.confluence.api.model.content;

public class ContentStatus {
    public static final ContentStatus CURRENT = new ContentStatus("current");
    public static final ContentStatus DRAFT = new ContentStatus("draft");
    public static final ContentStatus TRASHED = new ContentStatus("trashed");

    private final String value;

    private ContentStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
