package com.melbebex.www.jcprintersdk.printer;

import com.melbebex.www.jcprintersdk.DataFrame;

import java.util.ArrayList;

/**
 * Turns a page image into the row frames sent to the printer.
 * <p>
 * A blank row run is 0x55 0x55 0x84 0x03, row high, row low, count, check, 0xAA 0xAA. A printed
 * row is 0x55 0x55 0x85, length, row high, row low, the dots printed in each third of the head,
 * count, the row bits (most significant bit first, 1 prints), check, 0xAA 0xAA. Count is how many
 * equal rows the frame stands for; the printer also paces on it (B16PrintTask.getWaitTime reads it
 * at offset 6 or 9).
 */
public class PageDataBuilder {

    private static final byte BLANK_ROWS = (byte) 0x84;
    private static final byte PRINT_ROWS = (byte) 0x85;

    /**
     * @param data        one byte per dot, row by row; 0 prints
     * @param width       dots per row in data
     * @param height      rows in data
     * @param groupHeight rows per acknowledged group
     * @param headWidth   dots across the print head; the image is centred on it
     * @param reverse     mirror each row
     * @param compress    send equal neighbouring rows as one frame
     */
    public static PrintPage build(byte[] data, int width, int height, int groupHeight, int headWidth, boolean reverse, boolean compress) {
        // Rows are padded to whole bytes: a 384-dot head gives 48 bytes and a 390-dot head gives
        // 49.
        int rowBytes = (headWidth + 7) / 8;
        // Example: a 300-dot image on a 384-dot head starts at dot 42. An image wider than the
        // head is not shifted.
        int offset = Math.max(0, (headWidth - width) / 2);
        ArrayList<ArrayList<byte[]>> groups = new ArrayList<>();
        ArrayList<byte[]> lines = new ArrayList<>();
        byte[] lastRow = null;
        int lastStart = 0;
        int count = 0;
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[rowBytes];
            // Columns beyond headWidth are dropped. With reverse set, the dropped ones are the
            // image's leftmost columns.
            for (int x = 0; x < width && x + offset < headWidth; x++) {
                int index = y * width + (reverse ? width - 1 - x : x);
                // Data that is too short leaves the missing dots blank instead of throwing.
                if (index < data.length && data[index] == 0) {
                    int dot = x + offset;
                    // Bits run most significant first: dot 10 sets bit 0x20 of byte 1.
                    row[dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
            boolean groupStart = y % groupHeight == 0;
            // A group always opens a new frame, so no frame spans two groups. The count stops at
            // 255 because it is sent as one byte.
            if (lastRow != null && compress && !groupStart && count < 255 && java.util.Arrays.equals(row, lastRow)) {
                count++;
                continue;
            }
            if (lastRow != null) {
                // The finished run is written before the group is closed, so it stays in the group
                // where it began.
                lines.add(createRows(lastStart, count, lastRow, headWidth));
            }
            // lines is empty here only at row 0, so no empty group is ever added.
            if (groupStart && !lines.isEmpty()) {
                groups.add(lines);
                lines = new ArrayList<>();
            }
            lastRow = row;
            lastStart = y;
            count = 1;
        }
        // This flushes the last run and group. A height of 0 gives a page with no groups.
        if (lastRow != null) {
            lines.add(createRows(lastStart, count, lastRow, headWidth));
        }
        if (!lines.isEmpty()) {
            groups.add(lines);
        }
        PrintPage page = buildPage(groups);
        page.pageWidth = width;
        page.pageHeight = height;
        page.data = data;
        return page;
    }

    /**
     * Frame for count blank rows starting at the row given high byte, low byte.
     */
    public static byte[] createBlankLine(int count, byte rowHigh, byte rowLow) {
        // count must be between 1 and 255 because it is sent as one byte.
        return frame(BLANK_ROWS, new byte[]{rowHigh, rowLow, (byte) count});
    }

    public static PrintPage buildPage(ArrayList<ArrayList<byte[]>> groups) {
        PrintPage page = new PrintPage();
        page.lineGroups = new PrintPage.LineGroup[groups.size()];
        for (int g = 0; g < groups.size(); g++) {
            ArrayList<byte[]> lines = groups.get(g);
            PrintPage.LineData[] lineData = new PrintPage.LineData[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                lineData[i] = new PrintPage.LineData(lines.get(i));
            }
            page.lineGroups[g] = new PrintPage.LineGroup(lineData);
        }
        return page;
    }

    /**
     * @return blank rows above the first printed dot; the whole height when nothing prints
     */
    public static int getTopMargin(byte[] data, int width) {
        // The height is data.length / width, so a trailing partial row is ignored, and a width of
        // 0 gives 0.
        int height = width == 0 ? 0 : data.length / width;
        for (int y = 0; y < height; y++) {
            if (!isBlankRow(data, width, y)) {
                return y;
            }
        }
        return height;
    }

    /**
     * @return blank rows below the last printed dot; the whole height when nothing prints
     */
    public static int getBottomMargin(byte[] data, int width) {
        int height = width == 0 ? 0 : data.length / width;
        for (int y = height - 1; y >= 0; y--) {
            if (!isBlankRow(data, width, y)) {
                // Example: a height of 100 with the last printed row at 89 gives 10.
                return height - 1 - y;
            }
        }
        return height;
    }

    private static boolean isBlankRow(byte[] data, int width, int y) {
        for (int x = 0; x < width; x++) {
            if (data[y * width + x] == 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] createRows(int start, int count, byte[] row, int headWidth) {
        boolean blank = true;
        int[] thirds = new int[3];
        for (int dot = 0; dot < headWidth; dot++) {
            if ((row[dot / 8] & (0x80 >> (dot % 8))) != 0) {
                blank = false;
                // On a 384-dot head the thirds are dots 0–127, 128–255 and 256–383. min keeps the
                // index inside the array, and each count is capped at 255 to fit a byte.
                int third = Math.min(2, dot * 3 / headWidth);
                thirds[third] = Math.min(255, thirds[third] + 1);
            }
        }
        if (blank) {
            // A row with no dots becomes a blank-run frame, which carries no row bits.
            return createBlankLine(count, (byte) (start / 256), (byte) (start % 256));
        }
        byte[] payload = new byte[6 + row.length];
        // The row number is sent high byte first; start 300 goes out as 0x01 0x2C.
        payload[0] = (byte) (start / 256);
        payload[1] = (byte) (start % 256);
        payload[2] = (byte) thirds[0];
        payload[3] = (byte) thirds[1];
        payload[4] = (byte) thirds[2];
        payload[5] = (byte) count;
        System.arraycopy(row, 0, payload, 6, row.length);
        return frame(PRINT_ROWS, payload);
    }

    private static byte[] frame(byte command, byte[] payload) {
        return new DataFrame(command, payload).toBytes();
    }
}
