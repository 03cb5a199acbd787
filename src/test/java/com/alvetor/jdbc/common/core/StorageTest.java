/*
 * Checks that results too large to come inline are read from the account's storage for each
 * supported provider, and that another provider is refused. It also checks that ForceInlineFalse
 * and Streaming give the same rows. Provider tests start their own ServiceStub with inline_limit 0
 * and stop it afterwards; the other tests reuse the shared one.
 */
package com.alvetor.jdbc.common.core;

import example.Example;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import stub.ServiceStub;

import java.util.List;
import java.util.Map;

import static com.alvetor.jdbc.common.core.StandIn.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Jobs 8 and 9: results read from the account's storage, for each provider, and streamed.
 */
class StorageTest {

    /**
     * A header of name and type pairs, then the four orders; the missing note prints as NULL.
     */
    private static final List<String> ORDERS = List.of(
            "id int\tcustomer_id int\tamount decimal(10,2)\tplaced date\tnote string",
            "10\t1\t25.50\t2026-11-02\tfirst",
            "11\t2\t7.25\t2026-11-05\tNULL",
            "12\t1\t120.00\t2026-12-01\tgift",
            "13\t3\t42.10\t2026-12-09\trepeat");
    /**
     * order by id fixes the line order that the comparisons rely on.
     */
    private static final String SELECT = "select * from sales.orders order by id";

    /**
     * Through a stand-in of its own whose results never fit inline.
     */
    private static List<String> runOn(String provider, String... args) throws Exception {
        // Port 0 picks a free port; provider and catalog take the provider name, and inline_limit
        // 0 sends every result to storage.
        ServiceStub service = new ServiceStub(Map.of("port", "0", "provider", provider, "catalog", provider, "inline_limit", "0"));
        try {
            String[] all = new String[args.length + 2];
            all[0] = "URL=" + service.getUrl();
            all[1] = "Token=secret";
            System.arraycopy(args, 0, all, 2, args.length);
            return Example.run(all);
        } finally {
            service.stop();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"aws", "azure", "gcp", "oracle_bmc"})
    void resultsThatAreNotInlineAreReadFromTheProvidersStorage(String provider) throws Exception {
        assertEquals(ORDERS, runOn(provider, "CommandType=Presto", "query", SELECT));
    }

    @Test
    void anotherProviderIsRefused() throws Exception {
        // Even tabletypes, which reads no table, prints only the refusal.
        assertEquals(List.of("The cloud storage provider of the account is not supported."), runOn("other", "tabletypes"));
    }

    @Test
    void forceInlineFalseReadsEveryResultFromStorage() throws Exception {
        assertEquals(ORDERS, run("CommandType=Hive", "ForceInlineFalse=true", "query", SELECT));
    }

    @Test
    void streamingReadsTheResultFilesWhileTheCommandRuns() throws Exception {
        assertEquals(ORDERS, run("CommandType=Presto", "Streaming=true", "query", SELECT));
        // Hive streams the same rows as Presto.
        assertEquals(ORDERS, run("CommandType=Hive", "Streaming=true", "query", SELECT));
    }
}
