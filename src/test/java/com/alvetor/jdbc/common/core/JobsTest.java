/*
 * Runs the driver end to end, mostly through StandIn.run, which passes settings and a command to
 * Example.run and returns the printed lines. Some tests instead build a ULDataEngine directly to
 * call its metadata methods. All tests share one ServiceStub, so the DDL tests create tables under
 * names of their own and command counts are compared with the value read just before. Printed rows
 * are tab-joined fields, and a query's first line pairs each column's name with its type.
 */
package com.alvetor.jdbc.common.core;

import com.alvetor.jdbc.common.alvetor.QAWSStorageClient;
import com.alvetor.jdbc.common.alvetor.QHiveInterface;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.alvetor.jdbc.common.dataengine.ULDataEngine;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.support.exceptions.ErrorException;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.alvetor.jdbc.common.core.StandIn.run;
import static com.alvetor.jdbc.common.core.StandIn.service;
import static com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag.CATALOG_NAME;
import static com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag.SCHEMA_NAME;
import static com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag.TABLE_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 1-5 and 10-16, from the settings through ULDriver, the connection, ULStatement and
 * ULDataEngine, against the service stand-in.
 */
class JobsTest {

    private static final String CUSTOMERS = "id int\tname varchar(40)\tcity varchar(40)";

    @Test
    void connectGivesTheInterfaceOfTheCommandTypeAndTheProvidersClient() throws Exception {
        QInterface presto = new ULDriver().connect(Map.of("URL", service().getUrl(), "Token", "secret",
                "CommandType", "Presto")).getQueryInterface();
        QInterface arya = new ULDriver().connect(Map.of("URL", service().getUrl(), "Token", "secret",
                "CommandType", "Arya", "Database", "sales")).getQueryInterface();
        // Presto connects through QPrestoInterface, whose storage client for this service is
        // QAWSStorageClient.
        assertInstanceOf(QPrestoInterface.class, presto);
        assertInstanceOf(QAWSStorageClient.class, presto.getCloudStorageClient());
        // Arya shares QHiveInterface but keeps its own interface type and the Database setting.
        assertInstanceOf(QHiveInterface.class, arya);
        assertEquals(QInterface.InterfaceType.Arya, arya.getInterfaceType());
        assertEquals("sales", arya.getDatabase());
    }

    @Test
    void selectGivesColumnsFromTheQlogAndRowsInline() throws Exception {
        List<String> expected = List.of(CUSTOMERS, "2\tBen Ortiz\tPorto");
        assertEquals(expected, run("CommandType=Presto", "query", "select * from sales.customers where id = 2"));
        // A qualified name under Presto and a bare name with Database under Hive reach the same
        // rows.
        assertEquals(expected, run("CommandType=Hive", "Database=sales", "query", "select * from customers where id = 2"));
    }

    @Test
    void ddlAndDmlGiveARowCountAndChangeWhatLaterCallsSee() throws Exception {
        // DDL and DML print the -1 that QRowCountResult always gives.
        assertEquals(List.of("row count: -1"), run("CommandType=Hive", "query", "create table sales.returns (id int, reason varchar(20))"));
        assertEquals(List.of("row count: -1"), run("CommandType=Presto", "query", "insert into sales.returns values (1, 'late')"));
        // The service keeps state between runs, so the table created and filled above is read here
        // under another command type.
        assertEquals(List.of("id int\treason varchar(20)", "1\tlate"), run("CommandType=Hive", "query", "select * from sales.returns"));
    }

    @Test
    void theFirstLineThatIsNotACommentDecidesDirectExecution() throws Exception {
        // The comment line and the blank line are skipped, so create decides and the statement
        // runs directly, giving a row count.
        assertEquals(List.of("row count: -1"), run("CommandType=Hive", "SkipParsing=true", "prepare",
                "-- keep the rows\n\n  create table sales.kept (id int)"));
        // Here the create sits inside a comment, so the select decides and rows come back.
        assertEquals(List.of("id int", "1"), run("CommandType=Hive", "SkipParsing=true", "prepare",
                "-- create table sales.never (id int)\nselect id from sales.customers where id = 1"));
    }

    @Test
    void aBatchRunsAsOneCommand() throws Exception {
        int commands = service().getCommandCount();
        assertEquals(List.of("row count: -1"), run("CommandType=Presto", "batch",
                "create table sales.batched (n int)", "insert into sales.batched values (7)"));
        // Both statements went to the service as one command.
        assertEquals(commands + 1, service().getCommandCount());
        assertEquals(List.of("n int", "7"), run("CommandType=Presto", "query", "select n from sales.batched"));
    }

    @Test
    void placeholdersBecomeNullAndAreCountedButNotInsideQuotes() throws Exception {
        // Only the bare marker is counted and printed as NULL, with type null; the quoted one
        // stays the literal ? under column q.
        List<String> expected = List.of("parameters: 1", "a null\tq varchar(1)", "NULL\t?");
        String sql = "select ? as a, '?' as q from sales.customers where id = 1";
        assertEquals(expected, run("CommandType=Presto", "prepare", sql));
        // SkipParsing takes the path without the parser and must give the same lines.
        assertEquals(expected, run("CommandType=Presto", "SkipParsing=true", "prepare", sql));
    }

    @Test
    void catalogs() throws Exception {
        assertEquals(List.of("hive"), run("CommandType=Presto", "catalogs"));
    }

    @Test
    void schemasAllAndOfACatalogKeptToTheDatabase() throws Exception {
        assertEquals(List.of("hr", "public", "sales"), run("CommandType=Presto", "schemas"));
        // With Database set, the schemas of catalog hive are kept to sales; each line is the
        // catalog, then the schema.
        assertEquals(List.of("hive\tsales"), run("CommandType=Presto", "Database=sales", "schemas", "hive"));
        assertEquals(List.of("hr", "public", "sales"), run("CommandType=Hive", "schemas"));
    }

    @Test
    void aDatabaseThatDoesNotExistIsNotFound() throws Exception {
        assertTrue(run("CommandType=Hive", "Database=nowhere", "schemas").get(0).endsWith("Database nowhere was not found."));
        // a failed lookup of a catalog's schemas fails again when tried again on the connection
        ULDataEngine presto = engine(Map.of("CommandType", "Presto", "Database", "nowhere"));
        for (int attempt = 0; attempt < 2; attempt++) {
            assertThrows(ErrorException.class, () -> presto.makeNewMetadataResult(MetadataSourceID.CATALOG_SCHEMA_ONLY, Map.of(CATALOG_NAME, "hive")));
        }
    }

    @Test
    void metadataSourcesTellWhetherRowsRemain() throws Exception {
        ULDataEngine presto = engine(Map.of("CommandType", "Presto"));
        IMetadataSource schemas = presto.makeNewMetadataResult(MetadataSourceID.SCHEMA_ONLY, Map.of());
        // && calls hasMoreRows only after a row was reached, so true means rows remain past the
        // first.
        assertTrue(schemas.moveToNextRow() && schemas.hasMoreRows());
        IMetadataSource ofCatalog = presto.makeNewMetadataResult(MetadataSourceID.CATALOG_SCHEMA_ONLY, Map.of(CATALOG_NAME, "hive"));
        assertTrue(ofCatalog.moveToNextRow() && ofCatalog.hasMoreRows());
        IMetadataSource noColumns = presto.makeNewMetadataResult(MetadataSourceID.COLUMNS,
                Map.of(CATALOG_NAME, "hive", SCHEMA_NAME, "hr", TABLE_NAME, "nosuch"));
        // With ||, both must be false: there is no first row and nothing remains for a table that
        // does not exist.
        assertFalse(noColumns.moveToNextRow() || noColumns.hasMoreRows());
    }

    @Test
    void tablesAllAndOfASchemaKeptToTheDatabase() throws Exception {
        // Database limits the listing to hr just as an explicit catalog and schema do; each line
        // is catalog, schema, table and type.
        assertEquals(List.of("hive\thr\temployees\tTABLE"), run("CommandType=Presto", "Database=hr", "tables"));
        assertEquals(List.of("hive\thr\temployees\tTABLE"), run("CommandType=Presto", "tables", "hive", "hr"));
        // Hive reads the paged describe until a page comes back empty
        assertEquals(List.of("\thr\temployees\tTABLE"), run("CommandType=Hive", "Database=hr", "tables"));
    }

    @Test
    void columnsWithTheFieldsDerivedFromTheirTypes() throws Exception {
        // The fifth field is the java.sql.Types code (BIGINT -5, VARCHAR 12, DOUBLE 8, BOOLEAN 16)
        // and the last is a position. Presto lists columns by name and numbers them in that order.
        assertEquals(List.of(
                "hive\thr\temployees\tactive\t16\tboolean\tnull\tnull\t16\tnull\tnull\t1",
                "hive\thr\temployees\tid\t-5\tbigint\t0\t10\t-5\tnull\tnull\t2",
                "hive\thr\temployees\tname\t12\tvarchar(40)\tnull\tnull\t12\tnull\t100000\t3",
                "hive\thr\temployees\tsalary\t8\tdouble\t53\t2\t8\tnull\tnull\t4"),
                run("CommandType=Presto", "columns", "hive", "hr", "employees"));
        // Hive lists columns in table order, id first. With no restriction every table is listed,
        // so only the first four lines are compared.
        assertEquals(List.of(
                "\thr\temployees\tid\t-5\tbigint\t0\t10\t-5\tnull\tnull\t1",
                "\thr\temployees\tname\t12\tvarchar(40)\tnull\tnull\t12\tnull\t100000\t2",
                "\thr\temployees\tsalary\t8\tdouble\t53\t2\t8\tnull\tnull\t3",
                "\thr\temployees\tactive\t16\tboolean\tnull\tnull\t16\tnull\tnull\t4"),
                run("CommandType=Hive", "columns").subList(0, 4));
        // Hive's rows of every table are kept to the restricted one by the host
        assertEquals(List.of(
                "\tsales\tcustomers\tid\t4\tint\t0\t10\t4\tnull\tnull\t1",
                "\tsales\tcustomers\tname\t12\tvarchar(40)\tnull\tnull\t12\tnull\t100000\t2",
                "\tsales\tcustomers\tcity\t12\tvarchar(40)\tnull\tnull\t12\tnull\t100000\t3"),
                run("CommandType=Hive", "columns", "hive", "sales", "customers"));
    }

    @Test
    void typeInfoHasOneRowPerTypeOfTheCommandType() throws Exception {
        List<String> presto = run("CommandType=Presto", "types");
        List<String> hive = run("CommandType=Hive", "types");
        // Each command type gives 17 rows of name and type code, and only its own type names
        // appear: integer for Presto, string for Hive.
        assertEquals(17, presto.size());
        assertTrue(presto.contains("integer\t4") && !presto.contains("string\t12"));
        assertEquals(17, hive.size());
        assertTrue(hive.contains("string\t12") && !hive.contains("integer\t4"));
    }

    @Test
    void tableTypes() throws Exception {
        // Needs no CommandType setting.
        assertEquals(List.of("TABLE", "VIEW"), run("tabletypes"));
    }

    private static ULDataEngine engine(Map<String, String> settings) throws Exception {
        // Copied into a HashMap because Map.of is immutable; the given settings are added last and
        // replace the defaults.
        Map<String, String> all = new HashMap<>(Map.of("URL", service().getUrl(), "Token", "secret"));
        all.putAll(settings);
        // Builds the engine that the metadata tests call directly, without the example program.
        return new ULDriver().connect(all).createStatement().createDataEngine();
    }

    @Test
    void theProxyOfTheSettingsCarriesTheServiceCalls() throws Exception {
        // Takes the port from the service URL, which ends in a colon, the port and a slash.
        String port = service().getUrl().replaceAll(".*:(\\d+)/", "$1");
        // The host in URL does not resolve and the service itself is named as the proxy, so rows
        // arrive only if calls follow the proxy settings.
        assertEquals(List.of("id int", "3"), run("URL=http://service.invalid/", "ProxyHost=127.0.0.1", "ProxyPort=" + port,
                "CommandType=Presto", "query", "select id from sales.customers where name = 'Chen Wu'"));
    }
}
