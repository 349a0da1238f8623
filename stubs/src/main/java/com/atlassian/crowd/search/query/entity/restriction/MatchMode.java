// Stand-in for the host type com.atlassian.crowd.search.query.entity.restriction.MatchMode.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    EXACTLY_MATCHES, CONTAINS, STARTS_WITH
}
