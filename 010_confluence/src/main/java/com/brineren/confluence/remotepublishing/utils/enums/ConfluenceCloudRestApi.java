/*
 * Endpoints of the Cloud v2 API, written as MessageFormat patterns. {0} is a content or attachment
 * id, except in GET_SPACES, where it is the space keys, and in PAGE_CONTENT_EXIST, where {0} is
 * the space id and {1} the title.
 */
package com.brineren.confluence.remotepublishing.utils.enums;

/**
 * Endpoints of the Confluence Cloud REST API v2, relative to the site's /wiki base URL.
 */
public enum ConfluenceCloudRestApi implements ConfluenceRestAPI {
    CREATE_BLOG_POST("/api/v2/blogposts"),
    CREATE_PAGE("/api/v2/pages"),
    DELETE_ATTACHMENT("/api/v2/attachments/{0}"),
    DELETE_BLOGPOST("/api/v2/blogposts/{0}"),
    /**
     * This is the DELETE_BLOGPOST path with purge=true, which in the v2 API removes an item that
     * is already in the trash for good. DELETE_PAGE_FROM_TRASH does the same for pages.
     */
    DELETE_BLOGPOST_FROM_TRASH("/api/v2/blogposts/{0}?purge=true"),
    DELETE_PAGE("/api/v2/pages/{0}"),
    DELETE_PAGE_FROM_TRASH("/api/v2/pages/{0}?purge=true"),
    /**
     * body-format=storage asks for the body in storage format; GET_PAGE asks the same.
     */
    GET_BLOGPOST("/api/v2/blogposts/{0}?body-format=storage"),
    GET_PAGE("/api/v2/pages/{0}?body-format=storage"),
    GET_SPACES("/api/v2/spaces?keys={0}"),
    PAGE_CONTENT_EXIST("/api/v2/spaces/{0}/pages?title={1}"),
    UPDATE_BLOGPOST("/api/v2/blogposts/{0}"),
    UPDATE_PAGE("/api/v2/pages/{0}");

    private final String url;

    ConfluenceCloudRestApi(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
