/*
 * Maps local content to the type names of the remote REST API: a BlogPost becomes blogpost, and
 * every other AbstractPage becomes page. isPage tests a type string received from the remote side.
 */
package com.brineren.confluence.remotepublishing.utils.enums;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;

/**
 * The remote content types, named as the REST API names them.
 */
public enum ConfluenceContentType {
    PAGE("page"),
    BLOGPOST("blogpost");

    private final String contentTypeName;

    ConfluenceContentType(String contentTypeName) {
        this.contentTypeName = contentTypeName;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public static ConfluenceContentType getTypeFromAbstractPage(AbstractPage page) {
        return page instanceof BlogPost ? BLOGPOST : PAGE;
    }

    public static boolean isPage(String type) {
        // equals is called on the constant, so a null or unknown type gives false rather than an
        // exception.
        return PAGE.contentTypeName.equals(type);
    }
}
