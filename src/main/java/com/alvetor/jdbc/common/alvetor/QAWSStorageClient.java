/*
 * Lists and reads the service's result files in Amazon S3 for the shared reading loop in
 * QCloudStorageClient. initClient asks the service for storage access and builds the S3 client
 * from it. listFiles and readFile use the client it stores, so they need initClient to have run
 * first.
 */
package com.alvetor.jdbc.common.alvetor;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Reads result files from Amazon S3.
 */
public class QAWSStorageClient extends QCloudStorageClient {

    /**
     * Set only by initClient, and null until then.
     */
    private AmazonS3 m_s3;

    @Override
    public void initClient(String host, String apiToken, ILogger log, Map<String, String> proxySettings)
            throws IOException, ErrorException, ParseException {
        JSONObject access = getStorageAccess(host, apiToken, log, proxySettings);
        // Endpoint and region come from the access response, so requests go to whatever endpoint
        // the service names. Path-style access puts the bucket in the URL path rather than in the
        // host name.
        m_s3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        (String) access.get("endpoint"), (String) access.get("region")))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                        (String) access.get("access_key"), (String) access.get("secret_key"))))
                .build();
    }

    @Override
    protected List<String> listFiles(String bucket, String prefix) {
        List<String> names = new ArrayList<>();
        ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket).withPrefix(prefix);
        ListObjectsV2Result listing;
        // The listing comes back in pages. Each pass sends the previous page's continuation token,
        // and the loop stops once a page is not truncated, so every key under the prefix is
        // gathered. The first request carries no token.
        do {
            listing = m_s3.listObjectsV2(request);
            for (S3ObjectSummary object : listing.getObjectSummaries()) {
                names.add(object.getKey());
            }
            request.setContinuationToken(listing.getNextContinuationToken());
        } while (listing.isTruncated());
        return names;
    }

    @Override
    protected String readFile(String bucket, String name) {
        // Reads the whole object into memory as one string.
        return m_s3.getObjectAsString(bucket, name);
    }
}
