/*
 * Lists and reads result files in Oracle Cloud Object Storage for QCloudStorageClient's reading
 * loop. initClient turns the service's access response into API-key authentication and a client.
 * It also stores the namespace, which every later request names alongside the bucket. listFiles
 * pages through object names, and readFile downloads one object as UTF-8 text.
 */
package com.alvetor.jdbc.common.alvetor;

import com.oracle.bmc.auth.SimpleAuthenticationDetailsProvider;
import com.oracle.bmc.auth.StringPrivateKeySupplier;
import com.oracle.bmc.objectstorage.ObjectStorageClient;
import com.oracle.bmc.objectstorage.model.ObjectSummary;
import com.oracle.bmc.objectstorage.requests.GetObjectRequest;
import com.oracle.bmc.objectstorage.requests.ListObjectsRequest;
import com.oracle.bmc.objectstorage.responses.ListObjectsResponse;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Reads result files from Oracle Cloud Object Storage, in the account's namespace.
 */
public class QBMCStorageClient extends QCloudStorageClient {

    private ObjectStorageClient m_objectStorage;
    /**
     * The Object Storage namespace from the access response; every list and get request includes
     * it.
     */
    private String m_namespace;

    @Override
    public void initClient(String host, String apiToken, ILogger log, Map<String, String> proxySettings)
            throws IOException, ErrorException, ParseException {
        JSONObject access = getStorageAccess(host, apiToken, log, proxySettings);
        // API-key signing needs the tenancy, user, key fingerprint and private key text. All of
        // them come from the access response, and the key is read from a string rather than a
        // file.
        SimpleAuthenticationDetailsProvider authentication = SimpleAuthenticationDetailsProvider.builder()
                .tenantId((String) access.get("tenancy"))
                .userId((String) access.get("user"))
                .fingerprint((String) access.get("fingerprint"))
                .privateKeySupplier(new StringPrivateKeySupplier((String) access.get("private_key")))
                .build();
        m_objectStorage = ObjectStorageClient.builder().endpoint((String) access.get("endpoint")).build(authentication);
        m_namespace = (String) access.get("namespace");
    }

    @Override
    protected List<String> listFiles(String bucket, String prefix) {
        List<String> names = new ArrayList<>();
        // A null start asks for the first page.
        String start = null;
        do {
            ListObjectsResponse listing = m_objectStorage.listObjects(ListObjectsRequest.builder()
                    .namespaceName(m_namespace).bucketName(bucket).prefix(prefix).start(start).build());
            for (ObjectSummary object : listing.getListObjects().getObjects()) {
                names.add(object.getName());
            }
            // nextStartWith names the first object of the next page and is null after the last
            // page, which ends the loop.
            start = listing.getListObjects().getNextStartWith();
        } while (start != null);
        return names;
    }

    @Override
    protected String readFile(String bucket, String name) throws IOException {
        // try-with-resources closes the object's stream once its bytes are read, even if reading
        // fails.
        try (InputStream in = m_objectStorage.getObject(GetObjectRequest.builder()
                .namespaceName(m_namespace).bucketName(bucket).objectName(name).build()).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
