// Stand-in for the game's promo config server: an HTTPS server on 127.0.0.1 at a free port, with
// a self-signed certificate for localhost and 127.0.0.1 made when it starts. It serves the one
// config JSON that its starter gives it: 401 without the token it was started with, 304 when
// if-match equals the config's version, else 200 with the JSON. sslContext() is what a client
// installs to trust it.
package promoserver;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the key pair with the JDK's keytool in a temporary PKCS12 file and loads it into the
 * server's TLS context. The client context trusts only that one certificate, so a client using it
 * accepts no other server.
 */
public class PromoConfigServer implements AutoCloseable {
    private static final char[] PASSWORD = "promo-stand-in".toCharArray();

    private final HttpsServer server;
    private final SSLContext clientContext;

    public PromoConfigServer(final String token, final String configJson) throws Exception {
        final String version = JsonParser.parseString(configJson).getAsJsonObject().get("version").getAsString();
        KeyStore keys = makeSelfSignedKeyStore();

        SSLContext serverContext = SSLContext.getInstance("TLS");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("promo", keys.getCertificate("promo"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                if (!token.equals(exchange.getRequestHeaders().getFirst("authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                } else if (version.equals(exchange.getRequestHeaders().getFirst("if-match"))) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    byte[] body = configJson.getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    private static KeyStore makeSelfSignedKeyStore() throws Exception {
        File file = File.createTempFile("promo-server", ".p12");
        file.delete();
        try {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "promo", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed to make the certificate");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, PASSWORD);
            }
            return keys;
        } finally {
            file.delete();
        }
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/promo";
    }

    public SSLContext sslContext() {
        return clientContext;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
