// Stand-in for the host type com.atlassian.confluence.api.model.search.SearchResult: one hit of a CQL search (the
// entity found, e.g. a Content, and how the result list shows it).
package com.atlassian.confluence.api.model.search;

public class SearchResult<T> {
    private final T entity;
    private final String title;
    private final String url;
    private final String iconCssClass;
    private final String friendlyLastModified;
    private final org.joda.time.DateTime lastModified;

    public SearchResult(T entity, String title, String url, String iconCssClass, String friendlyLastModified,
                        org.joda.time.DateTime lastModified) {
        this.lastModified = lastModified;
        this.entity = entity;
        this.title = title;
        this.url = url;
        this.iconCssClass = iconCssClass;
        this.friendlyLastModified = friendlyLastModified;
    }
    public T getEntity() { return entity; }
    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getIconCssClass() { return iconCssClass; }
    public String getFriendlyLastModified() { return friendlyLastModified; }
    public org.joda.time.DateTime getLastModified() { return lastModified; }
}
