/*
 * Stand-in for the app's backend (MainActivity.SERVER): a small HTTP server on 127.0.0.1 that holds
 * the users and messages given to it. The app reaches it through http.proxyHost/http.proxyPort.
 */
package io.cordova.gunstrader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServerStub {
    private final HttpServer http;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<String>> messages = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** The path of each request received, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts on a free port of 127.0.0.1 and points Java's HTTP proxy settings at it. */
    public ServerStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
    }

    public synchronized void addUser(String email, String password) {
        passwords.put(email, password);
    }

    public synchronized void addMessage(String email, String message) {
        messages.computeIfAbsent(email, k -> new ArrayList<>()).add(message);
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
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
