/*
 * Tests HttpClient against a local HttpServer started once for the class. Its handler echoes the
 * request URI and stores the request headers, so each test can check the URL and headers the
 * client built. Messages from HttpClient's logger are captured per test to count retries and
 * inspect the curl line. Retries are driven by a handler path that closes connections and by a
 * port with no listener, and TLS by a second server using a freshly generated self-signed key.
 */
package com.rentafen.http.client;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class HttpClientTest {

    private static final String XML = "<a><b>1</b><c>x y</c></a>";
    private static final String JSON = "{\"name\":\"plain\",\"Name\":\"upper\"}";

    private static HttpServer server;
    private static String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it holds
     * the headers of the latest request only.
     */
    private static volatile Headers received;
    /**
     * Counts only requests to /close, so it equals the number of attempts the client made on that
     * path.
     */
    private static final AtomicInteger connections = new AtomicInteger();

    /**
     * Filled by capture while it is attached in listen; JUnit makes a new instance per test, so
     * each test sees only its own messages.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { logged.add(r.getMessage()); }
        public void flush() { }
        public void close() { }
    };

    /**
     * With Gson's default naming this field takes the JSON key "name"; with UPPER_CAMEL_CASE it
     * takes "Name" instead.
     */
    static class Item {
        String name;
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local;
        // the real port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", HttpClientTest::answer);
        server.start();
        // Left without a trailing slash so builderAddsTrailingSlash can see the client add one.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void listen() {
        Logger.getLogger(HttpClient.class.getName()).addHandler(capture);
    }

    @AfterEach
    void unlisten() {
        Logger.getLogger(HttpClient.class.getName()).removeHandler(capture);
    }

    /** Echoes the raw request URI, except for /json, /xml, /status/N and /close (closes without answering). */
    private static void answer(HttpExchange exchange) throws IOException {
        received = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath();
        // Closing without sending response headers gives the client an I/O error on every attempt.
        if (path.equals("/close")) {
            connections.incrementAndGet();
            exchange.close();
            return;
        }
        // toString keeps the raw, still-encoded URI, so "a b" sent as a%20b comes back as
        // "/other/a%20b".
        String body = path.equals("/json") ? JSON : path.equals("/xml") ? XML : exchange.getRequestURI().toString();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // "/status/" is 8 characters, so "/status/400" yields 400.
        int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static HttpClient client(String baseUrl) {
        return HttpClient.builder().baseUrl(baseUrl).userName("user").userPasswordOrToken("secret").build();
    }

    /**
     * Depends on HttpClient logging a message beginning "Try request" for each attempt.
     */
    private long tries() {
        return logged.stream().filter(m -> m.startsWith("Try request")).count();
    }

    @Test
    void builderAddsTrailingSlash() {
        assertEquals(base + "/", client(base).getBaseUrl());
    }

    @Test
    void getSendsBasicAuthAndAcceptJson() throws Exception {
        assertEquals("/some/path", client(base).get("some/path"));
        assertEquals("Basic dXNlcjpzZWNyZXQ=", received.getFirst("Authorization"));
        assertEquals("application/json", received.getFirst("Accept"));
    }

    @Test
    void tokenIsSentAsGivenAndNotAuthSendsNone() throws Exception {
        HttpClient.builder().baseUrl(base).userPasswordOrToken("Bearer abc").hasToken(true).build().get("x");
        assertEquals("Bearer abc", received.getFirst("Authorization"));
        HttpClient.builder().baseUrl(base).notAuth(true).build().get("x");
        assertFalse(received.containsKey("Authorization"));
    }

    @Test
    void getOnOtherBaseJoinsWithOneSlashAndEncodesSpaces() throws Exception {
        // Port 1 is never contacted; the two-argument get uses the base URL passed to it.
        HttpClient client = client("http://127.0.0.1:1");
        assertEquals("/other/a%20b", client.get(base + "/other", "a b"));
        // A trailing slash on the base and a leading slash on the path still give one slash
        // between them, as do the other combinations.
        client.prepareRequest("http://host/other/", "/a");
        assertEquals("http://host/other/a", client.getGet().getURI().toString());
        client.prepareRequest("http://host/other", "/a");
        assertEquals("http://host/other/a", client.getGet().getURI().toString());
    }

    @Test
    void getMapsJsonWithGson() throws Exception {
        HttpClient client = client(base);
        assertEquals("plain", client.get("json", Item.class).name);
        GsonBuilder upper = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        assertEquals("upper", client.get(upper, "json", Item.class).name);
    }

    @Test
    void getJsonTurnsXmlIntoIndentedJson() throws Exception {
        // The base URL is passed in, so the client's own port-1 base is not used.
        String json = client("http://127.0.0.1:1").getJson(base, "xml");
        // Expected output shows the numeric text "1" becoming the number 1 while "x y" stays a
        // string.
        assertEquals("{\"a\": {\n    \"b\": 1,\n    \"c\": \"x y\"\n}}", json);
    }

    @Test
    void statusFrom400Throws() throws Exception {
        HttpClient client = client(base);
        // 399 is the last status returned as a body; 400 is the first that throws.
        assertEquals("/status/399", client.get("status/399"));
        HttpResponseException e = assertThrows(HttpResponseException.class, () -> client.get("status/400"));
        assertEquals(400, e.getStatusCode());
    }

    @Test
    void ioErrorIsRetriedUpToMax() {
        // The counter is static and shared, so it is reset before counting.
        connections.set(0);
        assertThrows(IOException.class, () -> client(base).get("close"));
        assertEquals(Constants.DEFAULT_HTTP_MAX_RETRY, connections.get());
    }

    @Test
    void refusedConnectionIsNotRetried() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, leaving a port with no listener so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(IOException.class, () -> client("http://127.0.0.1:" + closedPort).get("x"));
        // A refused connection must produce a single "Try request" message, unlike the
        // closed-connection case above.
        assertEquals(1, tries());
    }

    @Test
    void httpsAcceptsSelfSignedCertificateForAnotherHost(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("key.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=other.example", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set, since the server presents a certificate but does not check
        // client certificates.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", HttpClientTest::answer);
        https.start();
        try {
            assertEquals("/secure", client("https://127.0.0.1:" + https.getAddress().getPort()).get("secure"));
        } finally {
            https.stop(0);
        }
    }

    @Test
    void curlLogShowsUserMasksPasswordAndLeavesOutAuthorization() throws Exception {
        client(base).get("x");
        // orElseThrow fails the test if no curl line was logged.
        String curl = logged.stream().filter(m -> m.startsWith("Curl to execute")).findFirst().orElseThrow();
        assertTrue(curl.contains("curl -u user:**** --header 'Accept: application/json;'"), curl);
        assertFalse(curl.contains("secret") || curl.contains("Authorization"), curl);
    }

    @Test
    void stepByStepTakesEntityOfGivenResponse() throws Exception {
        HttpClient client = client(base);
        // Two requests are run in turn to show that the first response stays readable after the
        // second, since getEntity takes the response to read as an argument.
        client.prepareRequest("one");
        client.performRequest();
        CloseableHttpResponse first = client.getResponse();
        client.prepareRequest("two");
        client.performRequest();
        client.validateResponse();
        assertEquals("/two", EntityUtils.toString(client.getEntity(client.getResponse())));
        assertEquals("/one", EntityUtils.toString(client.getEntity(first)));
        // The first response is closed here because the client's clean call is not given it.
        first.close();
        client.clean();
    }

    @Test
    void closeClosesUnderlyingClient() {
        HttpClient client = client(base);
        client.close();
        // After close, further requests throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> client.get("x"));
    }
}
