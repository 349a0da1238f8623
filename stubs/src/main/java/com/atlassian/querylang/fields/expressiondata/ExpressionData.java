// Stand-in for the host type com.atlassian.querylang.fields.expressiondata.ExpressionData: what a CQL
// clause gives a field handler besides its values (the operator).
package com.atlassian.querylang.fields.expressiondata;

public interface ExpressionData {

    Enum<?> getOperator();

    /**
     * Whether the operator negates the clause (!=, NOT IN, ...).
     */
    boolean isNegated();
}
