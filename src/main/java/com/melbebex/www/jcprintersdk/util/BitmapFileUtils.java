/*
 * Turns images into printable bitmaps by passing them through the image library as base64 strings.
 * getTrimmingData strips margins with imageMarginPro, asks getTrimming how many pixels exceed the
 * printable width, and crops the left side, the right side or both. It then hands the string to
 * getBitmapBase64, which thresholds it and decodes it back into a Bitmap, falling back to the
 * caller's bitmap when decoding yields null. genBitmap separately expands the library's raw print
 * data into a grayscale ARGB_8888 bitmap. The cutting-position and width constants are non-final
 * public statics shared with callers.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

public class BitmapFileUtils {

    public static final String TAG = "BitmapFileUtils";

    /**
     * Position codes compared against cuttingPosition; getTrimming treats every value except
     * BOTH_SIDES as a one-sided cut.
     */
    public static int CUTTING_POSITION_LEFT = 1;
    public static int CUTTING_POSITION_RIGHT = 2;
    public static int CUTTING_POSITION_BOTH_SIDES = 3;

    /*B3标签宽度*/
    public static int MAX_LABEL_WIDTH_B3 = 74;

    /*B3S标签宽度*/
    public static int MAX_LABEL_WIDTH_B3S = 72;

    /*B11-B50标签宽度*/
    public static int MAX_LABEL_WIDTH_B11_B50 = 48;

    /*B21标签宽度*/
    public static int MAX_LABEL_WIDTH_B21 = 48;

    /*P1标签宽度*/
    public static int MAX_LABEL_WIDTH_P1 = 56;

    /*D11标签宽度*/
    public static int MAX_LABEL_WIDTH_D11 = 12;

    /**
     * source must be a base64 image string; the library returns its thresholded image as base64
     * text, which is decoded here, and paramBitmap is used only as the fallback when that decode
     * gives null.
     */
    public static Bitmap getBitmapBase64(Bitmap paramBitmap, String source) {
        //返回值为一段base64字符串
        byte[] processImage = JcImageSdkApi.thresholdImageProcess(source, false, 1.0d, 127, true);
        Bitmap result = Base64BitmapUtil.base64ToBitmap(new String(processImage));
        //转换失败时返回原位图
        if (result != null) {
            return result;
        }
        return paramBitmap;
    }

    /**
     * 调用图像库封装Bitmap
     */
    public static Bitmap genBitmap(@NonNull String base64Img, String strConfig) {
        Bitmap bitMap = null;
        ImageParam param = JcImageSdkApi.generatePrintData(base64Img, strConfig);
        if (param == null) {
            LogFileUtils.w(TAG, "图像库生成打印数据不合法");
            return null;
        }

        if (param.data == null || param.channels <= 0 || param.width <= 0 || param.height <= 0) {
            LogFileUtils.w(TAG, "图像库生成打印数据不合法");
            return null;
        }

        // data holds channels bytes per pixel, so this is the pixel count; e.g. 3 channels and
        // 30000 bytes give 10000 pixels, which must cover width*height for createBitmap below.
        int[] deststioArr = new int[param.data.length / param.channels];
        for (int i = 0; i < deststioArr.length; i++) {
            // Only the first byte of each pixel is read and copied into R, G and B, producing an
            // opaque gray pixel.
            int temp = ByteUtil.byte2int(param.data[i * param.channels]);
            deststioArr[i] = Color.rgb(temp, temp, temp);
        }
        bitMap = Bitmap.createBitmap(deststioArr, param.width, param.height, Bitmap.Config.ARGB_8888);
        return bitMap;
    }

    /**
     * For 90 and 270 degree rotations the height is measured against splitSize, otherwise the
     * width. Both sides: width 100 and splitSize 96 gives ceil(4/2)=2 per side, while width 99
     * gives ceil(1.5)=2, removing 4 in total. One-sided: width 100 gives 4, and any width at or
     * below splitSize gives 0.
     */
    public static int getTrimming(int rotation, int mWidth, int mHeight, int cuttingPositon, int splitSize) {
        int trimming = 0;
        if (cuttingPositon == CUTTING_POSITION_BOTH_SIDES) {//裁切图片两侧，以保证图像居中存在
            if (rotation == 90 || rotation == 270) {
                if (mHeight == splitSize){
                    return 0;
                }
                trimming = (int) Math.ceil((mHeight - splitSize) / 2.0f);
            } else {
                if (mWidth == splitSize){
                    return 0;
                }
                trimming = (int) Math.ceil((mWidth - splitSize) / 2.0f);
            }
        } else {//正常裁切
            if (rotation == 90 || rotation == 270) {
                if (mHeight > splitSize) {
                    trimming = mHeight - splitSize;
                }
            } else {
                if (mWidth > splitSize) {
                    trimming = mWidth - splitSize;
                }
            }
        }
        return trimming;
    }


    /**
     * 针对传入的位图做去边距、裁切处理并返回
     */
    public static Bitmap getTrimmingData(int rotation, final int mWidth,
                                         final int mHeight, Bitmap bitmap, int margin_l,
                                         int margin_t, int margin_r, int margin_b, final float scale, final int defaultWidth, int cuttingPosition) {
        if (bitmap == null) {
            return null;
        }
        int trimming;
        byte[] processImage;
        String tempPath;
        //去边距
        byte[] data = JcImageSdkApi.imageMarginPro(Base64BitmapUtil.bitmapToBase64(bitmap), margin_l, margin_t, margin_r, margin_b);
        String l_t_r_bData = new String(data);
        // scale is truncated before adding one; e.g. scale 7.5 and defaultWidth 8 give (7+1)*8 =
        // 64.
        int splitSize = ((int) scale + 1) * defaultWidth;
        // Trimming is computed from the mWidth and mHeight arguments, not from the bitmap's own
        // size.
        trimming = getTrimming(rotation, mWidth, mHeight, cuttingPosition, splitSize);
        if (trimming == 0) {
            // Nothing to cut, so only the margin-stripped image is thresholded and decoded.
            return BitmapFileUtils.getBitmapBase64(bitmap, l_t_r_bData);
        } else {
            // Right cuts pass trimming as the last imageCrop argument, left cuts as the second,
            // and both-sides cuts in both places.
            if (cuttingPosition == CUTTING_POSITION_RIGHT) {  //右裁切
                processImage = JcImageSdkApi.imageCrop(l_t_r_bData, 0, 0, 0, trimming);
            } else if (cuttingPosition == CUTTING_POSITION_LEFT) {  //左裁切
                processImage = JcImageSdkApi.imageCrop(l_t_r_bData, 0, trimming, 0, 0);
            } else if (cuttingPosition == CUTTING_POSITION_BOTH_SIDES) {  //两侧裁切
                processImage = JcImageSdkApi.imageCrop(l_t_r_bData, 0, trimming, 0, trimming);
            } else {
                // An unrecognised position skips cropping and behaves like the zero-trimming case.
                return BitmapFileUtils.getBitmapBase64(bitmap, l_t_r_bData);
            }
            tempPath = new String(processImage);
            return BitmapFileUtils.getBitmapBase64(bitmap, tempPath);
        }
    }

    public static Bitmap processingPictures(Bitmap bitmap, int margin_l, int margin_t, int margin_r, int margin_b, final int defaultWidth) {
        return null;
    }

}
