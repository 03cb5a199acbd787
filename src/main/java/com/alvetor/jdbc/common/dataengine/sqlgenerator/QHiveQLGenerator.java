/*
 * Turns a parsed statement back into text by running a StatementDeParser and a SelectDeParser that
 * use this object as their expression printer, so parameter markers print as NULL. All three write
 * into one StringBuilder made for each call. Runtime failures while printing are logged at debug
 * level and rethrown as SQLEngineException.
 */
package com.alvetor.jdbc.common.dataengine.sqlgenerator;

import com.alvetor.jdbc.common.alvetor.QInterface;
import com.simba.sqlengine.exceptions.SQLEngineException;
import com.simba.support.ILogger;

import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.deparser.SelectDeParser;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

/**
 * Prints a parsed statement back as the HiveQL text sent to the service, with its parameters
 * replaced.
 */
public class QHiveQLGenerator extends PSPTSqlVisitor {

    private final ILogger m_log;

    /**
     * parameterValues and parameterTypes hold bound parameter values and their types for other
     * replacement types; the NULL replacement needs neither.
     */
    public QHiveQLGenerator(QInterface queryInterface, ParameterReplacementType replacementType,
                            List<Object> parameterValues, Map<Integer, Integer> parameterTypes,
                            boolean isNativeQuery, ILogger log) {
        super(replacementType);
        m_log = log;
    }

    /**
     * The statement's text; a statement that cannot be printed throws SQLEngineException.
     */
    public String generateNewSqlStatement(Statement statement) throws SQLEngineException {
        StringBuilder sql = new StringBuilder();
        // Points the inherited expression output at the same builder the statement and select
        // deparsers write to; otherwise expression text would go to another buffer and be missing
        // from the result.
        setBuilder(sql);
        SelectDeParser selectDeParser = new SelectDeParser(this, sql);
        // Lets subqueries inside expressions print through the same SelectDeParser and builder.
        setSelectVisitor(selectDeParser);
        try {
            statement.accept(new StatementDeParser(this, selectDeParser, sql));
        } catch (RuntimeException e) {
            m_log.logDebug("AlvetorJDBC", "QHiveQLGenerator", "generateNewSqlStatement", e.toString());
            // A RuntimeException without a message gives the text null here.
            throw new SQLEngineException(String.valueOf(e.getMessage()));
        }
        return sql.toString();
    }
}
