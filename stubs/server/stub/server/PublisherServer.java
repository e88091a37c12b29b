/*
 * Stand-in for the publisher's servers (billing.example, billing.game-store.example,
 * android.acme.example, ads.publisher.example, www.game-publisher.example): one HTTPS server on
 * 127.0.0.1:443 (or the address in -Dstub.ip, the one the build's hosts file names) with the certificate that the build makes (target/stub-server.jks). Tests and the
 * start command point those hosts here with -Djdk.net.hosts.file and trust the certificate with
 * -Djavax.net.ssl.trustStore. Each group of endpoints is an Endpoints class beside this one.
 * Settings that a test changes live in System properties ("stub.*"), so every class loader sees
 * the same server state.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PublisherServer {
    /** One endpoint: answers a request for host + path. */
    public interface Endpoint {
        Reply handle(Request request) throws IOException;
    }

    public static final class Request {
        public final String host;
        public final String path;
        public final String method;
        public final Map<String, String> params;
        public final String body;

        Request(String host, String path, String method, Map<String, String> params, String body) {
            this.host = host;
            this.path = path;
            this.method = method;
            this.params = params;
            this.body = body;
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final String body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body);
        }

        public static Reply html(String body) {
            return new Reply(200, "text/html; charset=utf-8", body);
        }
    }

    private static final Map<String, Endpoint> ENDPOINTS = new HashMap<String, Endpoint>();
    private static HttpsServer server;

    private PublisherServer() {
    }

    /** Adds an endpoint for https://host/path. */
    public static synchronized void register(String host, String path, Endpoint endpoint) {
        ENDPOINTS.put(host + path, endpoint);
    }

    /**
     * Starts the server once; when another class loader already serves port 443, uses that. Call it
     * from a test's @Before, not @BeforeClass: the server must use the TLS provider that Robolectric
     * installs for the test, as the app's connections do.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        registerAll();
        String storePath = System.getProperty("javax.net.ssl.trustStore", "target/stub-server.jks");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(storePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 16);
        } catch (BindException e) {
            return;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", PublisherServer::serve);
        s.start();
        server = s;
    }

    private static void registerAll() {
        BillingLibraryEndpoints.register();
        ConsentEndpoints.register();
        BannerEndpoints.register();
        BillingEndpoints.register();
        ActivationEndpoints.register();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(buf);
            String body = buf.toString(StandardCharsets.UTF_8);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(body));
            }
            Endpoint endpoint;
            synchronized (PublisherServer.class) {
                endpoint = ENDPOINTS.get(host + path);
            }
            Reply reply = endpoint == null ? new Reply(404, "text/plain", "not found")
                    : endpoint.handle(new Request(host, path, exchange.getRequestMethod(), params, body));
            byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                map.put(key, value);
            }
        }
        return map;
    }
}
