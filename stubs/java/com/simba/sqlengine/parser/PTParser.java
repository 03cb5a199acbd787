// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.sqlengine.parser;

import com.simba.sqlengine.exceptions.SQLEngineException;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

/** Parses one SQL statement into its tree; the parsing is JSqlParser's. */
public class PTParser {
    public static Statement parse(String sql) throws SQLEngineException {
        try {
            return CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException | RuntimeException e) {
            throw new SQLEngineException(String.valueOf(e.getMessage()));
        }
    }
}
