/*
 * Lists and reads result files in Google Cloud Storage for QCloudStorageClient's reading loop.
 * initClient reads a service-account key from the access response and wraps it in impersonated
 * credentials for a target principal. It then hands both credential sets, the project and the
 * endpoint to QGoogleStorageClient, which listFiles and readFile call.
 */
package com.alvetor.jdbc.common.alvetor;

import com.google.auth.oauth2.ImpersonatedCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Reads result files from Google Cloud Storage through QGoogleStorageClient, as the service
 * account the account's storage access names impersonates its target.
 */
public class QGoogleCloudStorageClient extends QCloudStorageClient {

    /**
     * The OAuth scope requested for both the source credentials and the impersonated credentials.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/cloud-platform";

    private QGoogleStorageClient m_storage;

    @Override
    public void initClient(String host, String apiToken, ILogger log, Map<String, String> proxySettings)
            throws IOException, ErrorException, ParseException {
        JSONObject access = getStorageAccess(host, apiToken, log, proxySettings);
        // The service account's key, in the form of a key file
        ServiceAccountCredentials source = (ServiceAccountCredentials) ServiceAccountCredentials.fromStream(
                new ByteArrayInputStream(((JSONObject) access.get("service_account")).toJSONString().getBytes(StandardCharsets.UTF_8)))
                .createScoped(Collections.singletonList(SCOPE));
        // Short-lived tokens are issued for the target principal on the source account's
        // authority. The lifetime is in seconds, so 3600 means one hour, and the IAM endpoint
        // comes from the access response.
        ImpersonatedCredentials target = ImpersonatedCredentials.newBuilder()
                .setSourceCredentials(source)
                .setTargetPrincipal((String) access.get("target_principal"))
                .setScopes(Collections.singletonList(SCOPE))
                .setLifetime(3600)
                .setIamEndpointOverride((String) access.get("iam_endpoint"))
                .build();
        // Both the impersonated and the source credentials are passed on, together with the
        // project id and endpoint.
        m_storage = new QGoogleStorageClient(log, target, source, (String) access.get("project_id"), (String) access.get("endpoint"));
    }

    @Override
    protected List<String> listFiles(String bucket, String prefix) {
        List<String> names = new ArrayList<>();
        // iterateAll walks every page of the listing, not just the first.
        for (Blob blob : m_storage.listObjects(bucket, prefix).iterateAll()) {
            names.add(blob.getName());
        }
        return names;
    }

    @Override
    protected String readFile(String bucket, String name) throws IOException {
        // Wraps the channel as a stream so all its bytes can be read and decoded as UTF-8; both
        // the stream and the channel are closed afterwards.
        try (ReadChannel channel = m_storage.getObject(bucket, name);
             InputStream in = Channels.newInputStream(channel)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
