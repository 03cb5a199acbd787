// Stand-in for the account's cloud storage, part of the service stand-in: S3 through s3rver and
// Azure Blob through azurite (npm, started on loopback); Google Cloud Storage (with its token and
// generateAccessToken calls) and Oracle Object Storage served here, only the calls the clients make.
package stub;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class StorageStub {

    private static final String BUCKET = "results";
    private static final String AZURITE_ACCOUNT = "devstoreaccount1";
    // azurite's well-known development account key
    private static final String AZURITE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private static final Pattern GCS_OBJECT = Pattern.compile("(?:/download)?/storage/v1/b/([^/]+)/o(?:/(.+))?");
    private static final Pattern OCI_OBJECT = Pattern.compile("/n/([^/]+)/b/([^/]+)/o(?:/(.+))?");

    private final ServiceStub m_service;
    // Objects of the providers served here, by "bucket/name"
    private final Map<String, byte[]> m_objects = new ConcurrentSkipListMap<>();
    private final Set<String> m_signInTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> m_storageTokens = ConcurrentHashMap.newKeySet();
    private final List<Process> m_processes = new ArrayList<>();
    private final KeyPair m_keyPair;
    private AmazonS3 m_s3;
    private int m_s3Port;
    private BlobContainerClient m_container;
    private int m_azuritePort;

    StorageStub(ServiceStub service) {
        m_service = service;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            m_keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Where a command's result files go: "scheme://results/key".
     */
    String location(String provider, String key) {
        Map<String, String> schemes = Map.of("aws", "s3", "azure", "wasb", "gcp", "gs", "oracle_bmc", "oci");
        return schemes.getOrDefault(provider, "file") + "://" + BUCKET + "/" + key;
    }

    synchronized void write(String location, String name, byte[] data) throws IOException {
        String scheme = location.substring(0, location.indexOf("://"));
        String key = location.substring(location.indexOf("://") + 3 + BUCKET.length() + 1) + name;
        switch (scheme) {
            case "s3":
                startS3();
                m_s3.putObject(BUCKET, key, new String(data, StandardCharsets.UTF_8));
                break;
            case "wasb":
                startAzurite();
                m_container.getBlobClient(key).upload(com.azure.core.util.BinaryData.fromBytes(data), true);
                break;
            default:
                m_objects.put(BUCKET + "/" + key, data);
        }
    }

    /**
     * The account's storage access for the provider, endpoint and credentials.
     */
    synchronized JSONObject access(String provider) throws IOException {
        JSONObject access = new JSONObject();
        String url = m_service.getUrl();
        switch (provider) {
            case "aws":
                startS3();
                access.put("endpoint", "http://127.0.0.1:" + m_s3Port);
                access.put("region", "us-east-1");
                access.put("access_key", "S3RVER");
                access.put("secret_key", "S3RVER");
                break;
            case "azure":
                startAzurite();
                access.put("endpoint", "http://127.0.0.1:" + m_azuritePort + "/" + AZURITE_ACCOUNT);
                access.put("account", AZURITE_ACCOUNT);
                access.put("key", AZURITE_KEY);
                break;
            case "gcp":
                JSONObject serviceAccount = new JSONObject();
                serviceAccount.put("type", "service_account");
                serviceAccount.put("project_id", "stub-project");
                serviceAccount.put("private_key_id", "stub-key");
                serviceAccount.put("private_key", privateKeyPem());
                serviceAccount.put("client_email", "driver@stub-project.iam.gserviceaccount.com");
                serviceAccount.put("client_id", "1");
                serviceAccount.put("token_uri", url + "token");
                access.put("service_account", serviceAccount);
                access.put("target_principal", "results-reader@stub-project.iam.gserviceaccount.com");
                access.put("iam_endpoint", url + "iam/generateAccessToken");
                access.put("project_id", "stub-project");
                access.put("endpoint", url.substring(0, url.length() - 1));
                break;
            case "oracle_bmc":
                access.put("endpoint", url.substring(0, url.length() - 1));
                access.put("tenancy", "ocid1.tenancy.oc1..stub");
                access.put("user", "ocid1.user.oc1..stub");
                access.put("fingerprint", fingerprint());
                access.put("private_key", privateKeyPem());
                access.put("namespace", "stubns");
                break;
            default:
                access.put("error", "No storage for provider " + provider);
        }
        return access;
    }

    /**
     * Serves the sign-in and storage calls of gcp and oracle_bmc; false for any other path.
     */
    boolean handle(HttpExchange exchange, String path) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Matcher gcs = GCS_OBJECT.matcher(path);
        Matcher oci = OCI_OBJECT.matcher(path);
        if (path.equals("/token")) {
            // The service account's signed assertion is taken as given: sign-in is not rebuilt
            String token = UUID.randomUUID().toString();
            m_signInTokens.add(token);
            ServiceStub.reply(exchange, 200, "{\"access_token\": \"" + token + "\", \"expires_in\": 3600, \"token_type\": \"Bearer\"}");
        } else if (path.equals("/iam/generateAccessToken")) {
            if (!m_signInTokens.contains(authorization.replace("Bearer ", ""))) {
                ServiceStub.reply(exchange, 401, "{\"error\": {\"code\": 401, \"message\": \"not signed in\"}}");
                return true;
            }
            String token = UUID.randomUUID().toString();
            m_storageTokens.add(token);
            ServiceStub.reply(exchange, 200, "{\"accessToken\": \"" + token + "\", \"expireTime\": \"" + Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS) + "\"}");
        } else if (gcs.matches()) {
            if (!m_storageTokens.contains(authorization.replace("Bearer ", ""))) {
                ServiceStub.reply(exchange, 401, "{\"error\": {\"code\": 401, \"message\": \"no access\"}}");
                return true;
            }
            Map<String, String> query = ServiceStub.queryParameters(exchange.getRequestURI());
            if (gcs.group(2) == null) {
                JSONObject listing = new JSONObject();
                JSONArray items = new JSONArray();
                JSONArray prefixes = new JSONArray();
                list(gcs.group(1), query.getOrDefault("prefix", ""), query.get("delimiter"), items, prefixes, true);
                listing.put("kind", "storage#objects");
                listing.put("items", items);
                listing.put("prefixes", prefixes);
                ServiceStub.reply(exchange, 200, listing.toJSONString());
            } else {
                String name = URLDecoder.decode(gcs.group(2), StandardCharsets.UTF_8);
                byte[] data = m_objects.get(gcs.group(1) + "/" + name);
                if (data == null) {
                    ServiceStub.reply(exchange, 404, "{\"error\": {\"code\": 404, \"message\": \"No such object\"}}");
                } else if ("media".equals(query.get("alt"))) {
                    exchange.getResponseHeaders().set("x-goog-generation", "1");
                    ServiceStub.reply(exchange, 200, data, "application/octet-stream");
                } else {
                    ServiceStub.reply(exchange, 200, gcsObject(gcs.group(1), name, data).toJSONString());
                }
            }
        } else if (oci.matches()) {
            if (!authorization.startsWith("Signature ") || !authorization.contains("keyId=\"ocid1.tenancy.oc1..stub/ocid1.user.oc1..stub/")) {
                ServiceStub.reply(exchange, 401, "{\"code\": \"NotAuthenticated\", \"message\": \"not signed\"}");
                return true;
            }
            if (oci.group(3) == null) {
                JSONObject listing = new JSONObject();
                JSONArray objects = new JSONArray();
                list(oci.group(2), ServiceStub.queryParameters(exchange.getRequestURI()).getOrDefault("prefix", ""), null, objects, new JSONArray(), false);
                listing.put("objects", objects);
                ServiceStub.reply(exchange, 200, listing.toJSONString());
            } else {
                byte[] data = m_objects.get(oci.group(2) + "/" + URLDecoder.decode(oci.group(3), StandardCharsets.UTF_8));
                if (data == null) {
                    ServiceStub.reply(exchange, 404, "{\"code\": \"ObjectNotFound\", \"message\": \"No such object\"}");
                } else {
                    ServiceStub.reply(exchange, 200, data, "application/octet-stream");
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private void list(String bucket, String prefix, String delimiter, JSONArray items, JSONArray prefixes, boolean gcs) {
        for (Map.Entry<String, byte[]> object : m_objects.entrySet()) {
            String name = object.getKey().substring(bucket.length() + 1);
            if (!object.getKey().startsWith(bucket + "/") || !name.startsWith(prefix)) {
                continue;
            }
            int folder = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
            if (folder >= 0) {
                if (!prefixes.contains(name.substring(0, folder + 1))) {
                    prefixes.add(name.substring(0, folder + 1));
                }
            } else if (gcs) {
                items.add(gcsObject(bucket, name, object.getValue()));
            } else {
                JSONObject summary = new JSONObject();
                summary.put("name", name);
                summary.put("size", object.getValue().length);
                items.add(summary);
            }
        }
    }

    private static JSONObject gcsObject(String bucket, String name, byte[] data) {
        JSONObject object = new JSONObject();
        object.put("kind", "storage#object");
        object.put("bucket", bucket);
        object.put("name", name);
        object.put("size", String.valueOf(data.length));
        object.put("generation", "1");
        object.put("contentType", "text/plain");
        return object;
    }

    private String privateKeyPem() {
        return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.UTF_8))
                .encodeToString(m_keyPair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
    }

    private String fingerprint() {
        try {
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(m_keyPair.getPublic().getEncoded())) {
                fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return fingerprint.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startS3() throws IOException {
        if (m_s3 == null) {
            m_s3Port = start("s3rver", "-d", Files.createTempDirectory("s3rver").toString(), "-a", "127.0.0.1",
                    "-p", "PORT", "--silent", "--configure-bucket", BUCKET);
            m_s3 = AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:" + m_s3Port, "us-east-1"))
                    .withPathStyleAccessEnabled(true)
                    .withChunkedEncodingDisabled(true)
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER")))
                    .build();
        }
    }

    private void startAzurite() throws IOException {
        if (m_container == null) {
            m_azuritePort = start("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", "PORT", "--inMemoryPersistence", "--silent", "--disableTelemetry", "--skipApiVersionCheck");
            m_container = new BlobServiceClientBuilder()
                    .endpoint("http://127.0.0.1:" + m_azuritePort + "/" + AZURITE_ACCOUNT)
                    .credential(new StorageSharedKeyCredential(AZURITE_ACCOUNT, AZURITE_KEY))
                    .buildClient().getBlobContainerClient(BUCKET);
            m_container.createIfNotExists();
        }
    }

    /**
     * Starts the npm package's command on a free port (PORT in the arguments) and waits for it.
     */
    private int start(String command, String... args) throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> line = new ArrayList<>(List.of(new File("stubs/node_modules/.bin/" + command).getAbsolutePath()));
        for (String arg : args) {
            line.add(arg.equals("PORT") ? String.valueOf(port) : arg);
        }
        Process process = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        m_processes.add(process);
        for (int attempt = 0; attempt < 300; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
        throw new IOException(command + " did not start; run npm ci in stubs/");
    }

    void stop() {
        m_processes.forEach(Process::destroy);
    }
}
