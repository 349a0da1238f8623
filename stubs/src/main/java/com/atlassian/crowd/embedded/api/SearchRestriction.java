// Stand-in for the host type com.atlassian.crowd.embedded.api.SearchRestriction: a condition of a directory search.
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
