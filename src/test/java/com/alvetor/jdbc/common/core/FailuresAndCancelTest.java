/*
 * Runs the example program against the shared ServiceStub and checks how the driver reports failed
 * statements, repeats Arya and Spark commands, cancels a long query and copes with error pages.
 * Command counts are read before a run and compared after it, because earlier tests on the same
 * service have already raised the total. throughFaultyProxy puts an HTTP proxy in front of the
 * service that answers one endpoint with 502 pages a set number of times.
 */
package com.alvetor.jdbc.common.core;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.alvetor.jdbc.common.core.StandIn.run;
import static com.alvetor.jdbc.common.core.StandIn.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 6 and 7: failing statements, the Arya and Spark retries, and cancel.
 */
class FailuresAndCancelTest {

    @Test
    void aFailureGivesTheErrorFromTheLogOnceInEachEngineForm() throws Exception {
        // Presto: from "Query ... failed:" to "Time taken:"; Hive: from "FAILED:" to
        // "/media/ephemeral0"; Spark: neither, so the lines from the first exception
        for (String type : List.of("Presto", "Hive", "Spark")) {
            String message = String.join("\n", run("CommandType=" + type, "query", "select * from sales.missing"));
            assertTrue(message.matches("(?s)Query \\d+ failed on .*"), message);
            // Splitting with limit -1 keeps trailing pieces, so the number of pieces minus one
            // counts the occurrences: one copy of the error gives two pieces.
            assertEquals(1, message.split("Table \"missing\" not found", -1).length - 1, message);
            assertFalse(message.contains("Start") || message.contains("Time taken") || message.contains("/media/"), message);
        }
    }

    @Test
    void anErrorMessageInTheQlogFailsTheStatement() throws Exception {
        List<String> lines = run("CommandType=Presto", "prepare", "set session no_such_property = 1");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).matches("Query \\d+ failed on .*:\nSession property no_such_property does not exist"), lines.toString());
    }

    @Test
    void aryaReissuesTheHiveFormOnceOnAParsingException() throws Exception {
        int commands = service().getCommandCount();
        assertEquals(List.of("id int\tname varchar(40)", "1\tAda Stone"),
                run("CommandType=Arya", "query", "select `id`, name from sales.customers where id = 1"));
        // A success takes two commands: the first form hit a ParsingException and the Hive form
        // was sent once more.
        assertEquals(commands + 2, service().getCommandCount());
        List<String> failed = run("CommandType=Arya", "query", "select `id` from sales.missing");
        assertTrue(failed.get(0).contains("ParsingException"), failed.toString());
        // A failure also takes two more, so the reissue happens only once, and the
        // ParsingException is what gets reported.
        assertEquals(commands + 4, service().getCommandCount());
    }

    @Test
    void sparkReissuesOnceWhenNoQlogCame() throws Exception {
        int commands = service().getCommandCount();
        assertEquals(List.of("The command returned no query log."), run("CommandType=Spark", "prepare", "set spark.sql.shuffle.partitions = 4"));
        // Two commands: the first gave no query log and was reissued once.
        assertEquals(commands + 2, service().getCommandCount());
    }

    @Test
    void cancelKillsTheRunningCommand() throws Exception {
        long start = System.currentTimeMillis();
        List<String> lines = run("CommandType=Presto", "cancel", "300", "select sleep(20000) as s");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).matches("QUERY_CANCELLED \\d+"), lines.toString());
        // Returning within ten seconds shows the driver stopped the sleeping query instead of
        // waiting for it.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    void statusCallsAreRetriedFiveTimes() throws Exception {
        String select = "select name from sales.customers where id = 3";
        // Retries absorb five error pages on the status call, and the select still succeeds.
        assertEquals(List.of("name varchar(40)", "Chen Wu"), throughFaultyProxy("/status_with_results", 5, "CommandType=Hive", "query", select));
        List<String> failed = throughFaultyProxy("/status_with_results", 6, "CommandType=Hive", "query", select);
        // A sixth error page exhausts the retries, and the failure message contains Unexpected
        // character.
        assertTrue(failed.get(0).matches("(?s)Query \\d+ failed on .*Unexpected character.*"), failed.toString());
    }

    @Test
    void aFailedPageOfTheTableListingFailsIt() throws Exception {
        // Every call on the hive path fails. The preemptive 30 second limit makes a listing that
        // keeps retrying fail the test instead of hanging it.
        List<String> failed = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> throughFaultyProxy("/api/v1.2/hive", 1000, "CommandType=Hive", "tables"));
        assertTrue(failed.get(0).contains("Exception occured while getting table related metadata"), failed.toString());
    }

    /**
     * Runs the example through a proxy to the stand-in that answers the first calls whose path
     * ends with failing with an error page.
     */
    private static List<String> throughFaultyProxy(String failing, int failures, String... args) throws Exception {
        AtomicInteger left = new AtomicInteger(failures);
        String target = service().getUrl();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            int status = 502;
            byte[] body = "<html>Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
            // getAndDecrement returns the old value. With 5 failures, the first five matching
            // calls see 5 down to 1 and get the 502 page; the sixth sees 0 and is forwarded.
            if (!uri.getPath().endsWith(failing) || left.getAndDecrement() <= 0) {
                // The service URL ends with a slash, so the request path's leading slash is
                // dropped; the raw path and query are forwarded unchanged.
                HttpURLConnection forward = (HttpURLConnection) new URL(target
                        + uri.getRawPath().substring(1) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).openConnection();
                forward.setRequestMethod(exchange.getRequestMethod());
                // Copies the Authorization header so the forwarded call carries the same
                // credentials.
                forward.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
                byte[] request = exchange.getRequestBody().readAllBytes();
                if (request.length > 0) {
                    forward.setDoOutput(true);
                    forward.getOutputStream().write(request);
                }
                status = forward.getResponseCode();
                // HttpURLConnection's getInputStream throws for status 400 and above, so the error
                // body is read from getErrorStream.
                body = (status >= 400 ? forward.getErrorStream() : forward.getInputStream()).readAllBytes();
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        try {
            // Adds a URL whose host does not resolve, plus the proxy's host and port, ahead of the
            // caller's arguments, so the calls reach the service through the proxy.
            String[] all = new String[args.length + 3];
            all[0] = "URL=http://service.invalid/";
            all[1] = "ProxyHost=127.0.0.1";
            all[2] = "ProxyPort=" + proxy.getAddress().getPort();
            System.arraycopy(args, 0, all, 3, args.length);
            return run(all);
        } finally {
            // Stopped with no delay inside finally, so the port is freed even when run throws.
            proxy.stop(0);
        }
    }
}
