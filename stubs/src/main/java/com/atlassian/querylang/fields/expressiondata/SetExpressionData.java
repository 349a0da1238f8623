// Stand-in for the host type com.atlassian.querylang.fields.expressiondata.SetExpressionData: a CQL clause
// "field IN (a, b)" or "field NOT IN (a, b)".
package com.atlassian.querylang.fields.expressiondata;

public class SetExpressionData implements ExpressionData {

    public enum Operator { IN, NOT_IN }

    private final Operator operator;

    public SetExpressionData(Operator operator) {
        this.operator = operator;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public boolean isNegated() {
        return operator == Operator.NOT_IN;
    }
}
