/*
 * Holds a fixed URL and parameter map and makes one blocking form POST per send call, returning
 * the body decoded as UTF-8. sendForMap passes that text to SimpleJsonParser. A null parameter map
 * becomes an empty one. Each send opens its own connection and disconnects it in finally, so one
 * instance can be sent again.
 */
package com.ixrorio.hsp.cgp.request;

import com.ixrorio.hsp.util.SimpleJsonParser;
import com.ixrorio.hsp.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to one of the platform's servers: a URL and its parameters, posted form-encoded.
 */
public class HttpRequest {
    private final String mUrl;
    private final Map<String, String> mParams;

    public HttpRequest(String url, Map<String, String> params) {
        mUrl = url;
        mParams = params != null ? params : new HashMap<String, String>();
    }

    public String getUrl() {
        return mUrl;
    }

    /** Posts the parameters and gives back the answer's body; an answer other than 200 throws. */
    public String send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            // Connecting gives up after 5 seconds and each read after 10. Either case throws
            // SocketTimeoutException, which is an IOException, to the caller.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            // Must come before getOutputStream, which otherwise refuses to give a stream for
            // writing.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(StringUtil.makeParamString(mParams).getBytes("UTF-8"));
            // The body must be fully written and closed before getResponseCode, which completes
            // the request and reads the status line.
            out.close();
            // Any status other than 200, including 201 or 204, throws before any of the body is
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + mUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Posts the parameters and gives back the server's JSON answer as a map. */
    public Map<String, Object> sendForMap() throws IOException {
        return SimpleJsonParser.json2Map(send());
    }

    @Override
    public String toString() {
        return "HttpRequest[" + mUrl + ", " + mParams + "]";
    }
}
