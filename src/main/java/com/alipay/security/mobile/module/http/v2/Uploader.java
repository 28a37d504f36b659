package com.alipay.security.mobile.module.http.v2;

/**
 * Sends collected data to the server.
 */
public interface Uploader {

    /**
     * Returns true when the server accepted the data.
     */
    boolean upload(String data);
}
