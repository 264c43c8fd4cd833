package org.brametro.jdbc;

/**
 * One condition of an outer join, such as "A.id", "=", "B.a_id".
 */
public class OuterJoinCondition {

    public final String expressionLeft;

    public final String expressionMiddle;

    public final String expressionRight;

    public OuterJoinCondition(String expressionLeft, String expressionMiddle, String expressionRight) {
        this.expressionLeft = expressionLeft;
        this.expressionMiddle = expressionMiddle;
        this.expressionRight = expressionRight;
    }
}
