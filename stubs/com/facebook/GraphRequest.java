/*
 * Stand-in for the Facebook SDK's GraphRequest: sends one request with its parameters and the
 * access token over HTTP to the Graph address, off the UI thread, and calls back on the UI thread.
 * The address is the setting "facebook.graph.url" (a system property), by default
 * https://graph.facebook.com.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GraphRequest {
    public static final String GRAPH_URL_SETTING = "facebook.graph.url";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = new GraphResponse(send());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    /** Returns the answer's body, or null when the request could not be made. */
    private String send() {
        Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
        // The token is set unconditionally, so a null accessToken throws and a caller's own
        // access_token is overwritten. The real SDK sends without a token in the first case and
        // keeps the given one in the second.
        params.putString("access_token", accessToken.getToken());
        String address = System.getProperty(GRAPH_URL_SETTING, "https://graph.facebook.com") + "/" + graphPath;
        try {
            HttpURLConnection connection;
            if (httpMethod == HttpMethod.POST) {
                connection = (HttpURLConnection) new URL(address).openConnection();
                String boundary = UUID.randomUUID().toString();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    writeMultipart(out, boundary, params);
                }
            } else {
                StringBuilder query = new StringBuilder();
                for (String key : params.keySet()) {
                    query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
                }
                connection = (HttpURLConnection) new URL(address + query).openConnection();
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e("GraphRequest", "Request to " + graphPath + " failed", e);
            // A failed request gives a response with a null body here, whereas the real SDK's
            // response carries a FacebookRequestError.
            return null;
        }
    }

    private static void writeMultipart(OutputStream out, String boundary, Bundle params) throws IOException {
        for (String key : params.keySet()) {
            Object value = params.get(key);
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"";
            if (value instanceof byte[]) {
                head += "; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream";
            }
            out.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
