// Stand-in for the app's back end (https://api.example): answers GET /get_url/{app} with the address
// registered for that app as plain text, 404 for an app it doesn't know. It serves the key named by
// javax.net.ssl.trustStore, which the client trusts; stubs/hosts points api.example at this machine.
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackEndServer {
    public final Map<String, String> addresses = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public BackEndServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/get_url/", exchange -> {
            String app = exchange.getRequestURI().getPath().substring("/get_url/".length());
            String address = addresses.get(app);
            byte[] body = (address == null ? "unknown app" : address).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(address == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
