/*
 * Base of the tasks that print through a vendor library. generatePageData checks the page's
 * printerImageProcessingInfo JSON and hands it with the page data to BitmapFileUtils.genBitmap.
 * Job state lives in printState, isCancelled and the stored callback. startJob(PrintCallback) must
 * come first: until then printCallback is null, so errors and progress are dropped. Errors and
 * progress are posted to the main thread, but pause results are reported on the caller's thread.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.PrintProgress;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Base of the tasks that print through a vendor's printer library instead of the SDK's own
 * frames: a page is a Bitmap handed to the library. The drawing calls of PrintTask do nothing
 * here.
 */
public abstract class BasePrintTask2 implements PrintTask {

    public final Object lock = new Object();
    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread,
     * whichever thread posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PrintCallback printCallback;
    // 任务状态：0 空闲，1 打印中，2 暂停，4 异常
    public int printState = 0;
    /**
     * Volatile so that a cancel made on one thread is seen by a loop on another; this class only
     * ever sets it to true.
     */
    public volatile boolean isCancelled = false;
    public int lastRotation = -1;
    public int calibrationType = -1;
    /**
     * One copy until setTotalQuantityOfPrints replaces it.
     */
    public int totalQuantityOfPrints = 1;

    /**
     * @return dots per millimetre of the printer
     */
    public int getDotsPerMm() {
        // mm2Pix multiplies by this, so 25 mm gives 200 dots at 8 dots per millimetre.
        return 8;
    }

    /**
     * @return dots to cut off the page [top, left, bottom, right]
     */
    public int[] getTrimmingArea(int rotation, int type, int width, int height) {
        // Keeps the whole page: zero dots on every side, whatever the rotation, type or size.
        return new int[]{0, 0, 0, 0};
    }

    /**
     * Stops the copies not yet sent.
     */
    public boolean cancelPrint() {
        // Only raises the flag and reports success at once. Copies stop only where a print loop
        // checks isCancelled, and onCancelJob is not called from here.
        isCancelled = true;
        return true;
    }

    public void pausePrint() {
        // The pause is reported as successful at once on the caller's thread, not through
        // mainHandler.
        printState = 2;
        if (printCallback != null) {
            printCallback.onPause(true);
        }
    }

    public void postError(int errorCode) {
        // printCallback is read when the runnable runs, not when it is posted; if it is still null
        // then, the error is dropped.
        mainHandler.post(() -> {
            if (printCallback != null) {
                printCallback.onError(errorCode);
            }
        });
    }

    /**
     * Reports copy index (from 0) of the page as printed.
     */
    public void notifyPageProgress(int index) {
        mainHandler.post(() -> {
            if (printCallback != null) {
                // The page number is always 1 and the copy number counts from 1, so index 0 is
                // reported as copy 1; customData is an empty map.
                printCallback.onProgress(1, index + 1, new HashMap<String, Object>());
            }
        });
    }

    public void notifyJobFinished() {
        // Only resets the state; no callback is made.
        printState = 0;
    }

    /**
     * @return true when there is page data and the info holds printerImageProcessingInfo
     */
    public boolean isJobDataValid(String pageData, String printInfo) {
        // Null or empty page data, or null info, fails before any JSON parsing.
        if (pageData == null || pageData.isEmpty() || printInfo == null) {
            return false;
        }
        try {
            // Only checks that the key exists. If its value is not an object, parsePageInfo later
            // fails and reports 1540.
            return new JSONObject(printInfo).has("printerImageProcessingInfo");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * @return the page's printerImageProcessingInfo, or null (after reporting 1540)
     */
    public JSONObject parsePageInfo(String pageData, String printInfo) {
        try {
            // getJSONObject throws when the info does not parse or the key is missing or not an
            // object; every such case is mapped to 1540.
            return new JSONObject(printInfo).getJSONObject("printerImageProcessingInfo");
        } catch (JSONException e) {
            postError(1540);
            return null;
        }
    }

    /**
     * @return copies asked for in the page's printerImageProcessingInfo
     */
    public int getPrintCount(String printInfo) throws JSONException {
        // Throws JSONException to the caller when the info does not parse or printQuantity is
        // missing or not a number.
        return new JSONObject(printInfo).getJSONObject("printerImageProcessingInfo").getInt("printQuantity");
    }

    @Override
    public int mm2Pix(double mm) {
        double dots = mm * getDotsPerMm();
        // The tiny subtraction keeps floating error just above a whole number from rounding up:
        // 7.000000000000001 ceils to 7, not 8, while 12.3 mm gives 98.4 dots and rounds up to 99.
        return (int) Math.ceil(dots - 1e-10);
    }

    @Override
    public Object generatePageData(String pageData, String printInfo, int labelType) {
        if (!isJobDataValid(pageData, printInfo)) {
            // A failed check reports 1540 and returns null; only a check that passes reaches
            // parsePageInfo, which posts its own 1540 on failure.
            postError(1540);
            return null;
        }
        JSONObject info = parsePageInfo(pageData, printInfo);
        // The extracted object is turned back into text for genBitmap, so the bitmap sees only the
        // processing info, not the rest of printInfo.
        return info == null ? null : BitmapFileUtils.genBitmap(pageData, info.toString());
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {
        // No range check: zero or a negative count is stored as it is.
        this.totalQuantityOfPrints = totalQuantityOfPrints;
    }

    @Override
    public void startJob(@NonNull PrintCallback callback) {
        // Only stores the callback; printState and isCancelled keep whatever values they had
        // before.
        printCallback = callback;
    }

    @Override
    public void pause(InputStream inputStream, OutputStream outputStream) {
        // Goes straight to pausePrint, so the state becomes 2 and onPause(true) is reported.
        pausePrint();
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // Sets the state to printing without any callback.
        printState = 1;
    }

    @Override
    public Bitmap getPreview() {
        return null;
    }

    @Override
    public PrintProgress getPagePrintTask() {
        return null;
    }

    /**
     * Does nothing in this class: no data is written and printProgress gets no calls.
     */
    @Override
    public void commitJob(boolean emptyPageStartup, int totalQuantityOfPrints, int totalPages, String title, OutputStream outputStream, InputStream inputStream, PrintCallback printProgress) {
    }

    /**
     * Empty: the size, density and margins given here are not kept; only the callback form of
     * startJob stores anything.
     */
    @Override
    public void startJob(double width, double height, int density, double top, double bottom, double left, double right) {
    }

    @Override
    public void startPage(Canvas canvas, int splitHeight) {
    }

    @Override
    public void endPage(int splitHeight) {
    }

    @Override
    public void drawText(Canvas canvas, String text, double textStartX, double textStartY, double textTargetX, double textTargetY, double textStartLeft, double textStartTop, float textSize, byte textAlign, int textColor, int textStyle, boolean typeFaceBold, Typeface typefaceObject) {
    }

    @Override
    public void drawText(Canvas canvas, String text, double textStartX, double textStartY, double textTargetX, double textTargetY, double textStartLeft, double textStartTop, float textSize, byte textAlign, int textColor, int textStyle, boolean typeFaceBold, String fontName) {
    }

    @Override
    public void drawBarCode(Canvas canvas, String code, int codeFormat, double codeStart0X, double codeStart0Y, double codeTargetX, double codeTargetY, double codeStartLeft, double codeStartTop, int fontSize, int diaphaneityNumber) {
    }

    @Override
    public void drawQrCode(Canvas canvas, String code, double codeStart0X, double codeStart0Y, double dpi, int fontSize) {
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double svgTargetX, double svgTargetY, double svgStartLeft, double svgStartTop, int diaphaneityDiaphane) {
    }

    @Override
    public void drawRectangle(Canvas canvas, double rectangleStart0X, double rectangleStart0Y, double rectangleTargetX, double rectangleTargetY, double rectangleStartLeft, double rectangleStartTop, double rectangleRoundness, int rectangleRoundnessColor, int rectangleDiaphaneity) {
    }

    @Override
    public void drawRectangle(Canvas canvas, double rectangleStart0X, double rectangleStart0Y, double rectangleTargetX, double rectangleTargetY, double rectangleRoundness, int rectangleRoundnessColor, int rectangleDiaphaneity) {
    }

    @Override
    public void drawRoundRect(Canvas canvas, double roundRectStart0X, double roundRectStart0Y, double roundRectTargetX, double roundRectTargetY, double roundRectStartLeft, double roundRectStartTop, double roundRectRoundness, double roundRectRoundnessStyleID, int roundRectRoundnessColor, int roundRectDiaphaneity) {
    }

    @Override
    public void drawRoundRect(Canvas canvas, double roundRectStart0X, double roundRectStart0Y, double roundRectTargetX, double roundRectTargetY, double roundRectRoundness, double roundRectRoundnessStyleID, int roundRectRoundnessColor, int roundRectDiaphaneity) {
    }

    @Override
    public void drawCircle(Canvas canvas, double circleStart0X, double circleStart0Y, double circleWidthX, double circleStartLeft, double circleStartTop, double circleRoundness, int circleRoundnessColor) {
    }

    @Override
    public void drawCircle(Canvas canvas, double circleStart0X, double circleStart0Y, double circleWidthX, double circleRoundness, int circleRoundnessColor) {
    }

    @Override
    public void drawOval(Canvas canvas, double ovalStart0X, double ovalStart0Y, double ovalTargetX, double ovalTargetY, double ovalStartLeft, double ovalStartTop, double ovalRoundness, int ovalRoundnessColor, int ovalRoundnessDiaphane) {
    }

    @Override
    public void drawOval(Canvas canvas, double ovalStart0X, double ovalStart0Y, double ovalTargetX, double ovalTargetY, double ovalRoundness, int ovalRoundnessColor, int ovalRoundnessDiaphane) {
    }

    @Override
    public void drawLine(Canvas canvas, double straightLineStart0X, double straightLineStart0Y, double straightLineTargetX, double straightLineTargetY, double straightLineStartLeft, double straightLineStartTop, double straightLineRoundness, int straightLineColor) {
    }

    @Override
    public void drawLine(Canvas canvas, double straightLineStart0X, double straightLineStart0Y, double straightLineTargetX, double straightLineTargetY, double straightLineRoundness, int straightLineColor) {
    }
}
