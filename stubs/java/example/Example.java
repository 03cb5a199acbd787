// Example: does the host's part (the SDK's JDBC layer is not rebuilt). From key=value settings and
// one command, it connects through ULDriver and runs a statement, a batch or one metadata source.
package example;

import com.alvetor.jdbc.common.core.ULConnection;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.dataengine.ULDataEngine;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QRowCountResult;
import com.alvetor.jdbc.common.alvetor.ResultSet;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.interfaces.IQueryExecutor;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag.*;

/**
 * query, cancel and batch execute directly, as JDBC's Statement does; prepare prepares first, as
 * a PreparedStatement does, each ? becoming NULL.
 * Usage: Example key=value... command [arguments], the command one of
 * query SQL | prepare SQL | batch SQL SQL... | cancel MILLIS SQL | catalogs | schemas [catalog] |
 * tables [catalog] [schema] | columns [catalog] [schema] [table] | types | tabletypes
 */
public class Example {

    public static void main(String[] args) throws Exception {
        run(args).forEach(System.out::println);
    }

    /**
     * The lines the command prints: the columns (name type) and the rows, tab-separated, or the
     * row count; an ErrorException's message as it is.
     */
    public static List<String> run(String... args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        int next = 0;
        while (args[next].matches("\\w+=.*")) {
            settings.put(args[next].substring(0, args[next].indexOf('=')), args[next].substring(args[next].indexOf('=') + 1));
            next++;
        }
        String command = args[next];
        List<String> arguments = Arrays.asList(args).subList(next + 1, args.length);
        List<String> lines = new ArrayList<>();
        try {
            ULConnection connection = new ULDriver().connect(settings);
            ULDataEngine engine = connection.createStatement().createDataEngine();
            if (command.equals("query") || command.equals("batch") || command.equals("cancel")) {
                engine.setDirectExecute();
            }
            switch (command) {
                case "query":
                case "prepare":
                    execute(engine.prepare(arguments.get(0)), lines);
                    break;
                case "batch":
                    execute(engine.prepareBatch(arguments), lines);
                    break;
                case "cancel":
                    IQueryExecutor executor = engine.prepare(arguments.get(1));
                    Thread cancel = new Thread(() -> {
                        try {
                            Thread.sleep(Long.parseLong(arguments.get(0)));
                            executor.cancelExecute();
                        } catch (Exception e) {
                            lines.add("cancel failed: " + e);
                        }
                    });
                    cancel.start();
                    execute(executor, lines);
                    break;
                case "catalogs":
                    metadata(engine, MetadataSourceID.CATALOG_ONLY, arguments, lines, CATALOG_NAME);
                    break;
                case "schemas":
                    if (arguments.isEmpty()) {
                        metadata(engine, MetadataSourceID.SCHEMA_ONLY, arguments, lines, SCHEMA_NAME);
                    } else {
                        metadata(engine, MetadataSourceID.CATALOG_SCHEMA_ONLY, arguments, lines, CATALOG_NAME, SCHEMA_NAME);
                    }
                    break;
                case "tables":
                    metadata(engine, MetadataSourceID.TABLES, arguments, lines, CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, TABLE_TYPE);
                    break;
                case "columns":
                    metadata(engine, MetadataSourceID.COLUMNS, arguments, lines, CATALOG_NAME, SCHEMA_NAME, TABLE_NAME,
                            COLUMN_NAME, DATA_TYPE, DATA_TYPE_NAME, DECIMAL_DIGITS, NUM_PREC_RADIX, SQL_DATA_TYPE,
                            SQL_DATETIME_SUB, CHAR_OCTET_LENGTH, ORDINAL_POSITION);
                    break;
                case "types":
                    metadata(engine, MetadataSourceID.TYPE_INFO, arguments, lines, DATA_TYPE_NAME, DATA_TYPE);
                    break;
                case "tabletypes":
                    metadata(engine, MetadataSourceID.TABLETYPE_ONLY, arguments, lines, TABLE_TYPE);
                    break;
                default:
                    lines.add("unknown command " + command);
            }
        } catch (ErrorException e) {
            lines.add(e.getMessage());
        }
        return lines;
    }

    private static void execute(IQueryExecutor executor, List<String> lines) throws Exception {
        executor.execute();
        if (executor.getNumParams() > 0) {
            lines.add("parameters: " + executor.getNumParams());
        }
        if (executor.getResults() instanceof QRowCountResult) {
            lines.add("row count: " + ((QRowCountResult) executor.getResults()).getRowCount());
            return;
        }
        QResult result = (QResult) executor.getResults();
        StringBuilder columns = new StringBuilder();
        for (String[] column : result.getColumns()) {
            columns.append(columns.length() > 0 ? "\t" : "").append(column[0]).append(" ").append(column[1]);
        }
        lines.add(columns.toString());
        for (int row = result.next(); row != -1; row = result.next()) {
            ResultSet resultSet = result.getResultSet();
            int[] indexes = resultSet.m_rowIndexes[row];
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < indexes.length; column += 2) {
                line.append(column > 0 ? "\t" : "").append(new String(resultSet.m_rowData, indexes[column],
                        indexes[column + 1] - indexes[column], StandardCharsets.UTF_8));
            }
            lines.add(line.toString());
        }
    }

    /**
     * The arguments restrict the catalog, schema and table in that order; "" leaves one out.
     */
    private static void metadata(ULDataEngine engine, MetadataSourceID id, List<String> arguments, List<String> lines,
                                 MetadataSourceColumnTag... columns) throws ErrorException {
        Map<MetadataSourceColumnTag, String> restrictions = new HashMap<>();
        MetadataSourceColumnTag[] restricted = {CATALOG_NAME, SCHEMA_NAME, TABLE_NAME};
        for (int i = 0; i < arguments.size(); i++) {
            // A missing argument and an empty one both leave a name out here. That differs from
            // JDBC's DatabaseMetaData, where a null catalog or schema leaves it out and "" matches
            // only objects that have no catalog or schema.
            restrictions.put(restricted[i], arguments.get(i));
        }
        IMetadataSource source = engine.makeNewMetadataResult(id, restrictions);
        while (source.moveToNextRow()) {
            if (!matches(source, restrictions)) {
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (MetadataSourceColumnTag column : columns) {
                DataWrapper data = new DataWrapper();
                source.getMetadata(column, 0, -1, data);
                line.append(column == columns[0] ? "" : "\t").append(data.getObject());
            }
            lines.add(line.toString());
        }
        source.close();
    }

    /**
     * As the host keeps a source's rows: the row's schema and table equal the non-empty
     * restrictions (the catalog is the source's business).
     */
    private static boolean matches(IMetadataSource source, Map<MetadataSourceColumnTag, String> restrictions) throws ErrorException {
        for (MetadataSourceColumnTag column : new MetadataSourceColumnTag[]{SCHEMA_NAME, TABLE_NAME}) {
            String restriction = restrictions.getOrDefault(column, "");
            if (restriction.isEmpty()) {
                continue;
            }
            DataWrapper data = new DataWrapper();
            source.getMetadata(column, 0, -1, data);
            // Rows are kept only when the schema and table are exactly equal to the restriction.
            // In JDBC's getTables and getColumns, the schema and table arguments are patterns in
            // which % matches any run of characters and _ matches any single character.
            if (!restriction.equals(String.valueOf(data.getObject()))) {
                return false;
            }
        }
        return true;
    }
}
