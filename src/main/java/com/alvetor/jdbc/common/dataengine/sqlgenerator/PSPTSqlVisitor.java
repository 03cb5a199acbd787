/*
 * Deparses SQL expressions, printing every JDBC parameter marker as the literal NULL and counting
 * the markers it prints. The count keeps growing across statements until setParameterCount sets it
 * again.
 */
package com.alvetor.jdbc.common.dataengine.sqlgenerator;

import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;

/**
 * Prints the expressions of a parse tree as SQL, replacing each parameter marker as the
 * replacement type says and counting them.
 */
public class PSPTSqlVisitor extends ExpressionDeParser {

    public enum ParameterReplacementType {
        // Each parameter becomes NULL
        TO_NULL_PARAMETER
    }

    protected final ParameterReplacementType m_replacementType;

    private int m_parameterCount = 0;

    public PSPTSqlVisitor(ParameterReplacementType replacementType) {
        m_replacementType = replacementType;
    }

    @Override
    public <S> StringBuilder visit(JdbcParameter parameter, S context) {
        // The marker is counted before it is printed, so after a whole statement the count equals
        // its number of ? markers. A ? inside quotes is a string literal and never reaches this
        // method.
        m_parameterCount++;
        return builder.append("NULL");
    }

    public int getParameterCount() {
        return m_parameterCount;
    }

    public void setParameterCount(int parameterCount) {
        m_parameterCount = parameterCount;
    }
}
