/*
 * Specializes QInterface for every command type other than Presto. It points submissions at the
 * service's command endpoint with the chosen type and wraps query text in a JSON body, preceded by
 * a database switch. It also pulls the column array out of a query-log schema object. Type
 * metadata lists Hive names for it, since isPrestoTypeInterface returns false.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * The Hive, Spark and Arya command types. They differ only in the command type the service runs;
 * their metadata comes from the base class's api/v1.2/hive calls.
 */
public class QHiveInterface extends QInterface {

    public QHiveInterface(InterfaceType interfaceType, String host, String apiToken,
                          String label, String database,
                          int chunkSize, Map<String, String> proxySettings, ILogger log,
                          boolean enableStreaming, boolean isForcedInlineFalse, boolean skipParsing) throws ParseException, IOException, ErrorException {
        super(host, apiToken, label, database, chunkSize, proxySettings, log, enableStreaming, isForcedInlineFalse, skipParsing);
        // The type's name plus "Command" forms command_type, so Spark becomes SparkCommand.
        SetBaseUrl("api/v1.2/commands?command_type=" + interfaceType + "Command&command_source=ODBC");
        m_interfaceType = interfaceType;
    }

    @Override
    public boolean isPrestoTypeInterface() {
        // Returning false makes ULTypeInfoMetadataSource list the Hive type names.
        return false;
    }

    @Override
    protected String MakeQueryString(String in_query, boolean isMetadataQuery, boolean DDLOrDMLQuery) {
        // The configured database is used first; for example database "sales" and query
        // "SELECT 1" give {"query": "use sales;\nSELECT 1"}.
        String query = "{\"query\": \"";
        // A null or empty database sends the query alone. The two characters backslash and n are
        // written, which the JSON body reads as a newline.
        if (m_database != null && !m_database.isEmpty()) {
            query += "use " + m_database + ";\\n";
        }
        query += in_query + "\"}";
        return query;
    }

    @Override
    protected JSONArray parseQlog(JSONObject schema) throws ErrorException {
        // The object holds one entry, whose value is the column array.
        JSONArray schemaArray = schema.isEmpty() ? null : (JSONArray) schema.get(schema.keySet().iterator().next());
        if (schemaArray == null) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QLOG_PARSE_FAILURE.name(), schema.toString());
        }
        return schemaArray;
    }
}
