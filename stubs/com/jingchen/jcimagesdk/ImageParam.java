/*
 * Stand-in for com.jingchen.jcimagesdk.ImageParam of the vendor's native image library (not
 * served anywhere): an image as bytes with its size.
 */
package com.jingchen.jcimagesdk;

public class ImageParam {
    public byte[] data;
    public int width;
    public int height;
    public int channels;

    public ImageParam() {
    }
}
