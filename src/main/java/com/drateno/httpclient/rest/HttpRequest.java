/*
 * Holds a URL, method, headers and an optional body, and sends them over HttpURLConnection in
 * execute, which blocks the calling thread; HttpConnector runs it on a worker thread. Headers keep
 * insertion order, and a later addHeader with the same name replaces the earlier value.
 */
package com.drateno.httpclient.rest;

import com.drateno.httpclient.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {

    private final String url;
    private final RequestMethod method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Null means no body is written and doOutput stays off, as for a GET.
     */
    private String body;

    public HttpRequest(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sets the JSON content type along with the body; execute writes the text as UTF-8 bytes.
     */
    public void setDefineRequestBodyForJson(String json) {
        addHeader("Content-Type", "application/json");
        body = json;
    }

    /**
     * Sends the request on the calling thread and reads the whole response.
     */
    public HttpResponse<String> execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // From status 400 up, the body comes from the error stream, which can be null; the
            // response text is then empty, not null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new HttpResponse<>(code, text.toString("UTF-8"));
        } finally {
            // Runs in finally, so the connection is released when writing or reading throws too,
            // and the IOException still reaches the caller.
            connection.disconnect();
        }
    }
}
