// Stand-in for the host type com.atlassian.confluence.api.model.content.Content: a page, blog post, ... as the API
// shows it, with the parts that were expanded (space, history, version, metadata).
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.Map;

public class Content {
    private final ContentId id;
    private final ContentType type;
    private final String title;
    private final Space space;
    private final History history;
    private final Version version;
    private final Map<String, Object> metadata;

    public Content(ContentId id, ContentType type, String title, Space space, History history, Version version,
                   Map<String, Object> metadata) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.space = space;
        this.history = history;
        this.version = version;
        this.metadata = metadata;
    }
    public static ContentBuilder builder() { return new ContentBuilder(); }
    public ContentId getId() { return id; }
    public ContentType getType() { return type; }
    public String getTitle() { return title; }
    public Space getSpace() { return space; }
    public History getHistory() { return history; }
    public Version getVersion() { return version; }
    public Map<String, Object> getMetadata() { return metadata; }
    private ContentStatus status;
    private Content parent;
    private ContentBody body;
    private java.util.List<Content> ancestors = new java.util.ArrayList<>();
    public ContentStatus getStatus() { return status; }
    public Content getParent() { return parent; }
    public ContentBody getBody() { return body; }
    public java.util.List<Content> getAncestors() { return ancestors; }

    public static class ContentBuilder {
        private ContentId id;
        private ContentType type;
        private String title;
        private Space space;
        private History history;
        private Version version;
        private Map<String, Object> metadata;

        public ContentBuilder id(ContentId id) { this.id = id; return this; }
        public ContentBuilder type(ContentType type) { this.type = type; return this; }
        public ContentBuilder title(String title) { this.title = title; return this; }
        public ContentBuilder space(Space space) { this.space = space; return this; }
        public ContentBuilder history(History history) { this.history = history; return this; }
        public ContentBuilder version(Version version) { this.version = version; return this; }
        public ContentBuilder metadata(Map<String, Object> metadata) { this.metadata = metadata; return this; }
        private ContentStatus status;
        private Content parent;
        private ContentBody body;
        private java.util.List<Content> ancestors = new java.util.ArrayList<>();
        public ContentBuilder status(ContentStatus status) { this.status = status; return this; }
        public ContentBuilder parent(Content parent) { this.parent = parent; return this; }
        public ContentBuilder body(ContentBody body) { this.body = body; return this; }
        public ContentBuilder ancestors(java.util.List<Content> ancestors) { this.ancestors = new java.util.ArrayList<>(ancestors); return this; }
        /** The space by its key only. */
        public ContentBuilder space(String spaceKey) { this.space = new Space(0, spaceKey, null); return this; }
        public Content build() {
            Content content = new Content(id, type, title, space, history, version, metadata);
            content.status = status;
            content.parent = parent;
            content.body = body;
            content.ancestors = ancestors;
            return content;
        }
    }
}
