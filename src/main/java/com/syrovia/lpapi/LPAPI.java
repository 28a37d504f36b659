package com.syrovia.lpapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;

import com.syrovia.data.DataPacket;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;

/**
 * Label printing on a Detong printer: a job is a page in millimetres that bitmaps are drawn on
 * (c), and b sends the page to the printer with the print options.
 */
public class LPAPI {

    /**
     * Receives the state changes, print results and discoveries that DzPrinter passes on.
     */
    public interface Callback {

        void onProgressInfo(IDzPrinter.ProgressInfo info, Object addInfo);

        void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info);

        void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state);

        void onPrintProgress(IDzPrinter.PrinterAddress address, Object addInfo, IDzPrinter.PrintProgress progress, Object detail);
    }

    /**
     * The printer (a DzPrinter).
     */
    public final IDzPrinter a;
    private Bitmap page;

    public LPAPI(Callback callback) {
        a = new DzPrinter(callback);
    }

    private DzPrinter printer() {
        return (DzPrinter) a;
    }

    public boolean isPrinterOpened() {
        return printer().isConnected();
    }

    public void closePrinter() {
        printer().close();
    }

    /**
     * Stops the job the printer is working on.
     */
    public void cancel() {
        printer().send(new DataPacket(DzPrinter.CMD_CANCEL, new byte[0]));
        printer().setPrinting(false);
    }

    /**
     * Starts a blank page of width x height millimetres; rotation 90 or 270 turns it.
     */
    public boolean startJob(int width, int height, int rotation) {
        // o holds the dpi the printer reported. At 203 dpi, round(7.99) gives 8 dots per mm. The
        // floor of 1 keeps a dpi of 0 from giving an empty page.
        int dotsPerMm = Math.max(1, Math.round(d().o / 25.4f));
        boolean turned = rotation == 90 || rotation == 270;
        // 50 x 30 mm at 8 dots per mm gives 400 x 240 dots, or 240 x 400 when turned. A zero or
        // negative size gives a 1-dot side.
        int pageWidth = Math.max(1, (turned ? height : width) * dotsPerMm);
        int pageHeight = Math.max(1, (turned ? width : height) * dotsPerMm);
        // Replaces any earlier page, whether or not endJob ran.
        page = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        return true;
    }

    public boolean endJob() {
        page = null;
        return true;
    }

    /**
     * Draws the bitmap into the box x, y, width, height (millimetres) of the page.
     */
    public boolean c(Bitmap bitmap, int x, int y, int width, int height) {
        if (page == null || bitmap == null) {
            return false;
        }
        int dotsPerMm = Math.max(1, Math.round(d().o / 25.4f));
        // The bitmap is scaled to fill the box. Any part outside the page is clipped by the
        // canvas.
        new Canvas(page).drawBitmap(bitmap, null, new Rect(x * dotsPerMm, y * dotsPerMm, (x + width) * dotsPerMm, (y + height) * dotsPerMm), null);
        return true;
    }

    /**
     * Sends the page with the options GAP_TYPE and PRINT_DENSITY (absent: the printer's own).
     */
    public boolean b(Bundle options) {
        // The page is read once, so the whole send uses one bitmap even if endJob runs meanwhile.
        Bitmap current = page;
        if (current == null || !isPrinterOpened()) {
            return false;
        }
        int width = current.getWidth();
        int height = current.getHeight();
        // An absent option is sent as 0xff, which leaves the printer's own setting.
        byte gap = (byte) options.getInt("GAP_TYPE", 0xff);
        byte density = (byte) options.getInt("PRINT_DENSITY", 0xff);
        DzPrinter printer = printer();
        printer.setPrinting(true);
        // Sizes go big-endian in 2 bytes, so a side over 65535 dots wraps.
        if (!printer.send(new DataPacket(DzPrinter.CMD_PAGE_START, new byte[]{(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height, gap, density}))) {
            printer.setPrinting(false);
            return false;
        }
        // Rounds up. A 385-dot row needs 49 bytes, and the unused low bits of the last byte stay
        // 0.
        int rowBytes = (width + 7) / 8;
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[2 + rowBytes];
            row[0] = (byte) (y >> 8);
            row[1] = (byte) y;
            for (int x = 0; x < width; x++) {
                int color = current.getPixel(x, y);
                // A pixel whose red + green + blue is under 384, about half of 3 x 255, prints as
                // a dot.
                if (Color.red(color) + Color.green(color) + Color.blue(color) < 384) {
                    // x 0 sets 0x80 of the first byte, and x 9 sets 0x40 of the second.
                    row[2 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            // A failed row ends the call and clears the printing state.
            if (!printer.send(new DataPacket(DzPrinter.CMD_ROW, row))) {
                printer.setPrinting(false);
                return false;
            }
        }
        // Printing stays set until the printer reports the page with 0x90 or cancel runs.
        return printer.send(new DataPacket(DzPrinter.CMD_PAGE_END, new byte[0]));
    }

    /**
     * @return the details the printer reported when it connected
     */
    public IDzPrinter.PrinterInfo d() {
        return printer().printerInfo;
    }
}
