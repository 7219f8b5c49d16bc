/*
 * Stand-in for the farm portal at UrlPolicy.ORIGIN, which can't be reached here: an HTTPS server on
 * 127.0.0.1:443 that answers the two requests NoticeCenter.background makes. Sessions (the value
 * of the "session" cookie, mapped to a user id) and each user's notification rows are kept in
 * memory and set by whoever starts it. The pom writes the hosts file that points
 * farm-portal.example here and the key store that is both its key and the app's trust store.
 */
package digital.hafi.sitani;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalStub implements AutoCloseable {
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, JSONArray> rows = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public PortalStub() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/ai-engine/workspace/", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String user = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            if (part.trim().startsWith("session=")) user = sessions.get(part.trim().substring(8));
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject body = new JSONObject();
        try {
            if (!exchange.getRequestMethod().equals("GET")) {
                status = 405;
            } else if (path.equals("/api/ai-engine/workspace/session")) {
                body.put("user", user == null ? JSONObject.NULL : new JSONObject().put("id", user));
            } else if (!path.equals("/api/ai-engine/workspace/state")) {
                status = 404;
            } else if (user == null) {
                status = 401;
            } else {
                body.put("notifications", rows.getOrDefault(user, new JSONArray()));
            }
        } catch (JSONException error) {
            status = 500;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
