/*
 * Turns JDBC prepare calls into query executors and answers metadata requests for one statement.
 * Each SQL string is rewritten through a generator that replaces parameters with NULL. If parsing
 * is skipped or fails, unquoted '?' markers are swapped for NULL by hand instead. The rewritten
 * pieces are joined, and the first real line decides whether the text is DDL/DML. DDL/DML switches
 * the engine to direct execute and gets a row-count result; other queries get a chunked result
 * and, unless direct execute is set, have their metadata fetched before the executor is built.
 * Metadata calls pick a source class by ID, all sharing the same query interface.
 */
package com.alvetor.jdbc.common.dataengine;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.core.ULStatement;
import com.alvetor.jdbc.common.dataengine.metadata.ULCatalogOnlyMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULCatalogSchemaOnlyMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULColumnsMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULSchemaOnlyMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULTablesMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULTypeInfoMetadataSource;
import com.alvetor.jdbc.common.dataengine.sqlgenerator.PSPTSqlVisitor;
import com.alvetor.jdbc.common.dataengine.sqlgenerator.QHiveQLGenerator;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QQuery;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QRowCountResult;
import com.simba.dsi.dataengine.impl.DSIDataEngine;
import com.simba.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.simba.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.interfaces.IQueryExecutor;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.dsi.exceptions.ParsingException;
import com.simba.sqlengine.exceptions.SQLEngineException;
import com.simba.sqlengine.parser.PTParser;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ParseException;

/**
 * 
 * UL Implementation of the DSI DataEngine 
 * 
 */

public class ULDataEngine extends DSIDataEngine {
    /**
     * Set by setDirectExecute, which also runs when a DDL/DML query is prepared; while true, the
     * metadata fetch in executeMetadataQuery is skipped.
     */
    protected boolean m_isDirectExecute = false;
    /**
     * Shared by every metadata source, generator, query object and executor built by this engine.
     */
    QInterface m_queryInterface = null;
    /**
     * Set by prepareBatch and passed on to each executor built afterwards.
     */
    private boolean m_isBatchExecute = false;

    //Constructor for the UL dataengine
    public ULDataEngine(ULStatement statement, QInterface queryInterface)
    {
        super(statement);
        this.m_queryInterface = queryInterface;
        LogUtilities.logFunctionEntrance(getLog(), statement);
    }

    //prepare a query returns a query executor.
    @Override
    public IQueryExecutor prepare(String query) throws ParsingException, ErrorException {
        // Wrapping the query in a one-element list sends it down the batch path, and the single
        // size stops a semicolon from being appended.
        LogUtilities.logFunctionEntrance(getLog(), query);
        List<String> queries = new ArrayList<String>();
        queries.add(query);
        return createNewQueryExecutor(queries);
    }

    //function to allow batch execution of queries
    @Override
    public IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), queries);
        // Must be set before createNewQueryExecutor, which reads it when building the executor.
        m_isBatchExecute = true;
        return createNewQueryExecutor(queries);
    }

    //return a metadata source
    //this has to be implemented when a client application gives a metadata call
    @Override
    protected IMetadataSource makeNewMetadataSource(MetadataSourceID mdId, Map<MetadataSourceColumnTag, String> tags,
            String pvSearchString, String pvTableNameString, boolean dbNeverCaseSensitive) throws ErrorException {
        LogUtilities.logFunctionEntrance(getLog(), mdId, tags, pvSearchString, pvTableNameString, dbNeverCaseSensitive);
        // Some sources fetch their rows in the constructor, so any failure, including an
        // ErrorException, is rewrapped as a general error with the original kept as cause.
        try {
            switch (mdId) {
            case TYPE_INFO:
                return new ULTypeInfoMetadataSource(m_queryInterface, getLog()) ;
            case CATALOG_SCHEMA_ONLY:
                return new ULCatalogSchemaOnlyMetadataSource(tags, m_queryInterface, m_queryInterface.getDatabase(), getLog()) ;
            case SCHEMA_ONLY:
                return new ULSchemaOnlyMetadataSource(m_queryInterface, m_queryInterface.getDatabase(), getLog()) ;
            case CATALOG_ONLY:
                return new ULCatalogOnlyMetadataSource(m_queryInterface, getLog()) ;
            case COLUMNS:
                return new ULColumnsMetadataSource(tags, m_queryInterface, getLog()) ;
            case TABLES:
                return new ULTablesMetadataSource(tags, m_queryInterface, m_queryInterface.getDatabase(), getLog());
            // Table types come from the generic DSI source rather than from the query interface.
            case TABLETYPE_ONLY:
                return new DSITableTypeOnlyMetadataSource(getLog());
            // Any other ID yields an empty result set rather than an error.
            default:
                return new DSIEmptyMetadataSource( getLog()) ;
            }
        } catch (Exception e) {
            ErrorException ex =  ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString()) ;
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public void setDirectExecute()
    {
        // Recorded locally before delegating, because executeMetadataQuery reads this field rather
        // than asking the base class.
        m_isDirectExecute = true;
        super.setDirectExecute();
    }

    /**
     * Case-insensitive prefix test with no trimming: "INSERT INTO t" gives true, but "  insert"
     * gives false, and any word that merely begins with a keyword also matches.
     */
    public static boolean startsWithDDLOrDMLKeyword(String query)
    {
        if(query.toLowerCase().startsWith("insert") ||
                query.toLowerCase().startsWith("update") ||
                query.toLowerCase().startsWith("delete") ||
                query.toLowerCase().startsWith("drop") ||
                query.toLowerCase().startsWith("create") ||
                query.toLowerCase().startsWith("analyze")||
                query.toLowerCase().startsWith("alter"))
        { 
            return true;
        }
        return false;
    }
    /**
     * Order matters: parseFullQuery must run before getParameterCount because rewriting sets the
     * count, and getResultObject must run before executeMetadataQuery because for DDL/DML it turns
     * on direct execute, which skips the metadata fetch.
     */
    private ULQueryExecutor createNewQueryExecutor(List<String> queries) throws SQLEngineException,  ErrorException {
        QHiveQLGenerator hiveQLGenerator = new QHiveQLGenerator( m_queryInterface , PSPTSqlVisitor.ParameterReplacementType.TO_NULL_PARAMETER, null, new HashMap<>(), false, getLog());


        //First create a blank query object
        QQuery queryObj = new QQuery(m_queryInterface, getLog());

        String fullQuery = parseFullQuery(queries, hiveQLGenerator);
        int parameterCount = hiveQLGenerator.getParameterCount();
        // Classification looks at the rewritten text, not the caller's original.
        boolean DDLOrDMLQuery = isDDLOrDMLQuery(fullQuery);

        // The same result object is filled by the metadata fetch and then handed to the executor.
        Object result = getResultObject(DDLOrDMLQuery);
        executeMetadataQuery(queryObj, fullQuery, DDLOrDMLQuery, result);

        return new ULQueryExecutor( queryObj, m_queryInterface, result, queries, parameterCount, m_isBatchExecute, DDLOrDMLQuery, getLog());
    }

    private void executeMetadataQuery(QQuery queryObj, String fullQuery, boolean DDLOrDMLQuery, Object result) throws ErrorException {
        // For prepared, non-direct queries the result's metadata is fetched now; JSON parse and IO
        // failures are reported under QUERY_FAILED with the cause attached.
        if (!m_isDirectExecute) {  
            queryObj.setDirectExecute(false);
            try {
                queryObj.GetQueryMetadata(fullQuery, DDLOrDMLQuery, result);
            } catch (ParseException | IOException e) {
                ErrorException ex =  ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(), e.toString());
                ex.initCause(e);
                throw ex;
            }
        } else {
            queryObj.setDirectExecute(true);
        }
    }

    // Return QResult for select queries QRowCount for DDLOrDML queries
    private Object getResultObject(boolean DDLOrDMLQuery) {
        // This also ensures m_isDirectExecute is set
        if(DDLOrDMLQuery) {
            // Side effect: the engine stays in direct-execute mode for this and later calls.
            setDirectExecute();
            return new QRowCountResult();
        }
        return new QResult(m_queryInterface.getChunkSize(), getLog());
    }

    /**
     * Skips blank lines and lines starting with "--", then tests only the first remaining line.
     * For example, "-- note\n  DELETE FROM t" gives true. Empty or comment-only text gives false,
     * and block comments are not skipped.
     */
    private boolean isDDLOrDMLQuery(String query) {
        String newlineSplit[] = query.split("\n");
        for (int i = 0; i<newlineSplit.length; i++)
        {
            if(!newlineSplit[i].trim().isEmpty() && !newlineSplit[i].trim().startsWith("--") )
            {
                return startsWithDDLOrDMLKeyword(newlineSplit[i].toLowerCase().trim());
            }
        }
        return false;
    }

    /**
     * The normal path parses each query and regenerates it. When skipParsing is set, or parsing or
     * generation throws SQLEngineException, updateSql is used on the original text instead.
     */
    private String parseFullQuery(List<String> queries, QHiveQLGenerator hiveQLGenerator) throws SQLEngineException, ErrorException {
        boolean isSingleQuery = queries.size() == 1;
        StringBuilder fullQuery = new StringBuilder();
         for (String query : queries) {
            try {
                if(!m_queryInterface.m_skipParsing) {
                    query = hiveQLGenerator.generateNewSqlStatement(PTParser.parse(query));
                }
                else {
                    query = updateSql(query, hiveQLGenerator);
                }
                fullQuery.append(addSemiColonIfNecessary(query,isSingleQuery));
            } catch (SQLEngineException e) {
                query = updateSql(query, hiveQLGenerator);
                fullQuery.append(addSemiColonIfNecessary(query, isSingleQuery));
            }
        }
        return fullQuery.toString();
    }


    /**
     * Replaces each '?' outside quotes with NULL and stores how many were replaced. For "a=? AND
     * b='?'", the first marker becomes NULL, the quoted one is not found as a second, so the loop
     * ends with i=2 and the count is 1.
     */
    private String updateSql(String sql, QHiveQLGenerator hiveQLGenerator) {

        // With no '?' the text is returned as is and the generator's count is left untouched.
        if(!sql.contains("?")) {
            return sql;
        }

        StringBuffer newSql = new StringBuffer(sql);
        int i;

        for (i = 1 ; getCharIndexFromSqlByParamLocation(sql, '?', i) > 0; i++) {
            // Always looks for the first remaining marker, since earlier ones were already turned
            // into NULL, which holds no '?'.
            int paramIndex = getCharIndexFromSqlByParamLocation(newSql.toString(), '?', 1);
            newSql.deleteCharAt(paramIndex);
            newSql.insert(paramIndex,"NULL");
        }
        // The loop stops on the first location not found, so i-1 markers were replaced.
        hiveQLGenerator.setParameterCount(i-1);
        return newSql.toString();
    }

    /**
     * Returns the index of the paramLoc-th (1-based) occurrence of cchar seen while an even number
     * of quote and backslash characters precede it, or -1 if there is none.
     */
    private int getCharIndexFromSqlByParamLocation(String sql, char cchar, int paramLoc) {

        int signalCount = 0;
        int charIndex = -1;
        int num = 0;

        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '\\'){ // record the count of ' or \ , if this number is odd, then the charater '?' need to be ignored
                signalCount ++;
                continue;
            }else if (c == cchar) {
                if (signalCount % 2 == 0) {
                    num++;
                    if (num == paramLoc) {
                        charIndex = i;
                        break;
                    }
                }
            }
        }

        return charIndex;
    }





    /**
     * Trims the query, adds a missing ';' only in a batch, and always appends a space so joined
     * pieces stay apart. For example, batch ["a", "b;"] gives "a; b; ".
     */
    private String addSemiColonIfNecessary(String query, boolean isSingleQuery) {
        query = query.trim();
        if(!query.endsWith(";") && !isSingleQuery)
            query = query + ";";
        return query + " ";
    }
}
