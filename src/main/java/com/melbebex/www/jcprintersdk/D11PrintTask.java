/*
 * Renders one label page into a bitmap, builds a thresholded preview from it, and runs the
 * page-start, page-count, cancel and end exchanges with the printer over the task's streams.
 * startJob must run first: it converts the page size and margins from millimetres to pixels and
 * stores them in fields. startPage, the draw methods and endPage then use those fields, and
 * getPreview reads them together with the bitmap endPage stored. Each draw method converts its
 * millimetre arguments with mm2Pix and hands them to CommonDraw. The shared printState value
 * steers the waiting loops: state 4 stops them and suppresses error callbacks, and states 2 and 3
 * end a wait when no data is pending.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * D11打印任务类
 */
public class D11PrintTask extends PrintTask2 {

    /**
     * Lazily created singleton returned by getInstance.
     */
    public static D11PrintTask instance6;
    /**
     * Page rotation from startJob; getPreview passes it on so getCenterOffset knows whether to
     * measure the page width or the page height.
     */
    public int rotation;
    /**
     * Bitmap of the most recently ended page, or null before the first endPage; getPreview reads
     * it.
     */
    public Bitmap pageBitmap2;
    public List<Bitmap> pageBitmaps2 = new ArrayList<>();
    /**
     * Page size in pixels, set by startJob and zero until then; every page render and preview
     * reads it.
     */
    public int pageWidth2Default = 0;
    public int pageHeight2Default = 0;

    /**
     * Margins in pixels, converted by startJob and consumed only when building the preview.
     */
    public int marginTop2;
    public int marginBottom2;
    public int marginLeft2;
    public int marginRight2;

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each creating one.
     */
    public static D11PrintTask getInstance() {
        if (instance6 == null) {
            synchronized (D11PrintTask.class) {
                if (instance6 == null) {
                    instance6 = new D11PrintTask();
                }
            }
        }
        return instance6;
    }

    @Override
    public int getBitmapWidth() {
        return 96;
    }

    @Override
    public float getDensity() {
        return 8.0F;
    }

    @Override
    public int[] getCropMargins(int marginLeft, int marginTop, double leftWidth, double rightWidth) {

        // Trimming is taken from both sides; any result of zero or less means nothing is cut, so
        // the all-zero array is returned.
        int trimming = BitmapFileUtils.getTrimming(marginTop, (int) leftWidth, (int) rightWidth,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getBitmapWidth());

        if (trimming > 0)
            return new int[]{0, trimming, 0, trimming};
        else
            return new int[]{0, 0, 0, 0};
    }

    @Override
    public void startPage(Canvas canvas, int pageOrientation) {
        CommonDraw.startPage(canvas, pageWidth2Default, pageHeight2Default, pageOrientation);
    }

    @Override
    public void endPage(int pageOrientation) {
        // Only the latest page is kept, because the list is cleared and refilled with a single
        // bitmap on every endPage.
        pageBitmap2 = CommonDraw.endPage(pageWidth2Default, pageHeight2Default, pageOrientation);
        pageBitmaps2.clear();
        pageBitmaps2.add(pageBitmap2);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double strokeWidth, int lineMode) {
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY), mm2Pix(strokeWidth), lineMode);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double w, double h, double rx, double ry, int lineWidth, int ltcorner) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(w), mm2Pix(h), mm2Pix(rx), mm2Pix(ry), lineWidth, ltcorner);
    }

    @Override
    public void drawBarCode(Canvas canvas, String code, int codeType, double x, double y, double width, double height, double heightReadable, double widthErrorCorrection, int direction, int humanReadable) {
        CommonDraw.drawBarCode(canvas, code, codeType, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(heightReadable), mm2Pix(widthErrorCorrection), direction, humanReadable, pageWidth2Default, pageHeight2Default);
    }

    @Override
    public void drawQrCode(Canvas canvas, String code, double x, double y, double cellWidth, int ErrorCorrection) {
        CommonDraw.drawQrCode(canvas, code, mm2Pix(x), mm2Pix(y), mm2Pix(cellWidth), ErrorCorrection);
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double newWidth, double newHeight, int ditherType) {
        CommonDraw.drawBitmap(canvas, bitmap, mm2Pix(x), mm2Pix(y), mm2Pix(newWidth), mm2Pix(newHeight), ditherType);
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double width, double height, double letterSpacing, double lineSpacing, float fontSize, byte alignment, int rotation, int forwardStyle, boolean ziKuBold, String fontName) {
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(width), mm2Pix(height), mm2Pix(letterSpacing), mm2Pix(lineSpacing), fontSize, alignment, rotation, forwardStyle, ziKuBold, fontName);
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double rx, double ry, double lineWidth, double startAngle, int superposition) {
        CommonDraw.drawCircle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(rx), mm2Pix(ry), mm2Pix(lineWidth), mm2Pix(startAngle), superposition);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double rx, double ry, double lineWidth, int superposition, int overlay) {
        CommonDraw.drawOval(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(rx), mm2Pix(ry), mm2Pix(lineWidth), superposition, overlay);
    }

    @Override
    public void drawRectangle(Canvas canvas, double asix, double asiy, double width, double height, double lineWidth, int ltcorner, int superposition) {
        CommonDraw.drawRectangle(canvas, mm2Pix(asix), mm2Pix(asiy), mm2Pix(width), mm2Pix(height), mm2Pix(lineWidth), ltcorner, superposition);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, double startAngle, double angle, int lineMode) {
        CommonDraw.drawLine(canvas, mm2Pix(startX), mm2Pix(startY), mm2Pix(endX), mm2Pix(endY), mm2Pix(lineWidth), mm2Pix(startAngle), mm2Pix(angle), lineMode);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double rx, double ry, double lineWidth, double startAngle, double angle, double endAngle, int width, int height) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(rx), mm2Pix(ry), mm2Pix(lineWidth), mm2Pix(startAngle), mm2Pix(angle), mm2Pix(endAngle), width, height);
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double letterSpacing, double lineSpacing, double wordSpacing, double characterSpacing, float fontSize, byte alignment, int fontStyle, int fontWeight, boolean decoration, Typeface typeface) {
        CommonDraw.drawText(canvas, text, mm2Pix(x), mm2Pix(y), mm2Pix(letterSpacing), mm2Pix(lineSpacing), mm2Pix(wordSpacing), mm2Pix(characterSpacing), fontSize, alignment, fontStyle, fontWeight, decoration, typeface);
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double rx, double ry, int width) {
        CommonDraw.drawCircle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(rx), mm2Pix(ry), width);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double rx, double ry, double lineWidth, double startAngle, double angle, int width, int height) {
        CommonDraw.drawRectangle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(rx), mm2Pix(ry), mm2Pix(lineWidth), mm2Pix(startAngle), mm2Pix(angle), width, height);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double rx, double ry, double lineWidth, double startAngle, double angle, int width, int height) {
        CommonDraw.drawOval(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(rx), mm2Pix(ry), mm2Pix(lineWidth), mm2Pix(startAngle), mm2Pix(angle), width, height);
    }

    /**
     * Gives how many pixels to cut from each side so the page narrows to getBitmapWidth. For 90 or
     * 270 degrees the page height is measured instead of the width. Example: a width of 240 at
     * rotation 0 gives (240 - 96) / 2 = 72, and a width of 80 gives 0.
     */
    private int getCenterOffset(int rotation) {
        if (rotation == 90 || rotation == 270) {
            if (pageHeight2Default > getBitmapWidth()) {
                return (pageHeight2Default - getBitmapWidth()) / 2;
            } else {
                return 0;
            }
        } else {
            if (pageWidth2Default > getBitmapWidth()) {
                return (pageWidth2Default - getBitmapWidth()) / 2;
            } else {
                return 0;
            }
        }
    }

    private byte[] buildPreviewImage2(int rotation, int marginTop, int marginLeft, int marginRight, int marginBottom, Bitmap pageBitmap, boolean isRotated) {
        // The page goes to the image SDK as base64 text. Each step returns bytes that the next
        // step reads back as a String, so every stage passes text along.
        String pageBitmapStr = Base64BitmapUtil.bitmapToBase64(pageBitmap);

        // The margins are applied in the order top, left, right, bottom; a null result stops the
        // preview.
        byte[] buffer = JcImageSdkApi.imageMarginPro(pageBitmapStr, marginTop, marginLeft, marginRight, marginBottom);

        if (buffer == null) {
            return null;
        }

        int start = getCenterOffset(rotation);
        // A crop is done only when the page is wider than 96 pixels along the measured axis. The
        // same offset goes in the second and fourth positions, so both sides lose the same amount.
        if (start != 0) {
            buffer = JcImageSdkApi.imageCrop(new String(buffer), 0, start, 0, start);

            if (buffer == null) {
                return null;
            }
        }

        // The last stage thresholds the image at 127 with factor 1.0 and the rotation flag from
        // the caller; its bytes are the base64 text that getPreview decodes.
        return JcImageSdkApi.thresholdImageProcess(new String(buffer), false, 1.0, 127, isRotated);
    }

    @Override
    public Bitmap getPreview() {
        // This depends on startJob and endPage having run, since the margins, rotation and page
        // bitmap all come from fields they set.
        byte[] previewImage = buildPreviewImage2(rotation, marginTop2, marginLeft2, marginRight2, marginBottom2, pageBitmap2, true);
        if (previewImage == null) {
            return null;
        }
        Bitmap preview = Base64BitmapUtil.base64ToBitmap(new String(previewImage));

        return preview;
    }

    @Override
    public void startJob(double pageWidth, double pageHeight, int pageRotation, double topMargin, double leftMargin, double rightMargin, double bottomMargin) {
        // A new job clears any cancel flag left over from an earlier cancelJob.
        DataSend.sCancelJob = false;

        this.rotation = pageRotation;
        this.marginTop2 = mm2Pix(topMargin);
        this.marginLeft2 = mm2Pix(leftMargin);
        this.marginRight2 = mm2Pix(rightMargin);
        this.marginBottom2 = mm2Pix(bottomMargin);
        this.pageWidth2Default = mm2Pix(pageWidth);
        this.pageHeight2Default = mm2Pix(pageHeight);
        // The counters restart at zero, so progress from an earlier job does not carry over.
        this.copyCount = 0;
        this.pageCount = 0;
    }

    @Override
    public void checkPrintReady() {
        // Only -3 and -1 are treated as fatal. Any other code passes, including the 0 returned
        // without contacting the printer when the software version is below 3.0.
        int i = sendAllowPrintClear(softwareVersion, outputStream, inputStream, printCallback);
        if (i == -3 || i == -1) {
            throw new JCPrinter.PrinterException(i);
        }
    }

    @Override
    public void sendPageStart() {
        // The third argument is 16. A non-zero reply sets state 4 first, so the waiting loops stop
        // and waitEndPrint does not report its own error after this exception.
        if (DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, printCallback) != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
        PrintLog.logInfo("D11PrintTask", "sendPageStart", "页开始成功");
    }

    @Override
    public void commitJob(boolean type, int heatingSpeed, int printSpeed, String inkSpeed, OutputStream os, InputStream in, PrintCallback callback) {

    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {

    }

    @Override
    public boolean endJob(OutputStream os, InputStream in, PrintCallback callback) {
        // endFlag is set before the parent's end sequence runs.
        endFlag = 1;
        return super.endJob(os, in, callback);
    }

    @Override
    public boolean cancelJob(OutputStream os, InputStream in, PrintCallback callback) {
        PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "cancelJob", "begin");
        boolean result;
        try {
            // jobLock keeps the cancel exchange from overlapping other work that holds the same
            // lock. Setting state 3 and the cancel flag first lets waitForData2 stop waiting once
            // no data is pending.
            synchronized (jobLock) {
                printState.set(3);
                DataSend.sCancelJob = true;
                try {
                    result = waitEndPrint(os, in);
                } catch (Exception e) {
                    PrintLog.logDebug("D11PrintTask", "cancelJob",
                            "取消任务结束和等待页码抛出异常Constant.ErrorCode.COMMUNICATION_EXCEPTION");
                    // Any failure inside waitEndPrint becomes error 5632, the same code
                    // readPrintQuantity uses for an IOException.
                    throw new JCPrinter.PrinterException(5632);
                }
                pageCount = 0;
                copyCount = 0;
            }
        } finally {
            DataProcess.setIgnoredErrors(new byte[0]);
            progress = null;
            PrintStateManager.getInstance().setHeartbeatEnabled(true);
            pageCount = 0;
            copyCount = 0;
            PrintLog.logDebug(D11PrintTask.class.getSimpleName(), "cancelJob", "end");
        }
        return result;
    }

    /**
     * 等待输入流有可读数据，等待次数过多时抛出异常
     */
    private void waitForData2(InputStream in, int waitCount, int available) throws IOException {
        // The arguments are local copies, so the caller learns nothing from them;
        // readPrintQuantity reads in.available() again afterwards. Polling stops on data, on state
        // 4, or on an empty stream in state 2 or 3.
        while (available == 0) {
            int state = printState.get();
            if (state == 4) {
                break;
            }
            available = in.available();
            if (available == 0 && (state == 2 || state == 3)) {
                break;
            }
            waitCount++;
            try {
                // The check runs only when nothing was read, each miss adding a 10 ms sleep.
                // Throwing 5644 after 1000 misses bounds the wait at roughly ten seconds of
                // sleeping.
                if (waitCount > 1000) {
                    throw new JCPrinter.PrinterException(5644);
                }
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * 检测打印页码
     *
     * @param in 输入流
     */
    @Override
    public int readPrintQuantity(InputStream in) {
        byte[] data;
        try {
            // If the wait ended because of state 4 with nothing to read, data has length 0 and
            // parsePageCount returns -1.
            waitForData2(in, 0, 0);
            data = new byte[in.available()];
            DataSend.readData(in, data);
            //判断是否有异常响应
            for (int i = 1; i <= 8; i++) {
                // Abnormal responses 1 to 8 are checked in order and the first match wins. It sets
                // the shared error flag and state 4, and throws a code equal to its index shifted
                // left by 8. For example, index 3 gives 768.
                byte[] abnormalResponse = DataGenerator.generateAbnormalResponse(i);
                if (DataCheck.isContainData(data, abnormalResponse)) {
                    PrinterConstants.errorOccurred = true;
                    printState.set(4);
                    //当异常([1,8])响应
                    throw new JCPrinter.PrinterException(i << 8);
                }
            }
            return parsePageCount(data);

        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    @Override
    public int parsePageCount(byte[] message) {
        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(message));

        int result = -1;
        int message_len = message.length;
        // The count sits four and five bytes past the start of the page-number response: high byte
        // then low byte. The bound check needs position + 5 inside the array, otherwise -1 is
        // returned. If byte2int yields 1 and 2, the result is 1 * 256 + 2 = 258.
        int pageNumberHighOrderPos = indexOfBytes(message, PrinterConstants.pageNumberQueryResponse, 0, message.length);
        if (pageNumberHighOrderPos != -1 && pageNumberHighOrderPos + 5 < message.length) {
            int pageNumberHighOrder = ByteUtil.byte2int(message[pageNumberHighOrderPos + 4]) * 256;
            int pageNumberLowOrder = ByteUtil.byte2int(message[pageNumberHighOrderPos + 5]);
            result = pageNumberHighOrder + pageNumberLowOrder;
        }

        PrintLog.logInfo("D11PrintTask", "checkPrintQuantity", "SDK-功能测试-解析页码数据-解析完成页码为:" + result);
        return result;
    }

    @Override
    public int sendAllowPrintClear(String printerSoftwareVersionNumber, OutputStream os, InputStream in, PrintCallback callback) {
        double versionD = 3.0;
        // Double.parseDouble throws on a null or non-numeric version string. A version such as 2.9
        // skips the instruction and reports 0; 3.0 and above send it.
        double version = Double.parseDouble(printerSoftwareVersionNumber);
        if (version >= versionD) {
            return DataSend.allowPrintClearInstructionSend(os, in, callback);
        } else {
            return 0;
        }
    }

    @Override
    public int indexOfBytes(byte[] array, byte[] needle, int start, int end) {
        // Null or empty input on either side returns -1 without scanning.
        if (array == null || needle == null || array.length == 0 || needle.length == 0) {
            return -1;
        }
        // An end past the array is clamped, so callers can pass array.length safely.
        if (end > array.length)
            end = array.length;
        for (int i = start; i < end; i++) {
            if (array[i] == needle[0] && (i + needle.length) < end) {
                int j = 1;
                for (; j < needle.length; j++) {
                    if (array[i + j] != needle[j]) {
                        break;
                    }
                }
                if (j == needle.length)
                    return i;
            }
        }
        return -1;
    }

    @Override
    public boolean waitEndPrint(OutputStream os, InputStream in) throws InterruptedException {
        PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "begin");
        boolean cancel_success = false;
        int try_num;
        //取消打印尝试2次
        for (try_num = 0; try_num < 2; try_num++) {
            byte[] pageNumbers = DataSend.printCancelInstructionSendWaitPageNumber(os, in);
            if (pageNumbers != null) {
                //检测是否有页码信息
                int pageNumberHighOrderPos = indexOfBytes(pageNumbers, PrinterConstants.pageNumberQueryResponse, 0, pageNumbers.length);
                //检验页码
                if (pageNumberHighOrderPos != -1 && pageNumbers[pageNumberHighOrderPos]
                        == (byte) 0x55 && pageNumbers[pageNumberHighOrderPos + 1] == (byte) 0x55
                        && pageNumbers[pageNumberHighOrderPos + 2] == (byte) 0xe0) {
                    progress.advance();
                    PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "onProgress:" + progress.getCopyIndex());
                    notifyProgress(progress.getPageIndex(), progress.getCopyIndex());
                }
                //检测是否存在取消响应
                int buttonOrderPos = indexOfBytes(pageNumbers, PrinterConstants.printCancelPageNumberResponse, 0, pageNumbers.length);
                // Reading the byte four places past the match can run off a short reply. The catch
                // then moves on to the next attempt instead of failing.
                try {
                    //检验取消命令正确并解析是否取消成功
                    if (buttonOrderPos != -1 && pageNumbers[buttonOrderPos] == (byte) 0x55 && pageNumbers[buttonOrderPos + 1] == (byte) 0x55
                            && pageNumbers[buttonOrderPos + 2] == (byte) 0xd0 && pageNumbers[buttonOrderPos + 4] == 0x01) {
                        cancel_success = true;
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
        // A failed cancel is only logged; the end sequence below still runs and alone decides the
        // return value.
        if (!cancel_success) {
            PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "取消失败:");
        }
        //尝试结束作业
        int end_try_num;
        boolean end_success = false;
        // Up to 100 end attempts, each preceded by a 100 ms sleep, so this stage waits at least
        // ten seconds before giving up.
        for (end_try_num = 0; end_try_num < 100; end_try_num++) {
            Thread.sleep(100);
            byte[] endPagePrint = DataSend.printEndInstructionSendWaitPageNumber(os, in);
            if (endPagePrint != null) {
                //检测是否有页码信息
                int pageNumberHighOrderPos = indexOfBytes(endPagePrint, PrinterConstants.pageNumberQueryResponse, 0, endPagePrint.length);
                //检验页码
                if (pageNumberHighOrderPos != -1 && endPagePrint[pageNumberHighOrderPos]
                        == (byte) 0x55 && endPagePrint[pageNumberHighOrderPos + 1] == (byte) 0x55
                        && endPagePrint[pageNumberHighOrderPos + 2] == (byte) 0xe0) {
                    progress.advance();
                    PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "onProgress:" + progress.getCopyIndex());
                    notifyProgress(progress.getPageIndex(), progress.getCopyIndex());
                }
                //检测是否存在结束响应
                int buttonOrderPos = indexOfBytes(endPagePrint, PrinterConstants.printEndPageNumberResponse, 0, endPagePrint.length);
                //检验打印结束命令正确并解析是否结束成功
                if (buttonOrderPos != -1 && endPagePrint[buttonOrderPos] == (byte) 0x55 && endPagePrint[buttonOrderPos + 1] == (byte) 0x55
                        && endPagePrint[buttonOrderPos + 2] == (byte) 0xf4 && endPagePrint[buttonOrderPos + 4] == 0x01) {
                    end_success = true;
                    break;
                }
            }
        }
        //检测是否结束
        if (end_success) {
            PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "end");
            return true;
            //否则判断是否异常
        } else {
            PrintLog.logDebug("D11PrintTask", "endPrintWaitPage", "end");
            //状态为4时不回调错误
            if (printState.get() != 4) {
                // 异常状态
                printCallback.onError(5632, printState.get());
            }
            return false;
        }
    }
}
