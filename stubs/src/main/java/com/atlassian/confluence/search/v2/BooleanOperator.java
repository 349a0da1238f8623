// Stand-in for the host type com.atlassian.confluence.search.v2.BooleanOperator: how the words of a text query join.
package com.atlassian.confluence.search.v2;

public enum BooleanOperator {
    AND, OR
}
