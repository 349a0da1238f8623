// Stand-in for the host type com.atlassian.querylang.fields.expressiondata.EqualityExpressionData: a CQL
// clause "field = value" or "field != value".
package com.atlassian.querylang.fields.expressiondata;

public class EqualityExpressionData implements ExpressionData {

    public enum Operator { EQUALS, NOT_EQUALS }

    private final Operator operator;

    public EqualityExpressionData(Operator operator) {
        this.operator = operator;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public boolean isNegated() {
        return operator == Operator.NOT_EQUALS;
    }
}
