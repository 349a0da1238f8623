// Stand-in for the host type com.atlassian.querylang.fields.BaseFieldHandler: name and orderability of a CQL
// field, and the check that a clause uses one of the operators the field supports.
package com.atlassian.querylang.fields;

import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import java.util.Set;

public abstract class BaseFieldHandler implements FieldHandler {

    private final String fieldName;
    private final boolean orderable;

    protected BaseFieldHandler(String fieldName) {
        this(fieldName, false);
    }

    protected BaseFieldHandler(String fieldName, boolean orderable) {
        this.fieldName = fieldName;
        this.orderable = orderable;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public FieldOrder buildOrder(OrderDirection direction) {
        throw new UnsupportedOperationException("The field '" + fieldName + "' does not support ordering");
    }

    protected void validateSupportedOp(Enum<?> operator, Set<? extends Enum<?>> supported) {
        if (!supported.contains(operator)) {
            throw new IllegalArgumentException("The operator " + operator + " is not supported by the field '" + fieldName + "'");
        }
    }
}
