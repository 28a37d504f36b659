// Replacement for QMBForm's ImageDelegate (library not served): picks the image of an "image" row.
package com.quemb.qmbform.descriptor;

public interface ImageDelegate {

    void pickImage(ImageDelegateListener listener);
}
