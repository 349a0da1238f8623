// Stand-in for the host type com.atlassian.querylang.query.FieldOrder: the sort that a field handler gives
// for ORDER BY on its field.
package com.atlassian.querylang.query;

public interface FieldOrder {
}
