// Stand-in for the host type com.atlassian.plugin.elements.ResourceLocation: where a plug-in resource lies.
package com.atlassian.plugin.elements;

public class ResourceLocation {
    private final String location;
    private final String name;
    private final String type;
    private final String contentType;

    /**
     * Unlike the real class, no content or parameters are kept here.
     */
    public ResourceLocation(String location, String name, String type, String contentType) {
        this.location = location;
        this.name = name;
        this.type = type;
        this.contentType = contentType;
    }

    public String getLocation() { return location; }

    public String getName() { return name; }

    public String getType() { return type; }

    public String getContentType() { return contentType; }
}
