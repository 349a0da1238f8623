// Stand-in for the host type com.atlassian.confluence.api.model.content.ContentType: page, blogpost, comment,
// attachment.
package com.atlassian.confluence.api.model.content;

public final class ContentType {
    public static final ContentType PAGE = new ContentType("page");
    public static final ContentType BLOG_POST = new ContentType("blogpost");
    public static final ContentType COMMENT = new ContentType("comment");
    public static final ContentType ATTACHMENT = new ContentType("attachment");

    private final String type;

    private ContentType(String type) { this.type = type; }
    public static ContentType valueOf(String type) {
        for (ContentType t : new ContentType[]{PAGE, BLOG_POST, COMMENT, ATTACHMENT}) if (t.type.equals(type)) return t;
        return new ContentType(type);
    }
    public String getType() { return type; }
    @Override public String toString() { return type; }
    @Override public boolean equals(Object o) { return o instanceof ContentType && ((ContentType) o).type.equals(type); }
    @Override public int hashCode() { return type.hashCode(); }
}
