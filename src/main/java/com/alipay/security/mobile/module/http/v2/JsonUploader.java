/*
 * Posts the given text as a UTF-8 JSON body to the fixed URL and reports only whether the server
 * answered with a 2xx status.
 */
package com.alipay.security.mobile.module.http.v2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON text to one URL.
 */
public class JsonUploader implements Uploader {

    public final String url;

    public JsonUploader(String url) {
        this.url = url;
    }

    /**
     * Any 2xx reply counts as accepted; a network failure or another status does not.
     */
    @Override
    public boolean upload(String data) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // A connect or read that stalls past 15 seconds throws, so the call returns false
            // instead of hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            // For example 204 gives true, while 404 or 500 give false.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            // A malformed URL, null data or an I/O failure all end here as false.
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
