/*
 * Delivers the printer version and protocol version strings, both non-null.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;

public interface ResultCallback {
    void onResult(@NonNull String printerVersion, @NonNull String protocolVersion);
}
