// Stand-in for the host type com.atlassian.confluence.search.service.ContentTypeEnum: the kinds of content.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE("page"), BLOG("blogpost"), COMMENT("comment"), ATTACHMENT("attachment"), SPACE_DESCRIPTION("spacedesc"),
    PERSONAL_INFORMATION("userinfo"), SPACE("space"), CUSTOM("custom");

    private final String representation;

    ContentTypeEnum(String representation) { this.representation = representation; }

    public String getRepresentation() { return representation; }

    public String getTypeName() { return representation; }

    public static ContentTypeEnum getByRepresentation(String representation) {
        for (ContentTypeEnum type : values()) {
            if (type.representation.equals(representation)) return type;
        }
        return CUSTOM;
    }
}
