// Stand-in for the host type com.atlassian.renderer.links.UrlLink: a link to a URL with a given body.
package com.atlassian.renderer.links;

public class UrlLink extends Link {
    public UrlLink(String url, String linkBody) {
        super(url);
        this.url = url;
        this.linkBody = linkBody;
        this.relativeUrl = url != null && url.startsWith("/");
    }
}
