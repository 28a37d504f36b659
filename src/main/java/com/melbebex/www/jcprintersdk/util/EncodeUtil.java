/*
 * Renders QR codes and one-dimensional barcodes into Android bitmaps with ZXing, then adds
 * readable text or a centered logo. createBarcode normalizes content through BarCodeUtil and
 * measures the symbol's module count with the format's own writer. It encodes at a whole multiple
 * of that count, scales the bars horizontally to the requested width, adjusts the label with
 * processingContent, and draws it through showContent or showEan13Content. createQrCode paints
 * dark modules, stretches a matrix narrower than the requested size with CommonBitmapUtil.flex,
 * and overlays an optional logo via addLogo. Every member is static and no state is shared between
 * calls.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class EncodeUtil {

    /**
     * Integer format codes 20 to 28 used by every switch here; any code not listed falls into the
     * CODE_128 branch.
     */
    public static final int CODE_128 = 20;
    public static final int UPC_A = 21;
    public static final int UPC_E = 22;
    public static final int EAN_13 = 23;
    public static final int EAN_8 = 24;
    public static final int CODE_39 = 25;
    public static final int CODE_93 = 26;
    public static final int CODABAR = 27;
    public static final int ITF = 28;

    /**
     * Data lengths without a check digit; processingContent appends the digit only when the
     * content has exactly this many characters, e.g. 11 UPC-A digits become 12.
     */
    public static final int UPC_A_NEED_FILL_LENGTH = 11;
    public static final int UPC_E_NEED_FILL_LENGTH = 7;
    public static final int EAN_13_NEED_FILL_LENGTH = 12;
    public static final int EAN_8_NEED_FILL_LENGTH = 7;

    /**
     * QR Code
     *
     * @param content 打印内容
     * @param size 位图大小
     * @param mBitmap 图片
     * @return 二维码图片，内容为空或生成失败时为null
     */
    public static Bitmap createQrCode(String content, int size, Bitmap mBitmap) {
        //生成二维码
        try {
            // Null or empty content skips encoding entirely and the method returns null.
            if (content != null && !"".equals(content)) {
                // Margin 0 means the symbol has no quiet zone around it, and level L gives the
                // smallest symbol for the content.
                Map<EncodeHintType, Object> hints = new HashMap<>(3);
                //编码
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                //容错率
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                //边距
                hints.put(EncodeHintType.MARGIN, 0);
                BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                // Untouched array entries stay 0, which is fully transparent in ARGB_8888, so
                // light modules come out transparent rather than white.
                int[] pixels = new int[width * height];
                // 下面这里按照二维码的算法，逐个生成二维码的图片，
                // 两个for循环是图片横列扫描的结果
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * width + x] = Color.BLACK;
                        }
                    }
                }
                // 生成二维码图片的格式，使用ARGB_8888
                Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // 填充像素
                bm.setPixels(pixels, 0, width, 0, 0, width, height);
                Bitmap flexBm;
                // A matrix narrower than the requested size is resized to size by size; the logo
                // is added after resizing so its one-fifth proportion applies to the final image.
                if (size > width) {
                    flexBm = CommonBitmapUtil.flex(bm, size, size);
                    return mBitmap != null ? addLogo(flexBm, mBitmap) : flexBm;
                } else {
                    return mBitmap != null ? addLogo(bm, mBitmap) : bm;
                }
            }
        } catch (WriterException e) {
            // Encoding failure is only logged; control falls through to the null return.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 创建条形码
     *
     * @param content             条形码内容
     * @param text                显示的文本，为空时显示条形码内容
     * @param format              条形码类型
     * @param width               条形码宽度
     * @param height              条形码高度
     * @param textHeight          条形码文字高度
     * @param barcodeTextWidth    条形码文本框高度
     * @param orientationPosition 条形码文字显示位置
     * @return 条形码
     */
    public static Bitmap createBarcode(String content, String text, int format, int width, int height, int textHeight, int barcodeTextWidth, int orientationPosition) {
        try {
            //条形码样式处理
            content = BarCodeUtil.barcodeContentFormat(format, content);
            Map<EncodeHintType, Object> hints = new HashMap<>(3);
            hints.put(EncodeHintType.CHARACTER_SET, "uft-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 0);
            // A zero width or height returns null before any encoding; negative values are not
            // checked here.
            if (height == 0 || width == 0) {
                return null;
            }
            BitMatrix bitMatrix = null;
            int imgWidth;
            // Stays true unless the chosen branch encodes straight at the requested width, in
            // which case no horizontal scaling is done afterwards.
            boolean isNeedScale = true;
            //EAN_13按标准比例计算的条码宽度
            int eanWidth = 0;
            //条码图形高度：文字位置为2时使用全部高度，否则减去文本框高度
            int imgHeight = orientationPosition == 2 ? height : height - barcodeTextWidth > 0 ? height - barcodeTextWidth : height;
            //EAN_13消除文字底部空白
            if (format == EAN_13) {
                // For EAN_13 the bars use the full height because showEan13Content later cuts the
                // digit gaps out of the bars instead of stacking text below them.
                imgHeight = height;
            }
            // The length of the writer's boolean array is the symbol's module count, the narrowest
            // width at which every module gets one pixel.
            int standardWidth = 0;
            switch (format) {
                case UPC_A:
                    // UPC-A is measured as EAN-13 with a leading zero, which yields the same bar
                    // pattern and module count.
                    standardWidth = new EAN13Writer().encode("0" + content).length;
                    if (isNotMultiplesOfStandardWidth(width, standardWidth)) {
                        int needGenerateWidth = getNeedGenerateBarcodeWidth(width, standardWidth);
                        // Example: width 300 and 95 modules gives 300 % 95 = 15, so the symbol is
                        // encoded at 380 pixels (4 pixels per module) and later scaled down to
                        // 300.
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.UPC_A, needGenerateWidth, imgHeight, hints);
                    } else {
                        // This exact-multiple branch passes the full height, while the copy loop
                        // below reads only imgHeight rows from the matrix.
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.UPC_A, width, height, hints);
                        // Also reached when width is at or below the module count; the ZXing
                        // writer then widens its output to at least the module count, so the
                        // bitmap can be wider than requested.
                        isNeedScale = false;
                    }
                    break;
                case UPC_E:
                    standardWidth = new UPCEWriter().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, standardWidth)) {
                        int needGenerateWidth = getNeedGenerateBarcodeWidth(width, standardWidth);
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.UPC_E, needGenerateWidth, imgHeight, hints);
                    } else {
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.UPC_E, width, imgHeight, hints);
                        isNeedScale = false;
                    }
                    break;
                case EAN_13:
                    standardWidth = new EAN13Writer().encode(content).length;//获取可以生成的基本最小尺寸
                    // Example: width 212 gives eanWidth 190, leaving 22 pixels of the total for
                    // the leading digit drawn left of the bars.
                    eanWidth = (int) (width * 95 / 106.0);//条码部分宽度为总宽度的95/106
                    if (isNotMultiplesOfStandardWidth(width, standardWidth)) {
                        int needGenerateWidth = getNeedGenerateBarcodeWidth(width, standardWidth);
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_13, needGenerateWidth, imgHeight, hints);
                    } else {
                        // Exact multiples are encoded at eanWidth rather than width, so the bars
                        // still leave room for the leading digit.
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_13, eanWidth, imgHeight, hints);
                        isNeedScale = false;
                    }
                    break;
                case EAN_8:
                    standardWidth = new EAN8Writer().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, standardWidth)) {
                        int needGenerateWidth = getNeedGenerateBarcodeWidth(width, standardWidth);
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_8, needGenerateWidth, imgHeight, hints);
                    } else {
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.EAN_8, width, imgHeight, hints);
                        isNeedScale = false;
                    }
                    break;
                case CODE_39:
                    standardWidth = new Code39Writer().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, standardWidth)) {
                        int needGenerateWidth = getNeedGenerateBarcodeWidth(width, standardWidth);
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_39, needGenerateWidth, imgHeight, hints);
                    } else {
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_39, width, imgHeight, hints);
                        isNeedScale = false;
                    }
                    break;
                case CODE_93:
                    standardWidth = new Code93Writer().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, standardWidth)) {
                        int needGenerateWidth = getNeedGenerateBarcodeWidth(width, standardWidth);
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_93, needGenerateWidth, imgHeight, hints);
                    } else {
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_93, width, imgHeight, hints);
                        isNeedScale = false;
                    }
                    break;
                case CODABAR:
                    standardWidth = new CodaBarWriter().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, standardWidth)) {
                        int needGenerateWidth = getNeedGenerateBarcodeWidth(width, standardWidth);
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODABAR, needGenerateWidth, imgHeight, hints);
                    } else {
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODABAR, width, imgHeight, hints);
                        isNeedScale = false;
                    }
                    break;
                case ITF:
                    standardWidth = new ITFWriter().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, standardWidth)) {
                        int needGenerateWidth = getNeedGenerateBarcodeWidth(width, standardWidth);
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.ITF, needGenerateWidth, imgHeight, hints);
                    } else {
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.ITF, width, imgHeight, hints);
                        isNeedScale = false;
                    }
                    break;
                case CODE_128:
                // Unknown format codes are encoded as Code 128 as well.
                default:
                    standardWidth = new Code128Writer().encode(content).length;
                    if (isNotMultiplesOfStandardWidth(width, standardWidth)) {
                        int needGenerateWidth = getNeedGenerateBarcodeWidth(width, standardWidth);
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, needGenerateWidth, imgHeight, hints);
                    } else {
                        bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, imgHeight, hints);
                        isNeedScale = false;
                    }
                    break;
            }

            // The actual matrix width is used because the writer may return a width different from
            // the one requested.
            imgWidth = bitMatrix != null ? bitMatrix.getWidth() : 0;
            int[] pixels = new int[imgWidth * imgHeight];
            for (int y = 0; y < imgHeight; y++) {
                for (int x = 0; x < imgWidth; x++) {
                    if (bitMatrix == null) {
                        return null;
                    }
                    if (bitMatrix.get(x, y)) {
                        pixels[y * imgWidth + x] = Color.BLACK;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            // Scaling is horizontal only (y factor 1). Example: a 380-pixel matrix scaled to width
            // 300 uses factor 0.789; for EAN_13 the target is eanWidth instead.
            if (isNeedScale) {
                Matrix matrix = new Matrix();
                float scale = format == EAN_13 ? (float) eanWidth : width * 1f;
                float scaleWidth = scale / imgWidth;
                matrix.postScale(scaleWidth, 1);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, matrix, true);
                // Runs after encoding, so an appended check digit or Codabar guard characters
                // change only the drawn label, not the bars.
                content = processingContent(content, format, content.length());
                if (format == EAN_13) {
                    // EAN_13 always goes through showEan13Content whatever textHeight is, while
                    // other formats get text only when textHeight is positive.
                    bitmap = showEan13Content(bitmap, content, width, height, textHeight, barcodeTextWidth);
                } else {
                    if (textHeight > 0) {
                        // A null, empty or whitespace-only custom text falls back to the processed
                        // content as the label.
                        bitmap = text == null || "".equals(text.trim()) ? showContent(format, bitmap, content, height, textHeight, barcodeTextWidth, orientationPosition) : showContent(format, bitmap, text, height, textHeight, barcodeTextWidth, orientationPosition);
                    }
                }
            } else {
                // Same label handling as the scaled branch, applied to the bitmap at its encoded
                // width.
                content = processingContent(content, format, content.length());
                if (format == EAN_13) {
                    bitmap = showEan13Content(bitmap, content, width, height, textHeight, barcodeTextWidth);
                } else {
                    if (textHeight > 0) {
                        bitmap = text == null || "".equals(text.trim()) ? showContent(format, bitmap, content, height, textHeight, barcodeTextWidth, orientationPosition) : showContent(format, bitmap, text, height, textHeight, barcodeTextWidth, orientationPosition);
                    }
                }
            }
            return bitmap;
        } catch (WriterException e) {
            // Only WriterException is mapped to null; IllegalArgumentException thrown by the ZXing
            // writers for invalid content propagates to the caller.
            return null;
        }
    }

    /**
     * 获取生成的标准条码宽度
     *
     * @param content 条码内容
     * @param type 条码类型
     * @return 标准条码宽度，内容为空时为0
     */
    public static int getBarCodeStandardWidth(String content, int type) {
        // Measures the content as passed, without BarCodeUtil formatting, so the count can differ
        // from what createBarcode encodes for unformatted input.
        int standardWidth = 0;
        if (content == null || TextUtils.isEmpty(content)) {
            return standardWidth;
        }
        switch (type) {
            case UPC_A: {
                // The leading zero lets EAN13Writer measure UPC-A content, as in createBarcode.
                content = "0" + content;
                standardWidth = new EAN13Writer().encode(content).length;
                break;
            }
            case UPC_E: {
                standardWidth = new UPCEWriter().encode(content).length;
                break;
            }
            case EAN_13: {
                standardWidth = new EAN13Writer().encode(content).length;
                break;
            }
            case EAN_8: {
                standardWidth = new EAN8Writer().encode(content).length;
                break;
            }
            case CODE_39: {
                standardWidth = new Code39Writer().encode(content).length;
                break;
            }
            case CODE_93: {
                standardWidth = new Code93Writer().encode(content).length;
                break;
            }
            case CODABAR: {
                standardWidth = new CodaBarWriter().encode(content).length;
                break;
            }
            case ITF: {
                standardWidth = new ITFWriter().encode(content).length;
                break;
            }
            case CODE_128:
            default: {
                standardWidth = new Code128Writer().encode(content).length;
                break;
            }
        }
        return standardWidth;
    }

    /**
     * 获取二维码标准宽度
     *
     * @param content 二维码内容
     * @return 二维码标准宽度，内容为空或生成失败时为0
     */
    public static int getQrCodeStandardWidth(String content) {
        int standardWidth = 0;
        if (content == null) {
            return standardWidth;
        }
        if (TextUtils.isEmpty(content)) {
            return standardWidth;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>(3);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 0);
            // Returns the width of the matrix produced for a 200 by 200 request; level H is used
            // here while createQrCode uses L, so the measured symbol can be denser than the drawn
            // one.
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200, hints);
            standardWidth = bitMatrix.getWidth();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return standardWidth;
    }

    /**
     * 判断条码是否需要生成标准整数倍的条码
     *
     * @param width         条码宽度
     * @param standardWidth 条码标准宽度
     * @return 宽度大于标准宽度且不是其整数倍时为true
     */
    public static boolean isNotMultiplesOfStandardWidth(int width, int standardWidth) {
        // Examples with 95 modules: width 300 gives true, 190 gives false as an exact multiple, 80
        // gives false as not wider. A zero standardWidth with a positive width throws
        // ArithmeticException.
        return width > standardWidth && width % standardWidth != 0;
    }

    /**
     * 获得生成条码所需的宽度
     *
     * @param width         条码宽度
     * @param standardWidth 条码标准宽度
     * @return 条码所需生成的宽度
     */
    public static int getNeedGenerateBarcodeWidth(int width, int standardWidth) {
        // Next multiple of standardWidth above width: 300 with 95 gives (3 + 1) * 95 = 380. Since
        // callers first check that width is not a multiple, the result is always strictly greater
        // than width.
        return (width / standardWidth + 1) * standardWidth;
    }

    /**
     * 处理要打印的内容
     * @param content 内容
     * @param format 条码格式
     * @param length 长度
     * @return 处理后的内容
     */
    public static String processingContent(String content, int format, int length) {
        // The length is passed separately; only content of exactly the check-digit-less length
        // gets BarCodeUtil.getCheckNumber appended, and any other length is returned unchanged.
        if (format == UPC_A && length == UPC_A_NEED_FILL_LENGTH) {
            content += BarCodeUtil.getCheckNumber(format, content);
        } else if (format == UPC_E && length == UPC_E_NEED_FILL_LENGTH) {
            content += BarCodeUtil.getCheckNumber(format, content);
        } else if (format == EAN_13 && length == EAN_13_NEED_FILL_LENGTH) {
            content += BarCodeUtil.getCheckNumber(format, content);
        } else if (format == EAN_8 && length == EAN_8_NEED_FILL_LENGTH) {
            content += BarCodeUtil.getCheckNumber(format, content);
        } else if (format == CODE_39) {
            //CODE_39内容保持不变
        } else if (format == CODABAR) {
            // Codabar needs start and stop guards; "A" is the default guard used when wrapping.
            String errorMethod = "A";
            int len = content.length();
            // A single character is wrapped directly, e.g. "5" becomes "A5A".
            if (len == 1) {//content string length is == 1
                return errorMethod + content + errorMethod;
            }
            String charStr = content.substring(0, 1);
            String endCharStr = content.substring(len - 1, len);
            //content string first bit is == last bit
            if (charStr.equals(endCharStr) && charStr.matches("[ABCDTN*E]")) {
                if (charStr.equals("T")) {
                    errorMethod = "A";
                    content = errorMethod + content.substring(1, len - 1) + errorMethod;
                } else if (charStr.equals("N")) {
                    errorMethod = "B";
                    content = errorMethod + content.substring(1, len - 1) + errorMethod;
                } else if (charStr.equals("*")) {
                    errorMethod = "C";
                    content = errorMethod + content.substring(1, len - 1) + errorMethod;
                } else if (charStr.equals("E")) {
                    errorMethod = "D";
                    content = errorMethod + content.substring(1, len - 1) + errorMethod;
                }
            } else {
                content = errorMethod + content + errorMethod;
            }

        }
        return content;
    }

    /**
     * 条形码下面的文字
     * @param format 条码格式
     * @param barcode 条形码
     * @param content 文本内容
     * @param height 图片高度
     * @param textHeight 文字高度
     * @param barcodeTextWidth 条形码文本框高度
     * @param orientationPosition 方向
     * @return 条形码和文本
     */
    public static Bitmap showContent(int format, Bitmap barcode, String content, int height, int textHeight, int barcodeTextWidth, int orientationPosition) {
        // Empty content or a null barcode yields null, which createBarcode then returns as its
        // result.
        if (TextUtils.isEmpty(content) || barcode == null) {
            return null;
        }
        int barLength = barcode.getWidth();
        int h = textHeight;
        int textOrientationPosition;
        // EAN-13 and UPC formats never place text above the bars; position 1 is forced to 0,
        // below.
        if ((format == EAN_13 || format == UPC_E || format == UPC_A) && orientationPosition == 1) {
            textOrientationPosition = 0;
        } else {
            textOrientationPosition = orientationPosition;
        }
        // The output canvas is the full requested height, and the bars plus text are laid into it.
        int textHeight2 = height;
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(h);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        //文字高度
        float fontHeight = fm.bottom - fm.top;
        //判断字体高度
        while (fontHeight > barcodeTextWidth) {
            h--;
            //重新设置字体大小
            textPaint.setTextSize(h);
            fm = textPaint.getFontMetrics();
            fontHeight = fm.bottom - fm.top;
        }
        // Puts the baseline so the descent touches the bitmap's bottom edge.
        float fontY = height - fm.descent;
        int txtLength = (int) textPaint.measureText(content);
        //长度不够则根据长度截取
        if (txtLength > barLength) {
            // Text wider than the bars is cut to bar width with a trailing ellipsis.
            content = TextUtils.ellipsize(content, textPaint, barLength, TextUtils.TruncateAt.END).toString();
        }
        //创建条形码和文字长度一致的bitmap
        Bitmap bitmap = Bitmap.createBitmap(barLength, textHeight2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // Position 0 puts bars at the top and text at the bottom, 1 puts text at the top, and 2
        // draws bars only; any other value returns a transparent bitmap.
        if (textOrientationPosition == 0) {
            canvas.drawBitmap(barcode, 0, 0, null);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(content, barLength / 2f, fontY, textPaint);
        } else if (textOrientationPosition == 1) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // A baseline at minus the ascent puts the top of the glyphs at y 0.
            canvas.drawText(content, barLength / 2f, 0 - fm.ascent, textPaint);
            // Bars start below the text box; with createBarcode's imgHeight of height minus
            // barcodeTextWidth they fill the rest of the height exactly.
            canvas.drawBitmap(barcode, 0, barcodeTextWidth, null);
        } else if (textOrientationPosition == 2) {
            canvas.drawBitmap(barcode, 0, 0, null);
        }
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    /**
     * 条形码下文字
     *
     * @param oldBitmap    条形码
     * @param content      条形码内容
     * @param barcodeWidth 条形码宽度
     * @param height       条形码高度
     * @param textHeight   文字大小
     * @param offset       文本框高度
     * @return 修改后条形码内容
     */
    public static Bitmap showEan13Content(Bitmap oldBitmap, String content, int barcodeWidth, int height, int textHeight, int offset) {
        // The content must hold at least 13 characters, since the digit groups are taken with
        // substring(1, 7) and substring(7, 13). The passed bitmap is altered in place before being
        // copied into a new one.
        if (TextUtils.isEmpty(content) || oldBitmap == null) {
            return null;
        }
        //源码宽度
        int sourceLength = oldBitmap.getWidth();
        //高度
        int h = textHeight;
        //最终宽度
        int targetBarLength = barcodeWidth;
        // If the requested width is narrower than the bars, the result is widened by 100/95, e.g.
        // bars of 190 give 200, leaving 10 pixels on the left for the leading digit.
        if (targetBarLength - sourceLength < 0) {
            targetBarLength = sourceLength * 100 / 95;
        }
        //标准ean13长宽度
        double sourceNum = sourceLength * (42 / 95.0);
        //标准ean13元素间距
        double sourceSpace = sourceLength * (2 / 38.0);
        //源码左侧空白
        double leftSpace = sourceLength * (3 / 95.0);
        //中间文字最大宽度
        double middleSpace = sourceLength * (21 / 23.75);
        Paint paint = new Paint();
        //设置画笔颜色
        paint.setColor(Color.BLACK);
        //抗锯齿
        paint.setAntiAlias(false);
        //抖动处理
        paint.setDither(false);
        //字体微调
        paint.setHinting(Paint.HINTING_ON);
        //设置画笔风格
        paint.setStyle(Paint.Style.FILL);
        //设置字体
        paint.setTextSize(h);
        //首位字符不超过条码左侧留白
        int wStr = (int) paint.measureText(content.substring(0, 1));
        // Shrinks the font until the leading digit fits the gap left of the bars.
        while (wStr > targetBarLength - sourceLength) {
            h--;
            paint.setTextSize(h);
            wStr = (int) paint.measureText(content.substring(0, 1));
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fontHeight = fm.bottom - fm.top;
        //判断字高
        while (fontHeight > offset) {
            h--;
            paint.setTextSize(h);
            fm = paint.getFontMetrics();
            fontHeight = fm.bottom - fm.top;
        }
        // The first measurement covers characters 2 to 12, but the loop re-measures the whole
        // string, shrinking until it is narrower than middleSpace.
        int h2 = (int) paint.measureText(content.substring(1, content.length() - 1));
        while (h2 > middleSpace) {
            h--;
            paint.setTextSize(h);
            fm = paint.getFontMetrics();
            h2 = (int) paint.measureText(content);
        }
        // Baseline at height minus descent keeps the digits flush with the bottom of the output.
        float fontY = height - fm.descent;
        int finalFontHeight = (int) (fm.bottom - fm.top);
        //更新条码
        Canvas canvas = new Canvas(oldBitmap);
        //设置混合模式
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        //设置画笔颜色
        paint.setColor(Color.parseColor("#ffffff"));
        //设置画笔风格
        paint.setStyle(Paint.Style.FILL);
        //画矩形第一个
        canvas.drawRect((float) leftSpace, oldBitmap.getHeight() - finalFontHeight, (float) (leftSpace + sourceNum), oldBitmap.getHeight(), paint);
        //画矩形第二个
        canvas.drawRect((float) (leftSpace + sourceNum + sourceSpace), oldBitmap.getHeight() - finalFontHeight, (float) (leftSpace + sourceNum * 2 + sourceSpace), oldBitmap.getHeight(), paint);
        //创建新的Bitmap对象
        Bitmap bitmap = Bitmap.createBitmap(targetBarLength, height, Bitmap.Config.ARGB_8888);
        // The bars are drawn right-aligned at x = target minus source width. Example with target
        // 212 and bars 190: digit 1 is centered at 11, group two at 22 + 6 + 42 = 70, and group
        // three at 22 + 6 + 126 + 10 = 164.
        Canvas canvas2 = new Canvas(bitmap);
        //设置混合模式
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setColor(Color.parseColor("#000000"));
        paint.setTextAlign(Paint.Align.CENTER);
        //画文字 1
        canvas2.drawText(content.substring(0, 1), (float) ((targetBarLength - sourceLength) / 2.0), fontY, paint);
        //画条码
        canvas2.drawBitmap(oldBitmap, targetBarLength - sourceLength, 0, null);
        //画文字 2
        canvas2.drawText(content.substring(1, 7), (float) (targetBarLength - sourceLength + leftSpace + sourceNum / 2.0), fontY, paint);
        //画文字 3
        canvas2.drawText(content.substring(7, 13), (float) (targetBarLength - sourceLength + leftSpace + sourceNum * 3.0 / 2.0 + sourceSpace), fontY, paint);
        return bitmap;
    }

    /**
     * 图片加水印
     *
     * @param bitmap 要添加水印的图片
     * @param logo   水印图片
     * @return 加工后的图片
     */
    public static Bitmap addLogo(Bitmap bitmap, Bitmap logo) {
        Bitmap result = null;
        // A null base gives null, while a null logo returns the same base bitmap object unchanged.
        if (null == bitmap) {
            return null;
        }
        if (null == logo) {
            return bitmap;
        }
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        // A zero-size base gives null and a zero-size logo returns the base as is.
        if ((bmpWidth == 0) || (bmpHeight == 0)) {
            return null;
        }
        if ((logoWidth == 0) || (logoHeight == 0)) {
            return bitmap;
        }
        // Scales the logo to one fifth of the base width, keeping its aspect ratio: a 300-pixel
        // base with a 100-pixel logo gives factor 0.6, a 60-pixel logo.
        float scaleFactor = bmpWidth * 1.0f / 5.0f / logoWidth;
        // Drawing into a new bitmap leaves the input bitmap unaltered.
        Bitmap bmpDecode = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bmpDecode);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // The scale pivots on the base's center, and the logo is placed centered in unscaled
            // coordinates, so it stays centered after scaling.
            canvas.scale(scaleFactor, scaleFactor, bmpWidth / 2, bmpHeight / 2);
            canvas.drawBitmap(logo, (bmpWidth - logoWidth) / 2, (bmpHeight - logoHeight) / 2, null);
            result = bmpDecode;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return result;
    }

    /**
     * 创建条码
     * @param content 内容
     * @param format 格式
     * @param width 宽度
     * @param height 高度
     * @param textHeight 文字高度
     * @param barcodeTextWidth 文本框高度
     * @param orientationPosition 文本框位置
     * @return 条码
     */
    public static Bitmap createBarcode(String content, int format, int width, int height, int textHeight, int barcodeTextWidth, int orientationPosition) {
        // An empty label makes createBarcode draw the processed content as the text.
        return createBarcode(content, "", format, width, height, textHeight, barcodeTextWidth, orientationPosition);
    }
}
