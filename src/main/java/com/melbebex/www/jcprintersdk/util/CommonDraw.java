/*
 * Draws label pages into a bitmap through one shared static page. startPage makes a white bitmap
 * and points the canvas at it, the draw methods paint black on that canvas, and endPage returns
 * the bitmap and clears the shared field. Only one page can be open at a time: a second startPage
 * before endPage replaces the first bitmap. Each rotating draw method saves the canvas, rotates
 * it, draws and restores it, so one element's angle never carries over to the next. The paint
 * helper builds the black Paint used for lines and shapes.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Draws label elements on the page canvas. All sizes are in dots; angle turns an element about
 * its top-left corner; fill type 1 fills a shape, any other value strokes its outline.
 */
public class CommonDraw {

    /**
     * The page that startPage gave the canvas; endPage hands it back.
     */
    private static Bitmap page;

    /**
     * Gives the canvas a blank white page of width x height dots.
     */
    public static void startPage(Canvas canvas, int width, int height, int pageIndex) {
        // Bitmap.createBitmap throws for a width or height of zero or less, so each side is raised
        // to at least 1 dot.
        page = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap is transparent, so it is filled with white first; any dot left undrawn
        // then reads as blank paper.
        page.eraseColor(Color.WHITE);
        // From here on, every draw call on this canvas lands in page until endPage takes it.
        canvas.setBitmap(page);
    }

    /**
     * @return the page drawn since startPage, or a blank one of the given size
     */
    public static Bitmap endPage(int width, int height, int pageIndex) {
        Bitmap result = page;
        // Clearing the field means a second endPage without a new startPage gets a fresh blank
        // page instead of the same bitmap again.
        page = null;
        // This happens when endPage runs without a matching startPage.
        if (result == null) {
            result = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            result.eraseColor(Color.WHITE);
        }
        return result;
    }

    /**
     * @return true when a margin is negative or a pair of margins leaves no room on the page
     * (width and height swap at 90 and 270 degrees)
     */
    public static boolean marginError(int rotation, int top, int left, int bottom, int right, int width, int height) {
        if (top < 0 || left < 0 || bottom < 0 || right < 0) {
            return true;
        }
        // Only exactly 90 or 270 swaps the sides. For example, rotation 90 with width 400 and
        // height 240 gives a page width of 240, so left 100 plus right 140 equals 240 and counts
        // as an error.
        boolean turned = rotation == 90 || rotation == 270;
        int pageWidth = turned ? height : width;
        int pageHeight = turned ? width : height;
        return left + right >= pageWidth || top + bottom >= pageHeight;
    }

    public static void drawBarCode(Canvas canvas, String content, int format, int x, int y, int width, int height, int textHeight, int textWidth, int align, int fontSize, int pageWidth, int pageHeight) {
        if (content == null || content.isEmpty() || width <= 0 || height <= 0) {
            return;
        }
        // The barcode is drawn at x, y without rotation; when EncodeUtil returns null, nothing is
        // drawn.
        Bitmap barcode = EncodeUtil.createBarcode(content, format, width, height, textHeight, textWidth, align);
        if (barcode != null) {
            canvas.drawBitmap(barcode, x, y, null);
        }
    }

    public static void drawQrCode(Canvas canvas, String content, int left, int top, int width, int angle) {
        if (content == null || content.isEmpty() || width <= 0) {
            return;
        }
        Bitmap qrCode = EncodeUtil.createQrCode(content, width, null);
        if (qrCode != null) {
            canvas.save();
            // Rotating about the top-left corner before drawing, then restoring, turns only this
            // code.
            canvas.rotate(angle, left, top);
            canvas.drawBitmap(qrCode, left, top, null);
            canvas.restore();
        }
    }

    public static void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int width, int height, int angle) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return;
        }
        canvas.save();
        canvas.rotate(angle, x, y);
        // The bitmap is stretched to exactly width by height with filtering, so its aspect ratio
        // is not kept.
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), x, y, null);
        canvas.restore();
    }

    public static void drawLine(Canvas canvas, int startX, int startY, int stopX, int stopY, int strokeWidth, int strokeType) {
        // Fill type 0 gives a stroke paint; a stroke width below 1 is drawn as 1.
        canvas.drawLine(startX, startY, stopX, stopY, paint(strokeWidth, 0, 0, 0));
    }

    public static void drawLine(Canvas canvas, int startX, int startY, int stopX, int stopY, int strokeWidth, int dashLength, int dashGap, int strokeType) {
        // The dash pattern takes effect only when dashLength is above 0.
        canvas.drawLine(startX, startY, stopX, stopY, paint(strokeWidth, dashLength, dashGap, 0));
    }

    public static void drawCircle(Canvas canvas, int centerX, int centerY, int radiusX, int radiusY, int strokeType) {
        drawCircle(canvas, centerX, centerY, radiusX, radiusY, 0, 0, strokeType);
    }

    public static void drawCircle(Canvas canvas, int centerX, int centerY, int radiusX, int radiusY, int dashLength, int dashGap, int strokeType) {
        // The circle is always drawn with stroke width 1, and strokeType acts as the fill type, so
        // 1 fills it. For example, centre 50,50 with radii 20 and 10 gives the box 30,40 to 70,60.
        canvas.drawOval(new RectF(centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY), paint(1, dashLength, dashGap, strokeType));
    }

    public static void drawOval(Canvas canvas, int left, int top, int right, int bottom, int strokeWidth, int angle, int fillType) {
        drawOval(canvas, left, top, right, bottom, strokeWidth, 0, 0, angle, fillType);
    }

    public static void drawOval(Canvas canvas, int left, int top, int right, int bottom, int strokeWidth, int dashLength, int dashGap, int angle, int fillType) {
        canvas.save();
        canvas.rotate(angle, left, top);
        canvas.drawOval(new RectF(left, top, right, bottom), paint(strokeWidth, dashLength, dashGap, fillType));
        canvas.restore();
    }

    public static void drawRectangle(Canvas canvas, int left, int top, int right, int bottom, int strokeWidth, int angle, int fillType) {
        drawRectangle(canvas, left, top, right, bottom, strokeWidth, 0, 0, angle, fillType);
    }

    public static void drawRectangle(Canvas canvas, int left, int top, int right, int bottom, int strokeWidth, int dashLength, int dashGap, int angle, int fillType) {
        canvas.save();
        canvas.rotate(angle, left, top);
        canvas.drawRect(left, top, right, bottom, paint(strokeWidth, dashLength, dashGap, fillType));
        canvas.restore();
    }

    public static void drawRoundRect(Canvas canvas, int left, int top, int right, int bottom, int radius, int strokeWidth, int angle, int fillType) {
        drawRoundRect(canvas, left, top, right, bottom, radius, strokeWidth, 0, 0, angle, fillType);
    }

    public static void drawRoundRect(Canvas canvas, int left, int top, int right, int bottom, int radius, int strokeWidth, int dashLength, int dashGap, int angle, int fillType) {
        canvas.save();
        canvas.rotate(angle, left, top);
        // The same radius rounds the corners in both x and y.
        canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, paint(strokeWidth, dashLength, dashGap, fillType));
        canvas.restore();
    }

    public static void drawText(Canvas canvas, String text, int left, int top, int width, int height, int fontSize, int lineSpacing, float letterSpacing, byte justify, int align, int angle, boolean wordwrap, String fontFamily) {
        drawText(canvas, text, left, top, width, height, fontSize, lineSpacing, letterSpacing, justify, align, angle, wordwrap,
                fontFamily == null ? Typeface.DEFAULT : Typeface.create(fontFamily, Typeface.NORMAL));
    }

    /**
     * Lays the text out in the box left, top, width, height; justify 1 centres and 2 right-aligns
     * each line; without wordwrap the text stays on one line.
     */
    public static void drawText(Canvas canvas, String text, int left, int top, int width, int height, int fontSize, int lineSpacing, float letterSpacing, byte justify, int align, int angle, boolean wordwrap, Typeface typeface) {
        // A height of 0 is allowed, because the clip below uses the laid-out text height whenever
        // that is larger.
        if (text == null || width <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setTypeface(typeface);
        paint.setLetterSpacing(letterSpacing);
        Layout.Alignment alignment = justify == 1 ? Layout.Alignment.ALIGN_CENTER
                : justify == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        // Without wordwrap, the layout is widened to the measured text so StaticLayout does not
        // break the line, though explicit line breaks still start new lines. For example, text
        // measuring 180.3 dots in a 120-dot box gets a 181-dot layout, and the clip keeps only its
        // first 120 dots.
        int layoutWidth = wordwrap ? width : Math.max(width, (int) Math.ceil(paint.measureText(text)));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth)
                .setAlignment(alignment)
                .setLineSpacing(lineSpacing, 1f)
                .build();
        canvas.save();
        canvas.rotate(angle, left, top);
        // Clipping after the rotation makes the clip turn with the text. Only the width limits the
        // text here; the height never cuts it shorter than its layout.
        canvas.clipRect(left, top, left + width, top + Math.max(height, layout.getHeight()));
        // StaticLayout draws from the origin, so the canvas is moved to the box corner after
        // clipping.
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restore();
    }

    private static Paint paint(int strokeWidth, int dashLength, int dashGap, int fillType) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // A stroke width below 1 becomes 1, so a zero-width line is still drawn one dot wide.
        paint.setStrokeWidth(Math.max(1, strokeWidth));
        paint.setStyle(fillType == 1 ? Paint.Style.FILL : Paint.Style.STROKE);
        if (dashLength > 0) {
            // The dash pattern is drawn for dashLength dots, then left empty for the gap (at least
            // 1 dot), starting at phase 0.
            paint.setPathEffect(new DashPathEffect(new float[]{dashLength, Math.max(1, dashGap)}, 0));
        }
        return paint;
    }
}
