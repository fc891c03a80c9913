/*
 * Stand-in for the app's backend (MainActivity.SERVER): a small HTTPS server on 127.0.0.1 that holds
 * the users and messages given to it. It serves a certificate for server.example, made with keytool when
 * first started, which the phone is set to trust. The app reaches it through https.proxyHost/https.proxyPort,
 * a tunnel that answers CONNECT; plain HTTP through http.proxyHost/http.proxyPort is answered as well.
 */
package io.cordova.gunstrader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ServerStub {
    private static final char[] STORE_PASS = "server".toCharArray();
    private static SSLContext tls;
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final SSLSocketFactory phoneTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<String>> messages = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** The scheme, host and path of each request received, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts on free ports of 127.0.0.1, points Java's proxy settings at them and trusts its certificate. */
    public ServerStub() throws IOException, GeneralSecurityException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        SSLContext context = tls();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::handle);
        https.start();
        tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread(this::tunnel).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** A key and certificate for server.example, trusted by the same context. */
    private static synchronized SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        if (tls == null) {
            File store = File.createTempFile("server", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "EC", "-dname", "CN=server.example", "-ext", "san=dns:server.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(STORE_PASS))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, STORE_PASS);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, STORE_PASS);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    /** Answers each CONNECT with 200, then passes the bytes both ways between the app and the HTTPS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket app = tunnel.accept();
                InputStream request = app.getInputStream();
                for (int last = 0; last != 0x0d0a0d0a; ) {
                    int b = request.read();
                    if (b < 0) {
                        throw new EOFException("CONNECT cut short");
                    }
                    last = last << 8 | b;
                }
                Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pump(request, server);
                pump(server.getInputStream(), app);
            } catch (IOException e) {
                // the tunnel was closed, or one connection failed
            }
        }
    }

    private static void pump(InputStream from, Socket to) {
        Thread pump = new Thread(() -> {
            try (Socket closed = to) {
                from.transferTo(to.getOutputStream());
            } catch (IOException e) {
                // either side hung up
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    public synchronized void addUser(String email, String password) {
        passwords.put(email, password);
    }

    public synchronized void addMessage(String email, String message) {
        messages.computeIfAbsent(email, k -> new ArrayList<>()).add(message);
    }

    public void stop() throws IOException {
        http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        tunnel.close();
        https.stop(0);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(phoneTrust);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // through the tunnel a request names only its path, which Java reads as an authority when it starts with //
        String path = uri.isAbsolute() ? uri.getPath() : uri.toString().replaceFirst("\\?.*", "");
        requests.add((exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host") + path);
        Map<String, String> form = form(exchange.getRequestBody());
        String email = form.get("email");
        JSONArray answer = null;
        if (path.endsWith("/auth/establish") && passwords.containsKey(email)
                && passwords.get(email).equals(form.get("password"))) {
            String key = UUID.randomUUID().toString();
            sessions.put(key, email);
            answer = new JSONArray().put(key);
        } else if (path.endsWith("/msg/to/me") && sessions.containsKey(form.get("key"))) {
            List<String> mine = messages.get(sessions.get(form.get("key")));
            answer = new JSONArray(mine == null ? new ArrayList<String>() : mine);
        }
        byte[] body = (answer == null ? "refused" : answer.toString()).getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 401 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
