// Stand-in for the host type com.atlassian.confluence.api.model.content.ContentBody: a body in one representation.
package com.atlassian.confluence.api.model.content;

public class ContentBody {
    private final ContentRepresentation representation;
    private final String value;

    public ContentBody(ContentRepresentation representation, String value) {
        this.representation = representation;
        this.value = value;
    }

    public ContentRepresentation getRepresentation() {
        return representation;
    }

    public String getValue() {
        return value;
    }
}
