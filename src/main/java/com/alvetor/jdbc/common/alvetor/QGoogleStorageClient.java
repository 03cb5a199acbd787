/*
 * Wraps a Google Cloud Storage client that is built from impersonated credentials, a project id
 * and a host, with fixed retry and timeout settings. It can list objects, open a read channel and
 * read an object's size. listObjects and getObject catch StorageException; on each failure they
 * refresh the access token and rebuild the shared m_googleStorage service before trying again.
 * getSize makes a single attempt. Every call reads m_googleStorage when it runs, so once a refresh
 * succeeds, later calls use the rebuilt service.
 */
package com.alvetor.jdbc.common.alvetor;

import com.google.api.gax.paging.Page;
import com.google.api.gax.retrying.RetrySettings;
import com.google.auth.oauth2.ImpersonatedCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.http.HttpTransportOptions;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.simba.support.ILogger;

import java.io.IOException;
import java.util.Arrays;

import org.threeten.bp.Duration;

public class QGoogleStorageClient {

    /**
     * Replaced by refreshCredentials, so methods read this field on each call rather than keeping
     * their own reference.
     */
    private Storage m_googleStorage;
    private ImpersonatedCredentials m_targetCredentials;
    private ServiceAccountCredentials m_creds;
    private String m_projectId;
    private String m_host;
    private ILogger logger;

    public QGoogleStorageClient(ILogger logger,
                                ImpersonatedCredentials target,
                                ServiceAccountCredentials creds,
                                String projectId,
                                String host) {
        this.logger = logger;
        this.m_targetCredentials = target;
        this.m_creds = creds;
        this.m_projectId = projectId;
        this.m_host = host;
        
        // First retry comes after 1 s and the delay doubles each time (1, 2, 4 … s) up to 256 s,
        // with at most 10 attempts and 4,000 s in total; each RPC gets a fixed 180 s timeout
        // because the multiplier is 1.
        RetrySettings retrySettings = RetrySettings.newBuilder()
                .setMaxAttempts(10)
                .setMaxRetryDelay(Duration.ofMillis(256000L))
                .setTotalTimeout(Duration.ofMillis(4000000L))
                .setInitialRetryDelay(Duration.ofMillis(1000L))
                .setRetryDelayMultiplier(2D)
                .setInitialRpcTimeout(Duration.ofMillis(180000L))
                .setRpcTimeoutMultiplier(1D)
                .setMaxRpcTimeout(Duration.ofMillis(180000L))
                .build();

        // Allows 10 s to open an HTTP connection and 100 s for each read.
        HttpTransportOptions transportOptions = HttpTransportOptions.newBuilder()
                .setConnectTimeout(10000)
                .setReadTimeout(100000).build();

        // The service authenticates with the impersonated target credentials, not with m_creds.
        this.m_googleStorage = StorageOptions.newBuilder()
                .setCredentials(this.m_targetCredentials)
                .setTransportOptions(transportOptions)
                .setRetrySettings(retrySettings)
                .setProjectId(this.m_projectId)
                .setHost(this.m_host)
                .build()
                .getService();
    }

    /**
     * Refreshes the token, then rebuilds the service with the same settings as the constructor, so
     * a settings change must be made in both places. An IOException is logged and swallowed, which
     * keeps the old service, and the caller's retry loop goes on using it.
     */
    private void refreshCredentials() {
        try {
            this.m_targetCredentials.refreshAccessToken();
            
            RetrySettings retrySettings = RetrySettings.newBuilder()
                    .setMaxAttempts(10)
                    .setMaxRetryDelay(Duration.ofMillis(256000L))
                    .setTotalTimeout(Duration.ofMillis(4000000L))
                    .setInitialRetryDelay(Duration.ofMillis(1000L))
                    .setRetryDelayMultiplier(2D)
                    .setInitialRpcTimeout(Duration.ofMillis(180000L))
                    .setRpcTimeoutMultiplier(1D)
                    .setMaxRpcTimeout(Duration.ofMillis(180000L))
                    .build();
            
            HttpTransportOptions transportOptions = HttpTransportOptions.newBuilder()
                    .setConnectTimeout(10000)
                    .setReadTimeout(100000).build();
            
            this.m_googleStorage = StorageOptions.newBuilder()
                    .setCredentials(this.m_targetCredentials)
                    .setTransportOptions(transportOptions)
                    .setRetrySettings(retrySettings)
                    .setProjectId(this.m_projectId)
                    .setHost(this.m_host)
                    .build()
                    .getService();
        }
        catch (IOException e) {
          // Puts one stack frame per line by replacing the ", " separators that Arrays.toString
          // inserts.
          logger.logError("Alvetor", "QGoogleStorageClient", "refreshCredentials", e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }
    }

    /**
     * Lists entries directly under the prefix; currentDirectory groups deeper names instead of
     * listing them one by one.
     */
    public Page<Blob> listObjects(String bucket, String object) throws StorageException {
        int maxTries = 5;
        int tries = 0;
        while (true) {
          try {
            return m_googleStorage.list(
                bucket,
                Storage.BlobListOption.currentDirectory(),
                Storage.BlobListOption.prefix(object)
              );
          }
          catch (StorageException e) {
            // Pre-increment means failures 1 to 5 each refresh and loop, and the sixth is
            // rethrown, so there are at most six calls.
            if (++tries > maxTries) {
                throw e;
            }
            refreshCredentials();
          }
        }
    }

    /**
     * Uses the same six-attempt scheme as listObjects, but only failures while opening the channel
     * are retried; errors raised later while reading from it reach the caller directly.
     */
    public ReadChannel getObject(String bucket, String object) throws StorageException {
        int maxTries = 5;
        int tries = 0;
        while (true) {
            try {
                return m_googleStorage.reader(bucket, object);
            }
            catch (StorageException e) {
                if (++tries > maxTries) {
                    throw e;
                }
                refreshCredentials();
            }
        }
    }

    /**
     * Makes no retry. Storage.get returns null for a missing object, and that case is turned into
     * a 404 StorageException.
     */
    public long getSize(String bucket, String object) throws StorageException {
        Blob blob = m_googleStorage.get(bucket, object, Storage.BlobGetOption.fields(Storage.BlobField.values()));
        if (blob == null) {
            throw new StorageException(404, "No such object: " + bucket + "/" + object);
        }
        return blob.getSize();
    }
}
