// Stand-in for the host type com.atlassian.applinks.api.application.confluence.ConfluenceSpaceEntityType: the
// kind of entity link that points at a space of a remote Confluence.
package com.atlassian.applinks.api.application.confluence;

public interface ConfluenceSpaceEntityType {
}
