/*
 * Endpoints of the Server and Data Center v1 API, written as MessageFormat patterns in which {0}
 * is mostly a content id. CONTENT_EXIST takes the space key, the title and a type name such as
 * those of ConfluenceContentType. LOGIN, LOGOUT and MOVE_PAGE are web actions rather than REST
 * paths.
 */
package com.brineren.confluence.remotepublishing.utils.enums;

/**
 * Endpoints of the Confluence Server / Data Center REST API (v1), also used for labels, attachment
 * data and moves on Cloud.
 */
public enum ConfluenceDCRestApi implements ConfluenceRestAPI {
    LOGIN("/login.action"),
    LOGOUT("/logout.action"),
    CREATE_CONTENT("/rest/api/content/"),
    UPDATE_CONTENT("/rest/api/content/{0}"),
    /**
     * The title is inserted as given. Characters that are special in a query, such as &, rely on
     * the caller encoding the parameter.
     */
    CONTENT_EXIST("/rest/api/content?spaceKey={0}&title={1}&type={2}"),
    CONTENT_INFO("/rest/api/content/{0}?expand=version,space"),
    CONTENT_ANCESTORS("/rest/api/content/{0}?expand=ancestors"),
    CONTENT_VERSION("/rest/api/content?spaceKey={0}&title={1}&expand=version"),
    DELETE_CONTENT("/rest/api/content/{0}"),
    /**
     * In the v1 API, DELETE on content with status=trashed purges an item that is already in the
     * trash. A purge is therefore a DELETE_CONTENT followed by this call.
     */
    REMOVE_FROM_TRASH("/rest/api/content/{0}?status=trashed"),
    ADD_LABEL("/rest/api/content/{0}/label"),
    GET_LABEL("/rest/api/content/{0}/label"),
    REMOVE_LABEL("/rest/api/content/{0}/label/{1}"),
    CREATE_ATTACHMENT("/rest/api/content/{0}/child/attachment"),
    UPDATE_ATTACHMENT_PROPERTIES("/rest/api/content/{0}/child/attachment/{1}"),
    UPDATE_ATTACHMENT_DATA("/rest/api/content/{0}/child/attachment/{1}/data"),
    /**
     * Paged listing: {1} is the start offset and {2} the page size. For example, start=0 with
     * limit=50 returns the first 50 attachments, and start=50 returns the next.
     */
    CONTENT_ATTACHMENTS("/rest/api/content/{0}/child/attachment?start={1}&limit={2}&expand=version,metadata.labels"),
    CHECK_SPACE("/rest/api/space/{0}"),
    MOVE_PAGE("/pages/movepage.action");

    private final String url;

    ConfluenceDCRestApi(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
