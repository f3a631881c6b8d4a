/*
 * Implements the blocking HttpClient on HttpURLConnection. open() sets the timeouts, the method
 * and, when a body will be sent, the content type; write() sends the body as UTF-8 and read()
 * drains the reply into a UTF-8 string. Each public method wraps the whole exchange in one try
 * block, logs any exception under "HttpClient" and then answers -1 or null, so a caller never sees
 * an exception from it.
 */
package app.core.data.remote.net.http;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpClientImpl implements HttpClient {

    /**
     * Milliseconds, applied separately to connecting and to each wait while reading.
     */
    private static final int TIMEOUT = 15000;

    private HttpURLConnection open(String url, String method, String contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod(method);
        // Output is enabled only when a content type is given; get() passes null and sends no
        // body.
        if (contentType != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
        }
        return connection;
    }

    private void write(HttpURLConnection connection, String body) throws Exception {
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        // Closing the stream completes the body before getResponseCode() waits for the reply.
        out.close();
    }

    private String read(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Bytes are gathered first and decoded once at the end, so a multibyte UTF-8 character
        // split between two 4096-byte chunks still decodes correctly.
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public int post(String url, String json) {
        try {
            HttpURLConnection connection = open(url, "POST", "application/json; charset=utf-8");
            write(connection, json);
            // Only the status is returned; the reply body is never read here.
            int status = connection.getResponseCode();
            connection.disconnect();
            return status;
        } catch (Exception e) {
            Log.e("HttpClient", "POST " + url + " failed", e);
            return -1;
        }
    }

    @Override
    public String postJson(String url, String json) {
        try {
            HttpURLConnection connection = open(url, "POST", "application/json; charset=utf-8");
            write(connection, json);
            // Exactly 200 is required: a 201 reply also gives null, unlike postForm, which takes
            // any 2xx.
            String body = connection.getResponseCode() == 200 ? read(connection) : null;
            connection.disconnect();
            return body;
        } catch (Exception e) {
            Log.e("HttpClient", "POST " + url + " failed", e);
            return null;
        }
    }

    @Override
    public String get(String url, String authorization) {
        try {
            HttpURLConnection connection = open(url, "GET", null);
            // A null or empty value sends no Authorization header at all.
            if (authorization != null && !authorization.isEmpty()) {
                connection.setRequestProperty("Authorization", authorization);
            }
            String body = connection.getResponseCode() == 200 ? read(connection) : null;
            connection.disconnect();
            return body;
        } catch (Exception e) {
            Log.e("HttpClient", "GET " + url + " failed", e);
            return null;
        }
    }

    @Override
    public String postForm(String url, HashMap<String, String> params, String user, String password) {
        try {
            StringBuilder form = new StringBuilder();
            // Built from a HashMap, so the order of the pairs is unspecified; a null value is sent
            // as empty, e.g. {a=null} gives "a=".
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = open(url, "POST", "application/x-www-form-urlencoded");
            String credentials = user + ":" + password;
            // NO_WRAP keeps the encoded credentials on one line, since a line break would corrupt
            // the header value.
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            write(connection, form.toString());
            int status = connection.getResponseCode();
            // Any 2xx counts as success, e.g. 201 still returns the body.
            String body = status >= 200 && status < 300 ? read(connection) : null;
            connection.disconnect();
            return body;
        } catch (Exception e) {
            Log.e("HttpClient", "POST " + url + " failed", e);
            return null;
        }
    }
}
