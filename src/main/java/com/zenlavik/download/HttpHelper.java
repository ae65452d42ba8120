/*
 * Sends one HTTP request and returns its body as text. The parameters are form-encoded once by
 * encode, then either appended to the URL or written as the request body, depending on the method.
 * Reading the status code is what sends the request; after that the body comes from the error
 * stream or the normal stream. Every failure takes the same path: it is logged, null is returned,
 * and the finally block always disconnects.
 */
package com.zenlavik.download;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One HTTP request with form parameters (in the query for GET, in the body otherwise). Returns the
 * response body, error statuses included, since the server explains errors in the body; null when
 * no answer came.
 */
public class HttpHelper {

    public static String request(URL url, String method, Map<String, String> headers, Map<String, Object> params, int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            String form = encode(params);
            // The comparison is exact, so only "GET" and "DELETE" put the form in the query; every
            // other method string sends it as the body.
            boolean inBody = !method.equals("GET") && !method.equals("DELETE");
            if (!inBody && !form.isEmpty())
                url = new URL(url + (url.getQuery() == null ? "?" : "&") + form);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Accept is set before the caller's headers, so a caller's own Accept replaces it.
            connection.setRequestProperty("Accept", "application/json");
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            if (inBody) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Content-Type is set after the caller's headers, so for body requests it
                // overrides any caller value.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // getErrorStream can be null when an error status has no body, which the next check
            // turns into a null result.
            InputStream in = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return bytes.toString("UTF-8");
        } catch (Exception ex) {
            // url here is the one with the query appended, when it was.
            Logger.error("FNHttp", method + " " + url + ": " + ex);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Builds "key=value" pairs joined by "&", with keys and values UTF-8 URL-encoded, e.g. {a="x
     * y", n=3} gives "a=x+y&n=3" in the map's iteration order; a null value becomes "null", and a
     * null or empty map gives an empty form.
     */
    private static String encode(Map<String, Object> params) throws Exception {
        StringBuilder form = new StringBuilder();
        if (params != null)
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        return form.toString();
    }
}
