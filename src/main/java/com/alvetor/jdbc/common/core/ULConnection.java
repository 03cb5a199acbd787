/*
 * Turns a settings map into a logger and the command interface the connection runs through. The
 * constructor parses every setting and picks the Presto interface for CommandType Presto, or the
 * Hive-style one for any other type. It wraps parse and I/O failures during construction as
 * ErrorException. Statements reach the interface and the logger through the getters, so every
 * statement of a connection shares one interface.
 */
package com.alvetor.jdbc.common.core;

import com.alvetor.jdbc.common.alvetor.QHiveInterface;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.DSILogger;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.ParseException;

/**
 * One connection to the service. Its settings:
 * URL (the service's address), Token (the API token), CommandType (Hive, Presto, Spark or Arya;
 * Hive when not given), Database, Label, ChunkSize (rows per result chunk, 1000 when not given),
 * ProxyHost and ProxyPort, Streaming, ForceInlineFalse and SkipParsing (true or false), and
 * LogLevel (DEBUG, INFO, ERROR or OFF, the default).
 */
public class ULConnection {

    private final ILogger m_log;

    private final QInterface m_queryInterface;

    public ULConnection(Map<String, String> settings) throws ErrorException {
        m_log = new DSILogger(settings.getOrDefault("LogLevel", "OFF"));
        Map<String, String> proxySettings = new HashMap<>();
        // Proxy settings are copied only when a host is given; ProxyPort is copied as it is and
        // may be null.
        if (settings.get("ProxyHost") != null) {
            proxySettings.put("ProxyHost", settings.get("ProxyHost"));
            proxySettings.put("ProxyPort", settings.get("ProxyPort"));
        }
        String host = settings.get("URL");
        String token = settings.get("Token");
        String label = settings.get("Label");
        String database = settings.get("Database");
        // A ChunkSize that is not a number throws NumberFormatException, which is not wrapped as
        // ErrorException.
        int chunkSize = Integer.parseInt(settings.getOrDefault("ChunkSize", "1000"));
        // A missing or unrecognized value parses as false, since Boolean.parseBoolean is true only
        // for "true", ignoring case.
        boolean streaming = Boolean.parseBoolean(settings.get("Streaming"));
        boolean forceInlineFalse = Boolean.parseBoolean(settings.get("ForceInlineFalse"));
        boolean skipParsing = Boolean.parseBoolean(settings.get("SkipParsing"));
        // valueOf needs the exact constant name, so "hive" in lower case throws
        // IllegalArgumentException.
        QInterface.InterfaceType type = QInterface.InterfaceType.valueOf(settings.getOrDefault("CommandType", "Hive"));
        try {
            if (type == QInterface.InterfaceType.Presto) {
                m_queryInterface = new QPrestoInterface(host, token, label, database, chunkSize, proxySettings, m_log,
                        streaming, forceInlineFalse, skipParsing);
            } else {
                m_queryInterface = new QHiveInterface(type, host, token, label, database, chunkSize, proxySettings, m_log,
                        streaming, forceInlineFalse, skipParsing);
            }
        } catch (ParseException | IOException e) {
            // The original exception is kept as the cause so its stack trace survives.
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    public ILogger getLog() {
        return m_log;
    }

    public QInterface getQueryInterface() {
        return m_queryInterface;
    }

    public ULStatement createStatement() {
        return new ULStatement(this);
    }
}
