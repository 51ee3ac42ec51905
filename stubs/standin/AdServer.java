/*
 * Stand-in for the ad server that the viewability SDK talks to (tps.adtrack.example and the host
 * its bootstrap answer names). The real one is an ad service that is not rebuilt here: this small
 * HTTPS server on 127.0.0.1 answers the SDK's three requests, so that the SDK's own code runs end
 * to end. The JVM reaches it through a hosts file and trusts it through a key store made at build
 * time (see pom.xml); its key store comes from the system properties standin.keystore and
 * standin.password.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer implements HttpHandler {
    private final HttpsServer server;
    private final List<String> requests = new ArrayList<String>();
    private String mode = "PublisherMode";
    private long checkIntervalMs = 200;
    private int failStatus;
    private String failBody;

    private AdServer(int port) throws Exception {
        char[] password = System.getProperty("standin.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("standin.keystore"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
    }

    /** Starts it on port 443, where the SDK's bootstrap URL points. */
    public static AdServer start() throws Exception {
        return new AdServer(443);
    }

    public void stop() {
        server.stop(0);
    }

    /** The mode the bootstrap answer names ("mod"). */
    public synchronized void setMode(String mode) {
        this.mode = mode;
    }

    /** The viewability check interval the bootstrap answer gives ("vi"). */
    public synchronized void setCheckIntervalMs(long checkIntervalMs) {
        this.checkIntervalMs = checkIntervalMs;
    }

    /** The next answer, whatever is asked, is this status and body. */
    public synchronized void failNext(int status, String body) {
        failStatus = status;
        failBody = body;
    }

    /** Each request's path and query, in the order they came. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The requests whose path is this one. */
    public synchronized List<String> requests(String path) {
        List<String> found = new ArrayList<String>();
        for (String request : requests) {
            if (request.startsWith(path + "?") || request.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String body;
        synchronized (this) {
            requests.add(query == null ? path : path + "?" + query);
            if (failBody != null) {
                status = failStatus;
                body = failBody;
                failBody = null;
            } else if (path.equals("/mobinit.json")) {
                body = bootstrap();
            } else if (path.equals("/mobVisit.json")) {
                body = "{\"impid\":\"imp-" + UUID.randomUUID() + "\"}";
            } else if (path.equals("/event.gif")) {
                body = "";
            } else {
                status = 404;
                body = "";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String bootstrap() {
        String address = "127.0.0.1:" + server.getAddress().getPort();
        return "{\"js\":\"javascript:var tpsServer='" + address + "';\","
                + "\"a\":\"" + address + "\","
                + "\"sessid\":\"sess-" + UUID.randomUUID() + "\","
                + "\"vi\":" + checkIntervalMs + ",\"hi\":500,\"hir\":5,\"lmrm\":3,\"fb\":[],\"err\":0,"
                + "\"mod\":\"" + mode + "\",\"set\":0,"
                + "\"jse\":{\"infq\":\"tpsTagInfo({TagImpId})\",\"gimp\":\"window.tpsImpId || '-1'\","
                + "\"comp\":\"tpsCompanion({SDKImpId})\",\"inf\":\"tpsInfo\","
                + "\"fipx\":\"tpsRendered({SDKImpId}, {tpsServerAddress})\"},"
                + "\"cd\":[]}";
    }
}
