/*
 * Stand-in for com.jingchen.jcimagesdk.JcImageSdkApi, the vendor's native label renderer (a .so
 * library, not served anywhere). It is a plain stand-in: the drawing calls collect elements, and
 * a label is rendered as its elements' boxes filled black, one byte per dot as a grey level (0
 * prints, 0xFF is blank), which is the form the SDK's page builder takes. Only the members the SDK
 * calls exist.
 */
package com.jingchen.jcimagesdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class JcImageSdkApi {

    private static JSONObject board;

    public static int initImageProcessingDefault(String key, String path) {
        return 0;
    }

    public static void InitDrawingBoard(float width, float height, int rotate, String font) {
        board = new JSONObject();
        try {
            board.put("width", width).put("height", height).put("rotate", rotate).put("elements", new JSONArray());
        } catch (JSONException ignored) {
        }
    }

    public static void DrawLableText(float x, float y, float width, float height, String value, String fontFamily, float fontSize, int rotate, int textAlignHorizontal, int textAlignVertical, int lineMode, float letterSpacing, float lineSpacing, boolean[] fontStyle) {
        addElement("text", x, y, width, height, value);
    }

    public static void DrawLableBarCode(float x, float y, float width, float height, int codeType, String value, float fontSize, int rotate, int textHeight, int textPosition) {
        addElement("barCode", x, y, width, height, value);
    }

    public static void DrawLableQrCode(float x, float y, float width, float height, String value, int codeType, int rotate) {
        addElement("qrCode", x, y, width, height, value);
    }

    public static void DrawLableImage(String imageData, float x, float y, float width, float height, int rotate, int imageProcessingType, float imageProcessingValue) {
        addElement("image", x, y, width, height, "");
    }

    public static void DrawLableLine(float x, float y, float width, float height, int lineType, int rotate, float[] dashWidth) {
        addElement("line", x, y, width, height, "");
    }

    public static void DrawLableGraph(float x, float y, float width, float height, int graphType, int rotate, float cornerRadius, float lineWidth, int lineType, float[] dashWidth) {
        addElement("graph", x, y, width, height, "");
    }

    public static byte[] GenerateLableJson() {
        return board == null ? null : board.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Renders the label JSON ({"elements":[{"x","y","width","height"} in millimetres]}) at the
     * size and scale given in printerImageProcessingInfo (width, height in millimetres,
     * printMultiple dots per millimetre, orientation, imageCrop [top, left, bottom, right] dots).
     */
    public static ImageParam generatePrintData(String labelJson, String printInfo) {
        try {
            JSONObject info = new JSONObject(printInfo).getJSONObject("printerImageProcessingInfo");
            double scale = info.optDouble("printMultiple", 8);
            int width = (int) Math.round(info.getDouble("width") * scale);
            int height = (int) Math.round(info.getDouble("height") * scale);
            int orientation = info.optInt("orientation", 0);
            JSONArray crop = info.optJSONArray("imageCrop");
            int top = crop == null ? 0 : crop.optInt(0);
            int left = crop == null ? 0 : crop.optInt(1);
            int bottom = crop == null ? 0 : crop.optInt(2);
            int right = crop == null ? 0 : crop.optInt(3);
            byte[] label = new byte[width * height];
            java.util.Arrays.fill(label, (byte) 0xff);
            JSONArray elements = new JSONObject(labelJson).optJSONArray("elements");
            for (int i = 0; elements != null && i < elements.length(); i++) {
                JSONObject element = elements.getJSONObject(i);
                int x0 = (int) Math.round(element.optDouble("x") * scale);
                int y0 = (int) Math.round(element.optDouble("y") * scale);
                int x1 = Math.min(width, x0 + (int) Math.round(element.optDouble("width") * scale));
                int y1 = Math.min(height, y0 + (int) Math.round(element.optDouble("height") * scale));
                for (int y = Math.max(0, y0); y < y1; y++) {
                    for (int x = Math.max(0, x0); x < x1; x++) {
                        label[y * width + x] = 0;
                    }
                }
            }
            boolean turned = orientation == 90 || orientation == 270;
            int turnedWidth = turned ? height : width;
            int turnedHeight = turned ? width : height;
            int outWidth = turnedWidth - left - right;
            int outHeight = turnedHeight - top - bottom;
            if (outWidth <= 0 || outHeight <= 0) {
                return null;
            }
            ImageParam param = new ImageParam();
            param.width = outWidth;
            param.height = outHeight;
            param.channels = 1;
            param.data = new byte[outWidth * outHeight];
            for (int y = 0; y < outHeight; y++) {
                for (int x = 0; x < outWidth; x++) {
                    int tx = x + left;
                    int ty = y + top;
                    int sx = turned ? ty : tx;
                    int sy = turned ? height - 1 - tx : ty;
                    param.data[y * outWidth + x] = label[sy * width + sx];
                }
            }
            return param;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Preview as an ARGB image of the label boxes.
     */
    public static ImageParam generatePrintPreviewImage(String labelJson, float width, float height, int dpi) {
        String info = "{\"printerImageProcessingInfo\":{\"width\":" + width + ",\"height\":" + height + ",\"printMultiple\":" + (dpi / 25.4) + "}}";
        ImageParam dots = generatePrintData(labelJson, info);
        if (dots == null) {
            return null;
        }
        ImageParam preview = new ImageParam();
        preview.width = dots.width;
        preview.height = dots.height;
        preview.channels = 4;
        preview.data = new byte[dots.data.length * 4];
        for (int i = 0; i < dots.data.length; i++) {
            byte value = dots.data[i];
            preview.data[i * 4] = value;
            preview.data[i * 4 + 1] = value;
            preview.data[i * 4 + 2] = value;
            preview.data[i * 4 + 3] = (byte) 0xff;
        }
        return preview;
    }

    /**
     * Whites out the margins (dots) of a Base64 image and returns it as Base64 text.
     */
    public static byte[] imageMarginPro(String base64, int top, int right, int bottom, int left) {
        Bitmap bitmap = decode(base64);
        if (bitmap == null) {
            return null;
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, copy.getWidth(), top, paint);
        canvas.drawRect(0, copy.getHeight() - bottom, copy.getWidth(), copy.getHeight(), paint);
        canvas.drawRect(0, 0, left, copy.getHeight(), paint);
        canvas.drawRect(copy.getWidth() - right, 0, copy.getWidth(), copy.getHeight(), paint);
        return encode(copy);
    }

    /**
     * Cuts top, left, bottom and right dots off a Base64 image.
     */
    public static byte[] imageCrop(String base64, int top, int left, int bottom, int right) {
        Bitmap bitmap = decode(base64);
        if (bitmap == null || bitmap.getWidth() - left - right <= 0 || bitmap.getHeight() - top - bottom <= 0) {
            return null;
        }
        return encode(Bitmap.createBitmap(bitmap, left, top, bitmap.getWidth() - left - right, bitmap.getHeight() - top - bottom));
    }

    /**
     * One bit per dot, rows in order, most significant bit first; a dot darker than the threshold
     * is 1.
     */
    public static byte[] thresholdImageProcess(String base64, boolean invert, double gamma, int threshold, boolean dither) {
        Bitmap bitmap = decode(base64);
        if (bitmap == null) {
            return null;
        }
        int count = bitmap.getWidth() * bitmap.getHeight();
        byte[] bits = new byte[(count + 7) / 8];
        for (int i = 0; i < count; i++) {
            int color = bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth());
            int grey = Color.alpha(color) < 128 ? 255 : (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
            if ((grey < threshold) != invert) {
                bits[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return bits;
    }

    public static int qrcodeFormatCheck(int type, String content) {
        return content == null || content.isEmpty() ? -1 : 0;
    }

    public static int barcodeFormatCheck(int type, String content) {
        return content == null || content.isEmpty() ? -1 : 0;
    }

    private static void addElement(String type, float x, float y, float width, float height, String value) {
        if (board == null) {
            InitDrawingBoard(0, 0, 0, "");
        }
        try {
            board.getJSONArray("elements").put(new JSONObject().put("type", type).put("x", x).put("y", y)
                    .put("width", width).put("height", height).put("value", value));
        } catch (JSONException ignored) {
        }
    }

    private static Bitmap decode(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encode(out.toByteArray(), Base64.NO_WRAP);
    }
}
