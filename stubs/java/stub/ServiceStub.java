// Stand-in for the data service's REST API (api/v1.2): commands run on an embedded H2 database
// seeded from stubs/seed.sql; results are answered inline or written to the storage stand-in.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Settings (key=value): port (8700), token (secret), provider (aws, azure, gcp or oracle_bmc, or any
 * other value to try), catalog (hive), inline_limit (bytes of result text answered inline, 100000),
 * file_rows (rows per result file, 2), step_millis (pause between streamed files, 200).
 * It also serves absolute-URI requests, so it can be named as the driver's proxy.
 */
public class ServiceStub {

    private static final Pattern COMMAND = Pattern.compile("/api/v1\\.2/commands/(\\d+)(/.*)?");
    private static final Pattern SETTING = Pattern.compile("(?is)set\\s+(session\\s+)?([\\w.]+)\\s*=\\s*(.*)");
    private static final List<String> PRESTO_SESSION = List.of("hive.alvetor_enable_output_filesize_stepped", "auto_retry");

    final Map<String, String> m_settings = new HashMap<>(Map.of("port", "8700", "token", "secret",
            "provider", "aws", "catalog", "hive", "inline_limit", "100000", "file_rows", "2", "step_millis", "200"));
    private final Map<Long, Command> m_commands = new ConcurrentHashMap<>();
    private final AtomicLong m_nextId = new AtomicLong(1000);
    private final String m_dbUrl;
    private final Connection m_keepAlive;
    private final HttpServer m_server;
    final StorageStub m_storage;

    public ServiceStub(Map<String, String> settings) throws IOException, SQLException {
        m_settings.putAll(settings);
        // Commands here run on an embedded in-memory H2 database rather than on the Hive, Presto
        // or Spark engines whose logs errorLog imitates, so SQL is parsed in H2's dialect;
        // m_keepAlive holds the database open, and DB_CLOSE_DELAY=-1 keeps it alive between
        // command connections until the SHUTDOWN in stop.
        m_dbUrl = "jdbc:h2:mem:" + m_settings.get("catalog") + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
        m_keepAlive = DriverManager.getConnection(m_dbUrl);
        try (Statement seed = m_keepAlive.createStatement()) {
            seed.execute("RUNSCRIPT FROM 'stubs/seed.sql'");
        }
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(m_settings.get("port"))), 0);
        m_storage = new StorageStub(this);
        m_server.createContext("/", this::handle);
        m_server.setExecutor(Executors.newCachedThreadPool());
        m_server.start();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        ServiceStub stub = new ServiceStub(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("service stand-in at " + stub.getUrl() + " (token " + stub.m_settings.get("token")
                + ", provider " + stub.m_settings.get("provider") + ")");
    }

    public String getUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
    }

    public void setSetting(String key, String value) {
        m_settings.put(key, value);
    }

    /**
     * How many commands have been issued.
     */
    public int getCommandCount() {
        return m_commands.size();
    }

    public void stop() {
        m_server.stop(0);
        m_storage.stop();
        try (Statement shutdown = m_keepAlive.createStatement()) {
            shutdown.execute("SHUTDOWN");
        } catch (SQLException e) {
            // already closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (m_storage.handle(exchange, path)) {
                return;
            }
            if (!("Bearer " + m_settings.get("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, error("Invalid token"));
                return;
            }
            reply(exchange, 200, route(exchange, path));
        } catch (Exception e) {
            reply(exchange, 500, error(e.toString()));
        }
    }

    private String route(HttpExchange exchange, String path) throws Exception {
        String method = exchange.getRequestMethod();
        Map<String, String> query = queryParameters(exchange.getRequestURI());
        if (path.equals("/api/v1.2/about")) {
            JSONObject about = new JSONObject();
            about.put("provider", m_settings.get("provider"));
            return about.toJSONString();
        }
        if (path.equals("/api/v1.2/accounts/storage_access")) {
            return m_storage.access(m_settings.get("provider")).toJSONString();
        }
        if (path.equals("/api/v1.2/commands") && method.equals("POST")) {
            return issue(query, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        if (path.startsWith("/api/v1.2/hive")) {
            return hive(path.substring("/api/v1.2/hive".length()), query);
        }
        Matcher matcher = COMMAND.matcher(path);
        if (!matcher.matches() || !m_commands.containsKey(Long.parseLong(matcher.group(1)))) {
            return error("No such call or command: " + method + " " + path);
        }
        Command command = m_commands.get(Long.parseLong(matcher.group(1)));
        String call = matcher.group(2) == null ? "" : matcher.group(2);
        if (method.equals("PUT")) {
            JSONObject body = (JSONObject) new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if ("kill".equals(body.get("status"))) {
                command.kill();
            }
            return command.status(false).toJSONString();
        }
        switch (call) {
            case "":
                return command.status(false).toJSONString();
            case "/status_with_results":
                return command.status(true).toJSONString();
            case "/logs":
                return command.m_log;
            case "/results":
                return command.status(false).toJSONString();
            default:
                return error("No such call: " + path);
        }
    }

    /**
     * Issues a command: the body's query, statements split by ';', runs in the background.
     */
    private String issue(Map<String, String> query, String body) throws Exception {
        String text = (String) ((JSONObject) new JSONParser().parse(body)).get("query");
        // The driver escapes ' as \' in the JSON string, which JSON keeps as \'
        text = text.replace("\\'", "'");
        String type = query.getOrDefault("command_type", "HiveCommand").replace("Command", "");
        Command command = new Command(m_nextId.incrementAndGet(), type, text);
        m_commands.put(command.m_id, command);
        new Thread(command::run).start();
        JSONObject response = command.status(false);
        response.put("path", command.m_path);
        return response.toJSONString();
    }

    /**
     * api/v1.2/hive: the schemas; /{schema}?describe=true: its tables and their columns;
     * ?describe=true&per_page=n&page=p: one page of all tables, by schema.
     */
    private String hive(String schema, Map<String, String> query) throws SQLException {
        try (Connection connection = DriverManager.getConnection(m_dbUrl); Statement statement = connection.createStatement()) {
            if (!"true".equals(query.get("describe"))) {
                JSONArray schemas = new JSONArray();
                ResultSet rows = statement.executeQuery("SELECT table_schem FROM jdbc.schemas ORDER BY table_schem");
                while (rows.next()) {
                    schemas.add(rows.getString(1));
                }
                return schemas.toJSONString();
            }
            Map<String, Map<String, JSONArray>> tables = new LinkedHashMap<>();
            ResultSet rows = statement.executeQuery("SELECT table_schem, table_name, column_name, type_name FROM jdbc.columns "
                    + "ORDER BY table_schem, table_name, ordinal_position");
            while (rows.next()) {
                JSONObject column = new JSONObject();
                column.put("name", rows.getString(3));
                column.put("type", rows.getString(4));
                tables.computeIfAbsent(rows.getString(1), s -> new LinkedHashMap<>())
                        .computeIfAbsent(rows.getString(2), t -> new JSONArray()).add(column);
            }
            if (!schema.isEmpty()) {
                if (!tables.containsKey(schema.substring(1))) {
                    return error("Schema " + schema.substring(1) + " not found");
                }
                JSONArray described = new JSONArray();
                tables.get(schema.substring(1)).forEach((table, columns) -> described.add(describe(table, columns)));
                return described.toJSONString();
            }
            int perPage = Integer.parseInt(query.get("per_page"));
            int first = (Integer.parseInt(query.get("page")) - 1) * perPage;
            int index = 0;
            JSONObject schemas = new JSONObject();
            for (Map.Entry<String, Map<String, JSONArray>> entry : tables.entrySet()) {
                for (Map.Entry<String, JSONArray> table : entry.getValue().entrySet()) {
                    if (index >= first && index < first + perPage) {
                        if (!schemas.containsKey(entry.getKey())) {
                            schemas.put(entry.getKey(), new JSONArray());
                        }
                        ((JSONArray) schemas.get(entry.getKey())).add(describe(table.getKey(), table.getValue()));
                    }
                    index++;
                }
            }
            JSONObject page = new JSONObject();
            page.put("schemas", schemas);
            return page.toJSONString();
        }
    }

    private static JSONObject describe(String table, JSONArray columns) {
        JSONObject described = new JSONObject();
        JSONObject columnsObject = new JSONObject();
        columnsObject.put("columns", columns);
        described.put(table, columnsObject);
        return described;
    }

    /**
     * The service's (Hive) spelling of an H2 column type; used by seed.sql too.
     */
    public static String serviceType(String type, Integer precision, Integer scale) {
        type = type.toUpperCase();
        if (type.endsWith(" ARRAY")) {
            return "array<" + serviceType(type.substring(0, type.length() - 6), precision, scale) + ">";
        }
        switch (type) {
            case "CHARACTER VARYING":
                return precision == null || precision >= 1000000 ? "string" : "varchar(" + precision + ")";
            case "CHARACTER":
                return "char(" + precision + ")";
            case "INTEGER":
                return "int";
            case "NUMERIC":
            case "DECIMAL":
                return "decimal(" + precision + "," + scale + ")";
            case "DOUBLE PRECISION":
                return "double";
            case "REAL":
                return "float";
            default:
                // Types outside this switch keep H2's own name, only lowercased: BIGINT gives
                // bigint, but an H2 name that Hive spells differently comes back in H2's wording.
                return type.toLowerCase();
        }
    }

    static String error(String message) {
        JSONObject error = new JSONObject();
        error.put("error", message);
        return error.toJSONString();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        reply(exchange, status, bytes, "application/json");
    }

    static void reply(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> queryParameters(URI uri) {
        Map<String, String> parameters = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                parameters.put(keyValue[0], keyValue.length > 1 ? java.net.URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    /**
     * One command: its statements, its status (waiting, running, done, error, cancelled), its
     * query log, result rows and log.
     */
    class Command {
        final long m_id;
        final String m_type;
        final String m_text;
        final String m_path;
        private String m_status = "waiting";
        private String m_qlog;
        private final List<String> m_rows = new ArrayList<>();
        private boolean m_inline = true;
        private int m_filesWritten = 0;
        private Statement m_statement;
        String m_log = "";

        Command(long id, String type, String text) {
            m_id = id;
            m_type = type;
            m_text = text;
            m_path = m_storage.location(m_settings.get("provider"), "tmp/" + id + "/");
        }

        synchronized JSONObject status(boolean withResults) {
            JSONObject status = new JSONObject();
            status.put("id", m_id);
            status.put("status", m_status);
            if (m_qlog != null) {
                status.put("qlog", m_qlog);
            }
            if (m_status.equals("done")) {
                if (withResults && m_inline) {
                    status.put("results", String.join("", m_rows));
                }
                status.put("inline", m_inline);
                JSONArray locations = new JSONArray();
                locations.add(m_path);
                status.put("result_location", locations);
            }
            return status;
        }

        private synchronized boolean setStatus(String status) {
            if (m_status.equals("cancelled")) {
                return false;
            }
            m_status = status;
            return true;
        }

        synchronized void kill() throws SQLException {
            if (m_status.equals("waiting") || m_status.equals("running")) {
                m_status = "cancelled";
                if (m_statement != null) {
                    m_statement.cancel();
                }
            }
        }

        void run() {
            Map<String, String> session = new HashMap<>();
            JSONArray messages = new JSONArray();
            try (Connection connection = DriverManager.getConnection(m_dbUrl); Statement statement = connection.createStatement()) {
                synchronized (this) {
                    m_statement = statement;
                }
                if (!setStatus("running")) {
                    return;
                }
                JSONArray schema = null;
                for (String sql : statements(m_text)) {
                    Matcher setting = SETTING.matcher(sql);
                    // Hive's USE is run on H2 as SET SCHEMA with the rest of the line.
                    if (sql.toLowerCase().startsWith("use ")) {
                        statement.execute("SET SCHEMA " + sql.substring(4).trim());
                    } else if (setting.matches()) {
                        session.put(setting.group(2).toLowerCase(), setting.group(3).trim());
                        if (m_type.equals("Presto") && !PRESTO_SESSION.contains(setting.group(2).toLowerCase())) {
                            JSONObject message = new JSONObject();
                            message.put("message_type", "ERROR");
                            message.put("message", "Session property " + setting.group(2) + " does not exist");
                            messages.add(message);
                        }
                    } else {
                        if (m_type.equals("Arya") && !"hive".equals(session.get("arya.dialect")) && quotesWithBackticks(sql)) {
                            throw new SQLException("ParsingException: line 1: backquoted identifiers are not supported: " + sql);
                        }
                        // Presto's system.jdbc tables and SHOW CATALOGS do not exist in H2, so
                        // they are rewritten to H2's jdbc schema and its information_schema
                        // catalog view; any other engine-only syntax reaches H2 unchanged and
                        // fails there.
                        sql = sql.replaceAll("(?i)system\\.jdbc\\.", "jdbc.").replaceAll("(?i)^show\\s+catalogs$",
                                "SELECT catalog_name FROM information_schema.information_schema_catalog_name");
                        if (statement.execute(sql)) {
                            synchronized (this) {
                                m_rows.clear();
                            }
                            schema = readRows(statement.getResultSet());
                        }
                    }
                }
                boolean stepped = "true".equals(session.get("hive.alvetor_enable_output_filesize_stepped"));
                if (schema != null || !messages.isEmpty()) {
                    JSONObject qlog = new JSONObject();
                    if (schema != null) {
                        JSONObject schemas = new JSONObject();
                        schemas.put("-1", schema);
                        qlog.put("QBOL-QUERY-SCHEMA", schemas);
                    }
                    if (!messages.isEmpty()) {
                        qlog.put("messages", messages);
                    }
                    synchronized (this) {
                        m_qlog = qlog.toJSONString();
                    }
                }
                if (stepped) {
                    // Streamed: the files are written one by one while the command runs
                    int fileRows = Integer.parseInt(m_settings.get("file_rows"));
                    for (int file = 0; file * fileRows < m_rows.size(); file++) {
                        Thread.sleep(Long.parseLong(m_settings.get("step_millis")));
                        writeFile(file);
                    }
                }
                synchronized (this) {
                    m_inline = !stepped && String.join("", m_rows).getBytes(StandardCharsets.UTF_8).length
                            <= Integer.parseInt(m_settings.get("inline_limit"));
                }
                if (schema != null) {
                    // The service keeps every command's result files, inline or not
                    writeFiles();
                }
                setStatus("done");
            } catch (SQLException | IOException | InterruptedException | RuntimeException e) {
                synchronized (this) {
                    m_log = errorLog(e.getMessage());
                }
                setStatus("error");
            }
        }

        /**
         * The rows as result text lines; the columns as the qlog's schema.
         */
        private JSONArray readRows(ResultSet rows) throws SQLException {
            ResultSetMetaData metadata = rows.getMetaData();
            JSONArray schema = new JSONArray();
            for (int i = 1; i <= metadata.getColumnCount(); i++) {
                JSONObject column = new JSONObject();
                column.put("ColumnName", metadata.getColumnLabel(i));
                column.put("ColumnType", serviceType(metadata.getColumnTypeName(i), metadata.getPrecision(i), metadata.getScale(i)));
                schema.add(column);
            }
            while (rows.next()) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= metadata.getColumnCount(); i++) {
                    line.append(i > 1 ? "\t" : "").append(rows.getString(i) == null ? "NULL" : rows.getString(i));
                }
                synchronized (this) {
                    m_rows.add(line.append("\n").toString());
                }
            }
            return schema;
        }

        /**
         * The log of a failed command, in the form of its command type's engine.
         */
        private String errorLog(String message) {
            String time = String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS", System.currentTimeMillis());
            switch (m_type) {
                case "Presto":
                    return "Started query " + time + "_" + m_id + "\nQuery " + time + "_" + m_id + " failed: " + message
                            + "\n" + m_text + "\nTime taken: 0.1 seconds\n";
                case "Spark":
                    return "Starting Spark SQL job " + m_id + "\norg.apache.spark.sql.AnalysisException: " + message
                            + "\n\tat org.apache.spark.sql.execution.SparkSqlParser.parse\nJob " + m_id + " ended\n";
                default:
                    return "Starting command " + m_id + "\nFAILED: " + message + "\n" + m_text
                            + "\n/media/ephemeral0/logs/hive/" + m_id + ".log\n";
            }
        }

        /**
         * Writes the result files not written yet, file_rows rows each.
         */
        void writeFiles() throws IOException {
            int fileRows = Integer.parseInt(m_settings.get("file_rows"));
            for (int file = 0; file * fileRows < m_rows.size(); file++) {
                writeFile(file);
            }
        }

        private synchronized void writeFile(int file) throws IOException {
            if (file < m_filesWritten) {
                return;
            }
            int fileRows = Integer.parseInt(m_settings.get("file_rows"));
            String data = String.join("", m_rows.subList(file * fileRows, Math.min(m_rows.size(), (file + 1) * fileRows)));
            m_storage.write(m_path, String.format("%06d_0", file), data.getBytes(StandardCharsets.UTF_8));
            m_filesWritten = file + 1;
        }
    }

    /**
     * The statements of a text, split at each ; outside quotes.
     */
    static List<String> statements(String text) {
        List<String> statements = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                statements.add(statement.toString().trim());
                statement.setLength(0);
            } else {
                statement.append(c);
            }
        }
        statements.add(statement.toString().trim());
        statements.removeIf(String::isEmpty);
        return statements;
    }

    private static boolean quotesWithBackticks(String sql) {
        return sql.replaceAll("'[^']*'", "").contains("`");
    }
}
