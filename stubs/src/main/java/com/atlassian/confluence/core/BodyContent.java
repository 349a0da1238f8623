// Stand-in for the host type com.atlassian.confluence.core.BodyContent: the body of a content entity and its format.
package com.atlassian.confluence.core;

public class BodyContent {
    private ContentEntityObject content;
    private String body;
    private BodyType bodyType;

    public BodyContent() { this(null, "", BodyType.XHTML); }
    public BodyContent(ContentEntityObject content, String body, BodyType bodyType) {
        this.content = content;
        this.body = body;
        this.bodyType = bodyType;
    }
    public BodyContent(BodyContent other) { this(other.content, other.body, other.bodyType); }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public BodyType getBodyType() { return bodyType; }
    public ContentEntityObject getContent() { return content; }
    public void setContent(ContentEntityObject content) { this.content = content; }
}
