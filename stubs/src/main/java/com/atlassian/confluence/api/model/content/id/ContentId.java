// Stand-in for the host type com.atlassian.confluence.api.model.content.id.ContentId: the id of a content entity.
package com.atlassian.confluence.api.model.content.id;

public final class ContentId {
    private final long id;

    private ContentId(long id) { this.id = id; }
    public static ContentId of(long id) { return new ContentId(id); }
    public static ContentId valueOf(String id) { return new ContentId(Long.parseLong(id)); }
    public long asLong() { return id; }
    public String serialise() { return String.valueOf(id); }
    @Override public String toString() { return String.valueOf(id); }
    @Override public boolean equals(Object o) { return o instanceof ContentId && ((ContentId) o).id == id; }
    @Override public int hashCode() { return Long.hashCode(id); }
}
