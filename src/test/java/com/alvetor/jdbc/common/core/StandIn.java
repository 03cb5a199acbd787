/*
 * Starts one ServiceStub on a free port the first time any test asks, shares it across the test
 * classes in the JVM and stops it when the JVM exits. run puts the service URL and token settings
 * ahead of the caller's arguments before calling Example.run.
 */
package com.alvetor.jdbc.common.core;

import example.Example;
import stub.ServiceStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The service stand-in the tests share, started once on a free port, and the example run against it.
 */
final class StandIn {

    private static ServiceStub s_service;

    static synchronized ServiceStub service() throws Exception {
        // The method is synchronized, so concurrent first calls start only one service.
        if (s_service == null) {
            s_service = new ServiceStub(Map.of("port", "0"));
            Runtime.getRuntime().addShutdownHook(new Thread(s_service::stop));
        }
        return s_service;
    }

    /**
     * The example's lines for the settings and command, connected to the shared stand-in.
     */
    static List<String> run(String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of("URL=" + service().getUrl(), "Token=secret"));
        all.addAll(List.of(args));
        return Example.run(all.toArray(new String[0]));
    }
}
