// Stand-in for the host type com.atlassian.confluence.xhtml.api.Link: a link in storage format to a resource.
package com.atlassian.confluence.xhtml.api;

public interface Link {
}
