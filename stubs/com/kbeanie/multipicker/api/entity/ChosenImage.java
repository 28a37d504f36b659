// Stand-in for multipicker's ChosenImage (library not served): one picked image file.
package com.kbeanie.multipicker.api.entity;

public class ChosenImage {

    private String mOriginalPath;

    public String getOriginalPath() {
        return mOriginalPath;
    }

    public void setOriginalPath(String originalPath) {
        mOriginalPath = originalPath;
    }
}
