/*
 * Lists and reads result files in Azure Blob Storage for QCloudStorageClient's reading loop.
 * initClient builds the service client from the endpoint, account name and key that the service
 * returns. listFiles and readFile then take a container client from it on each call.
 */
package com.alvetor.jdbc.common.alvetor;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Reads result files from Azure Blob Storage; the location's bucket is the container.
 */
public class QAzureStorageClient extends QCloudStorageClient {

    private BlobServiceClient m_blobService;

    @Override
    public void initClient(String host, String apiToken, ILogger log, Map<String, String> proxySettings)
            throws IOException, ErrorException, ParseException {
        JSONObject access = getStorageAccess(host, apiToken, log, proxySettings);
        // Uses a shared-key credential: the account name plus its key, both taken from the access
        // response.
        m_blobService = new BlobServiceClientBuilder()
                .endpoint((String) access.get("endpoint"))
                .credential(new StorageSharedKeyCredential((String) access.get("account"), (String) access.get("key")))
                .buildClient();
    }

    @Override
    protected List<String> listFiles(String bucket, String prefix) {
        List<String> names = new ArrayList<>();
        // The returned iterable fetches further pages as it is walked, so the loop sees every blob
        // under the prefix. The null timeout sets no limit.
        for (BlobItem blob : m_blobService.getBlobContainerClient(bucket).listBlobs(new ListBlobsOptions().setPrefix(prefix), null)) {
            names.add(blob.getName());
        }
        return names;
    }

    @Override
    protected String readFile(String bucket, String name) {
        // Downloads the full blob and decodes its bytes to a string.
        return m_blobService.getBlobContainerClient(bucket).getBlobClient(name).downloadContent().toString();
    }
}
