/*
 * Part of the Fast Android Networking stand-in in stubs/: a POST request, built in place.
 * Query parameters go in the URL, body parameters as a form body, path parameters fill {name}.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ANRequest {
    private final String url;
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Map<String, String> body = new LinkedHashMap<>();
    private final Map<String, String> path = new LinkedHashMap<>();
    private Object tag;

    public ANRequest(String url) {
        this.url = url;
    }

    public ANRequest addQueryParameter(String key, String value) {
        query.put(key, value);
        return this;
    }

    public ANRequest addBodyParameter(String key, String value) {
        body.put(key, value);
        return this;
    }

    public ANRequest addPathParameter(String key, String value) {
        path.put(key, value);
        return this;
    }

    public ANRequest setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** One worker runs the requests in turn, so a priority changes nothing here. */
    public ANRequest setPriority(Priority priority) {
        return this;
    }

    /**
     * In the library, post() returns a PostRequestBuilder whose build() makes a separate
     * ANRequest. Here the request is its own builder, and build() hands back the same object.
     */
    public ANRequest build() {
        return this;
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        AndroidNetworking.enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONArray response = new JSONArray(execute());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new ANError(tag + ": " + e.getMessage(), e));
                        }
                    });
                }
            }
        });
    }

    private String execute() throws IOException {
        String target = url;
        for (Map.Entry<String, String> parameter : path.entrySet()) {
            target = target.replace("{" + parameter.getKey() + "}", encode(parameter.getValue()));
        }
        if (!query.isEmpty()) {
            target += (target.contains("?") ? "&" : "?") + form(query);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form(body).getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status >= 400) {
                // The library's ANError carries the status as its error code along with the
                // response body. Here the status only ends up in the message text, and the error
                // body is never read.
                throw new IOException("HTTP " + status + " from " + target);
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String form(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
        }
        return form.toString();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        in.close();
        return text.toString("UTF-8");
    }
}
