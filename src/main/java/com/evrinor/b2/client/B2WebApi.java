/*
 * Turns each storage call into one HTTP exchange. get, postJson and postContent all lead into
 * call, which builds the address with makeUrl and sets the headers. It then streams any body
 * through a Content and reads the status. A 2xx reply is parsed by Gson into the requested type,
 * and any other status hands the error stream to makeException. Instances keep only the address,
 * token and user agent given at construction, and every instance shares one Gson. Network failures
 * and unreadable JSON both surface as a B2Exception with status 0, so callers deal with a single
 * checked exception type.
 */
package com.evrinor.b2.client;

import com.evrinor.b2.client.exceptions.B2BadRequestException;
import com.evrinor.b2.client.exceptions.B2Exception;
import com.evrinor.b2.client.exceptions.B2UnauthorizedException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * The service's storage calls over HttpURLConnection: every call goes to
 * {apiUrl}/b2api/v1/{name}/ with the authorization token and the user agent, replies are JSON,
 * and an error reply {status, code, message} becomes a B2Exception.
 */
class B2WebApi {
    /**
     * Used both to encode JSON request bodies and to decode replies, so both directions use the
     * same bytes-to-text rule.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * A connection not opened within 30 seconds, or a read that stalls for 2 minutes, ends in an
     * IOException, which call turns into an io_error B2Exception.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 2 * 60 * 1000;

    private static final Gson GSON = new Gson();

    /**
     * May end in any number of slashes, which makeUrl strips. If it is null or empty, every call
     * fails before a connection is opened.
     */
    private final String apiUrl;
    /**
     * When null, no Authorization header is sent.
     */
    private final String authorizationToken;
    private final String userAgent;

    /**
     * Writes a request body of a length given beforehand.
     */
    interface Content {
        void writeTo(OutputStream out) throws IOException;
    }

    B2WebApi(String apiUrl, String authorizationToken, String userAgent) {
        this.apiUrl = apiUrl;
        this.authorizationToken = authorizationToken;
        this.userAgent = userAgent;
    }

    <T> T get(String name, Map<String, String> params, Class<T> replyType) throws B2Exception {
        // GET sends no body, so content is null and the length -1 is never used.
        return call("GET", name, params, null, null, -1, replyType);
    }

    /**
     * Posts the body as JSON. A null replyType reads the reply and returns null.
     */
    <T> T postJson(String name, Object body, Class<T> replyType) throws B2Exception {
        // Serialized once up front so the exact byte count is known for fixed-length streaming.
        final byte[] json = GSON.toJson(body).getBytes(UTF8);
        Content content = new Content() {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                out.write(json);
            }
        };
        // The length is counted in bytes, not characters: a string holding "é" counts 2.
        return call("POST", name, null, null, content, json.length, replyType);
    }

    /**
     * Posts raw bytes; headers holds Content-Type, X-Bz-Content-Sha1 and the like. A null
     * replyType reads the reply and returns null.
     */
    <T> T postContent(String name, Map<String, String> params, Map<String, String> headers,
                      Content content, long contentLength, Class<T> replyType) throws B2Exception {
        return call("POST", name, params, headers, content, contentLength, replyType);
    }

    private <T> T call(String method, String name, Map<String, String> params,
                       Map<String, String> headers, Content content, long contentLength,
                       Class<T> replyType) throws B2Exception {
        // Checked before any network work, hence status 0.
        if (apiUrl == null || apiUrl.isEmpty()) {
            throw new B2Exception(0, "no_api_url", "The authorization has no API address");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(makeUrl(name, params)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            if (authorizationToken != null) {
                connection.setRequestProperty("Authorization", authorizationToken);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // The JSON default applies only when there is a body and the caller gave no
            // Content-Type. Because the loop below runs after the Authorization and User-Agent
            // lines, caller headers replace those too.
            if (content != null && (headers == null || !headers.containsKey("Content-Type"))) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (content != null) {
                // Streams the body as it is written instead of buffering it in memory.
                connection.setDoOutput(true);
                // contentLength must equal the number of bytes content writes.
                connection.setFixedLengthStreamingMode(contentLength);
                OutputStream out = connection.getOutputStream();
                try {
                    content.writeTo(out);
                } finally {
                    // Closing the stream ends the request body, and getResponseCode below depends
                    // on this.
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            // Any 2xx counts as success, for example 200 or 206.
            if (200 <= status && status < 300) {
                InputStream in = connection.getInputStream();
                try {
                    // With no reply type the whole body is still consumed before null is returned.
                    if (replyType == null) {
                        readAll(in);
                        return null;
                    }
                    T reply = GSON.fromJson(new InputStreamReader(in, UTF8), replyType);
                    // Gson yields null for an empty body, so an empty 2xx reply becomes a
                    // bad_reply error instead of a null result.
                    if (reply == null) {
                        throw new B2Exception(status, "bad_reply", "Empty reply from " + name);
                    }
                    return reply;
                } finally {
                    in.close();
                }
            }
            // Only non-2xx statuses reach this line. The error stream may be null when there is no
            // body, and makeException allows for that.
            throw makeException(status, connection.getErrorStream());
        } catch (IOException e) {
            // connection is still null if building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
            // Status 0 marks a failure on this side, and the message carries the call name and the
            // exception text.
            throw new B2Exception(0, "io_error", name + ": " + e, e);
        } catch (JsonParseException e) {
            // Malformed JSON in a success reply also gets status 0, even though the service did
            // answer.
            throw new B2Exception(0, "bad_reply", "Unreadable reply from " + name + ": " + e.getMessage(), e);
        }
    }

    private String makeUrl(String name, Map<String, String> params) throws UnsupportedEncodingException {
        String base = apiUrl;
        // Example: with apiUrl "x//" and name "b2_list_buckets", base becomes "x" and the URL
        // "x/b2api/v1/b2_list_buckets/".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        StringBuilder url = new StringBuilder(base).append("/b2api/v1/").append(name).append("/");
        if (params != null) {
            String separator = "?";
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Null-valued parameters are left out entirely, and the rest keep the map's
                // iteration order.
                if (param.getValue() == null) {
                    continue;
                }
                // Example: prefix "a b" then maxFileCount "10" gives
                // "?prefix=a%20b&maxFileCount=10".
                url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                separator = "&";
            }
        }
        return url.toString();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // URLEncoder writes a space as "+"; "%20" reads the same whichever way the query is decoded.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Maps an error reply to its exception: 400 to B2BadRequestException, 401 to
     * B2UnauthorizedException, anything else to a B2Exception with the status.
     */
    private static B2Exception makeException(int status, InputStream errorStream) throws IOException {
        // The empty default still yields a message when there is no error stream.
        String body = "";
        if (errorStream != null) {
            try {
                body = new String(readAll(errorStream), UTF8);
            } finally {
                errorStream.close();
            }
        }
        ErrorReply error = null;
        try {
            // Gson returns null for an empty string, giving code "unknown" and message "HTTP
            // <status> ".
            error = GSON.fromJson(body, ErrorReply.class);
        } catch (JsonParseException e) {
            // not JSON: keep the raw text below
        }
        String code = error != null && error.code != null ? error.code : "unknown";
        // Example: status 503 with plain text "busy" that is not a JSON object gives code
        // "unknown" and message "HTTP 503 busy".
        String message = error != null && error.message != null ? error.message : "HTTP " + status + " " + body;
        // The subclasses fix their status to 400 and 401 in their constructors.
        if (status == 400) {
            return new B2BadRequestException(code, message);
        }
        if (status == 401) {
            return new B2UnauthorizedException(code, message);
        }
        return new B2Exception(status, code, message);
    }

    /**
     * Reads to end of stream in 8192-byte chunks and holds the whole body in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /**
     * Gson fills these fields by name from the error JSON. Its status field is not read, and the
     * HTTP status is used instead.
     */
    private static class ErrorReply {
        String code;
        String message;
    }
}
