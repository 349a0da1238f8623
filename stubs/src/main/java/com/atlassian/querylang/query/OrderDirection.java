// Stand-in for the host type com.atlassian.querylang.query.OrderDirection: ORDER BY direction of a CQL query.
package com.atlassian.querylang.query;

public enum OrderDirection {
    ASC, DESC
}
