/*
 * Makes the driver's HTTP calls to the service and checks the answers. get, post and put all go
 * through send, which opens a connection to host plus the api path and sends the bearer token and
 * any JSON body. send returns the response body as text whatever the status. Callers parse that
 * text and pass it to HandleError, which turns an error object into an exception.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * HTTP calls to the service's REST API, with the API token, through the proxy the settings name
 * (ProxyHost, ProxyPort).
 */
public class QUtilities {

    public static String get(String api, String host, String apiToken, Map<String, String> proxySettings) throws IOException {
        return send("GET", api, host, apiToken, null, proxySettings);
    }

    public static String post(String api, String host, String apiToken, String body, Map<String, String> proxySettings) throws IOException {
        return send("POST", api, host, apiToken, body, proxySettings);
    }

    public static String put(String api, String host, String apiToken, String body, Map<String, String> proxySettings) throws IOException {
        return send("PUT", api, host, apiToken, body, proxySettings);
    }

    /**
     * Sends the request to host + api and returns the response body, that of an error status too.
     */
    private static String send(String method, String api, String host, String apiToken, String body,
                               Map<String, String> proxySettings) throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        // A proxy is used only when ProxyHost is set, and ProxyPort must then parse as an integer
        // or NumberFormatException is thrown.
        if (proxySettings != null && proxySettings.get("ProxyHost") != null) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.get("ProxyHost"),
                    Integer.parseInt(proxySettings.get("ProxyPort"))));
        }
        // host and api are joined exactly as given, so host must end with "/", since the api paths
        // shown here start without one.
        HttpURLConnection connection = (HttpURLConnection) new URL(host + api).openConnection(proxy);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + apiToken);
        connection.setRequestProperty("Accept", "application/json");
        // Only a request with a body writes output as JSON; get passes null and writes nothing.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status of 400 or above is read from the error stream, so the service's error body
        // reaches the caller instead of the IOException that getInputStream throws.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        try (InputStream response = in) {
            // getErrorStream can return null when there is no body, and that case returns an empty
            // string.
            return response == null ? "" : new String(response.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * An error object from the service, {"error": message}, becomes an ErrorException; any other
     * response, null included, passes.
     */
    public static void HandleError(Object response, ILogger log) throws ErrorException {
        // An error field holding JSON null counts as no error, because get returns null for it
        // too.
        if (response instanceof JSONObject && ((JSONObject) response).get("error") != null) {
            String error = String.valueOf(((JSONObject) response).get("error"));
            log.logError("AlvetorJDBC", "QUtilities", "HandleError", error);
            // The message key's text is filled with the service's error string, so the caller sees
            // the service's own message.
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), error);
        }
    }
}
