// Stand-in for the host type com.atlassian.renderer.links.Link: a link in rendered content (URL, title, body).
package com.atlassian.renderer.links;

public class Link {
    protected String originalLinkText;
    protected String url;
    protected String title;
    protected String linkBody;
    protected boolean relativeUrl;
    protected String iconName;

    public Link(String originalLinkText) { this.originalLinkText = originalLinkText; }

    public String getUrl() { return url; }
    public String getTitle() { return title; }
    public String getLinkBody() { return linkBody; }
    public boolean isRelativeUrl() { return relativeUrl; }

    @Override
    public String toString() { return url; }
}
