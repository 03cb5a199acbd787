// Stand-in for the Simba DSI SDK (not served anywhere): only what this driver calls.
package com.simba.dsi.dataengine.impl;

import com.simba.dsi.core.interfaces.IStatement;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.interfaces.IQueryExecutor;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.dsi.exceptions.ParsingException;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

public abstract class DSIDataEngine {
    private final IStatement m_statement;

    protected DSIDataEngine(IStatement statement) {
        m_statement = statement;
    }

    public ILogger getLog() {
        return m_statement.getLog();
    }

    /** Tells the engine that statements run at once, without a separate prepare. */
    public void setDirectExecute() {
    }

    public abstract IQueryExecutor prepare(String query) throws ParsingException, ErrorException;

    public abstract IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException;

    protected abstract IMetadataSource makeNewMetadataSource(MetadataSourceID id, Map<MetadataSourceColumnTag, String> restrictions,
            String escapeChar, String identifierQuoteChar, boolean filterAsIdentifier) throws ErrorException;

    /** The host's metadata call: the source of the given kind, restricted by the given values. */
    public IMetadataSource makeNewMetadataResult(MetadataSourceID id, Map<MetadataSourceColumnTag, String> restrictions) throws ErrorException {
        return makeNewMetadataSource(id, restrictions, "\\", "\"", false);
    }
}
