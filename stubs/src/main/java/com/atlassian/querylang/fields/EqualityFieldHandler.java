// Stand-in for the host type com.atlassian.querylang.fields.EqualityFieldHandler: a field that supports
// =, !=, IN and NOT IN; builds the query R of a clause.
package com.atlassian.querylang.fields;

import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;

public interface EqualityFieldHandler<V, R> extends FieldHandler {

    R build(SetExpressionData expressionData, Iterable<V> values);

    R build(EqualityExpressionData expressionData, V value);
}
