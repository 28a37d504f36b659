// Replacement for QMBForm's ImageDelegateListener (library not served): takes the picked image path.
package com.quemb.qmbform.descriptor;

public interface ImageDelegateListener {

    void onPickImage(String path);
}
