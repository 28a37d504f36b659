/*
 * Stand-in for zpSDK.zpSDK.zpBluetoothPrinter, the device API of the vendor's zpSDK library (not
 * served anywhere). Only the members the SDK calls exist, under the short names it calls them by.
 * A printer is not rebuilt here: a page is written to the open socket as a plain raster (width
 * and height, high byte first, then the rows, one bit per dot, 1 prints).
 */
package zpSDK.zpSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class zpBluetoothPrinter implements PrinterInterface {

    /** Adapter, device, streams, socket and connected flag of the one open link. */
    public static BluetoothAdapter b;
    public static BluetoothDevice c;
    public static OutputStream d;
    public static InputStream e;
    public static BluetoothSocket f;
    public static boolean g;

    /** Serial port profile service. */
    public UUID a = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public int density = 3;

    public zpBluetoothPrinter(Context context) {
    }

    /** Print density 1 to 5. */
    public void c(int density) {
        this.density = density;
    }

    /** Prints the part x, y, width, height of the bitmap; rotation 90 or 270 turns it. */
    public boolean b(Bitmap bitmap, int x, int y, int width, int height, int mode, int rotation) {
        if (!g || d == null) {
            return false;
        }
        boolean turned = rotation == 90 || rotation == 270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        int rowBytes = (outWidth + 7) / 8;
        byte[] data = new byte[4 + rowBytes * outHeight];
        data[0] = (byte) (outWidth >> 8);
        data[1] = (byte) outWidth;
        data[2] = (byte) (outHeight >> 8);
        data[3] = (byte) outHeight;
        for (int row = 0; row < outHeight; row++) {
            for (int col = 0; col < outWidth; col++) {
                int px = turned ? x + row : x + col;
                int py = turned ? y + height - 1 - col : y + row;
                int color = bitmap.getPixel(px, py);
                if (Color.alpha(color) > 127 && Color.red(color) + Color.green(color) + Color.blue(color) < 384) {
                    data[4 + row * rowBytes + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
        }
        try {
            d.write(data);
            d.flush();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
