/*
 * Bitmap helpers for resampling and for picking a binarisation threshold. getHistogram counts
 * red-channel values into 256 bins, and getThreshold then scans that histogram for the split with
 * the least weighted within-class variance, Otsu's criterion; the caller must give both methods
 * the same width and height. flex rescales by nearest neighbour over a raw pixel array, while
 * resizeImage scales through a Matrix with filtering enabled.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonBitmapUtil {

	public static Bitmap flex(Bitmap img,int newWidth,int newHeight){
		float scaleColume = (float)newWidth / img.getWidth();
		float scaleRow = (float)newHeight / img.getHeight();
		return flex(img,scaleColume,scaleRow);
	}


	/**
	 * 图片拉伸
	 *
	 * @param img
	 * @param scaleColume
	 *            列方向伸缩的倍数
	 * @param scaleRow
	 *            行方向伸缩的倍数
	 * @return
	 */
	public static Bitmap flex(Bitmap img, float scaleColume, float scaleRow) {
		int newWidth, newHeight;
		float a, b;
		// Non-positive factors return null before the reciprocals are taken, which would otherwise
		// divide by zero.
		if (scaleColume <= 0 || scaleRow <= 0)
			return null;
		a = 1 / scaleColume;
		b = 1 / scaleRow;

		int width = img.getWidth();
		int height = img.getHeight();
		newWidth = (int) (scaleColume * width);
		newHeight = (int) (scaleRow * height);

		int[] imgOld = new int[width * height];
		img.getPixels(imgOld, 0, width, 0, 0, width, height);
		int[] imgNew = new int[newWidth * newHeight];
		for (int i = 0; i < newHeight; i++) {
			for (int j = 0; j < newWidth; j++) {
				// Nearest neighbour by truncation: factor 2 gives a = 0.5, so target columns 0 and
				// 1 both read source column 0; factor 0.5 gives a = 2, so target column j reads
				// source column 2j.
				imgNew[i * newWidth + j] = imgOld[(int) (i * b) * width
						+ (int) (j * a)];
			}
		}
		Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		result.setPixels(imgNew, 0, newWidth, 0, 0, newWidth, newHeight);
		return result;
	}

	/**
	 * 保存图片
	 */
	public static void saveBitmap(Bitmap result) {
		try {
			// Writes a JPEG at quality 100 to a fixed path, replacing any earlier file; an
			// IOException is only printed.
			File f = new File("/sdcard/123.jpg");
			FileOutputStream out = new FileOutputStream(f);
			result.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 取得指定位图的直方图数组
	 * 获取直方图
	 * @param width int 位图的宽度
	 * @param height int 位图的高度
	 * @param pix int[] 位图的像素值数组
	 * @return int[] 直方图数组(像素值出现的次数)
	 */
	public static int[] getHistogram(int width, int height, int pix[]) {
		//直方图数组定义
		int[] data = new int[256];

		//初始化直方图数组
		for (int i = 0; i < 256; ++i) {
			data[i] = 0;
		}

		//计算直方图
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				//获取当前像素值
				int index = pix[i * width + j];
				// Only the red channel is counted, which matches gray value only where R, G and B
				// are equal.
				int r = (index & 0x00ff0000) >> 16;
				//对应像素次数增加1
				++data[r];
			}
		}
		return data;
	}
	/**
	 * 取得指定直方图数组的域值
	 * 获取阈值
	 * @param width int 直方图对应位图的宽度
	 * @param height int 直方图对应位图的高度
	 * @param data int[] 直方图数组
	 * @return int 返回阀值
	 */
	public static int getThreshold(int width, int height, int data[]) {
		//total为直方图表示的像素总数（即位图的面积）
		double total = width * height;
		//每个试探阈值对应的加权方差之和
		double[] variances = new double[256];
		// For each candidate i, values below i form the first class and values from i upward form
		// the second.
		for (int i = 0; i < 256; ++i) {
			//正目标部分像素的和
			double n1 = 0;
			//正目标部分像素总和
			double m1 = 0;
			//比试探阈值小的像素设为正目标（前景）
			for (int j = 0; j < i; ++j) {
				//像素数累加
				n1 += data[j];
				//像素和累加
				m1 += data[j] * j;
			}
			//正目标像素比例
			double p1 = n1 / total;
			double diff1 = n1 - 0.0;
			//正目标部分均值
			double mean1 = diff1 > 1e-6f ? m1 / n1 : 0.0;
			//正目标部分像素方差
			double va_n1 = 0;
			for (int j = 0; j < i; ++j) {
				va_n1 = Math.pow(j - mean1, 2.0) * data[j] + va_n1;
			}
			va_n1 = diff1 > 1e-6f ? va_n1 / n1 : 0.0;

			//负目标部分像素的和
			double n2 = 0;
			//负目标部分像素总和
			double m2 = 0;
			//比试探阈值大的像素设为负目标（背景）
			for (int j = i; j < data.length; ++j) {
				//像素数累加（背景像素）
				n2 += data[j];
				//像素和累加
				m2 += data[j] * j;
			}
			//负目标像素比例
			double p2 = n2 / total;
			double diff2 = n2 - 0.0;
			//负目标部分均值
			double mean2 = diff2 > 1e-6f ? m2 / n2 : 0.0;
			//负目标部分像素方差
			double va_n2 = 0;
			for (int j = i; j < data.length; ++j) {
				va_n2 = Math.pow(j - mean2, 2.0) * data[j] + va_n2;
			}
			// Each class variance is weighted by its share of all pixels; the smallest sum marks
			// the best split.
			variances[i] = p2 * (diff2 > 1e-6f ? va_n2 / n2 : 0.0) + p1 * va_n1;
		}
		//返回方差之和最小时的阈值
		double data2 = variances[0];
		int bestThreshould = 0;
		for (int i = 1; i < 256; ++i) {
			// The strict comparison keeps the lowest threshold when variances tie.
			if (data2 > variances[i]) {
				data2 = variances[i];
				bestThreshould = i;
			}
		}
		return bestThreshould;
	}

	public static int getThreshValue(Bitmap bmp, int x, int y) {
		return 127;
	}

    /**
     * zoom image
     * 缩放图像
     * @param bitmap
     * @param w
     * @param h
     * @return
     */
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h)
    {
        Bitmap BitmapOrg = bitmap;
        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();
        int newWidth = w;
        int newHeight = h;

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // With filter set to true, createBitmap smooths while applying the scale matrix; the
        // result is about w by h pixels.
        Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width,
                height, matrix, true);
        return resizedBitmap;
    }
}
