/*
 * Sends a blocking form POST and returns the whole response body. It encodes the params into one
 * urlencoded UTF-8 body, then sets the method, the content type and the caller's headers on the
 * connection. Only then does it write the body and read the reply as UTF-8 text. The connection is
 * disconnected on every path, including when any step throws.
 */
package com.minevia.android.common.util;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 同步 HTTP 表单提交，须在子线程调用
 */
public class HttpUploader {

    /**
     * 以 application/x-www-form-urlencoded 提交 params
     *
     * @param headers 附加的请求头，可为 null
     * @return 响应体（UTF-8）
     */
    public static String post(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        StringBuilder body = new StringBuilder();
        // params must not be null; an empty map sends an empty body.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Uri.encode percent-encodes keys and values, so '&' or '=' inside a value cannot
            // split a pair; "a b" becomes "a%20b".
            body.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // These come after Content-Type, and setRequestProperty replaces a value with the same
            // key, so a caller's Content-Type header wins.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // All request settings must be made before this call, because it opens the connection.
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws IOException here for an error status of 400 or above, so
            // the caller never gets an error body back.
            InputStream in = conn.getInputStream();
            try {
                return org.apache.commons.io.IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
