// Stand-in for the host type com.atlassian.confluence.api.model.content.JsonContentProperty: a JSON property
// stored on a content, by key.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.reference.Reference;

public class JsonContentProperty {
    private final Reference<Content> content;
    private final String key;
    private final JsonString value;

    public JsonContentProperty(Reference<Content> content, String key, JsonString value) {
        this.content = content;
        this.key = key;
        this.value = value;
    }
    public static ContentPropertyBuilder builder() { return new ContentPropertyBuilder(); }
    public Content getContent() { return content == null ? null : content.get(); }
    public String getKey() { return key; }
    public JsonString getValue() { return value; }
    private Version version;
    /** The version of the property (null until the store gives it one). */
    public Version getVersion() { return version; }
    public void setVersion(Version version) { this.version = version; }

    public static class ContentPropertyBuilder {
        private Reference<Content> content;
        private String key;
        private JsonString value;

        public ContentPropertyBuilder content(Content content) { this.content = Reference.to(content); return this; }
        public ContentPropertyBuilder content(Reference<Content> content) { this.content = content; return this; }
        public ContentPropertyBuilder key(String key) { this.key = key; return this; }
        public ContentPropertyBuilder value(JsonString value) { this.value = value; return this; }
        public JsonContentProperty build() { return new JsonContentProperty(content, key, value); }
    }
}
