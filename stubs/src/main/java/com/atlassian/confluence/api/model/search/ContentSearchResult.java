// Stand-in for the host type com.atlassian.confluence.api.model.search.ContentSearchResult: a CQL search hit that
// is a content (page, blog post, ...).
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.content.Content;

import java.time.OffsetDateTime;

import org.joda.time.DateTime;

public class ContentSearchResult extends SearchResult<Content> {

    public ContentSearchResult(Content content, String title, String url, String iconCssClass, String friendlyLastModified,
                               DateTime lastModified) {
        super(content, title, url, iconCssClass, friendlyLastModified, lastModified);
    }

    public OffsetDateTime getLastModifiedAt() {
        return getLastModified() == null ? null : getLastModified().toDate().toInstant().atOffset(java.time.ZoneOffset.UTC);
    }
}
