// Stand-in for the host type com.atlassian.querylang.fields.FieldHandler: the handler of one CQL field
// (a <cql-query-field> module).
package com.atlassian.querylang.fields;

import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

public interface FieldHandler {

    String getFieldName();

    FieldOrder buildOrder(OrderDirection direction);
}
