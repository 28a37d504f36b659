package com.melbebex.www.jcprintersdk.printer;

/**
 * One page ready for the printer: the row frames in groups of up to 200 rows, plus what the
 * page was built from.
 */
public class PrintPage {

    /**
     * Rows and dots per row of the printed image.
     */
    public int pageHeight;
    public int pageWidth;
    /**
     * The image the rows were built from, one byte per dot (0 prints).
     */
    public byte[] data;
    public LineGroup[] lineGroups = new LineGroup[0];
    /**
     * Label size in millimetres and page rotation in degrees.
     */
    public double labelWidth;
    public double labelHeight;
    public int rotation;
    /**
     * RFID data written after each copy, by page orientation; null when the page has none.
     */
    public byte[] rfidData;
    public byte[] rotatedRfidData;

    /**
     * Row frames that the printer acknowledges together.
     */
    public static class LineGroup {
        public LineData[] lines;

        public LineGroup(LineData[] lines) {
            this.lines = lines;
        }
    }

    /**
     * One row frame (it may stand for several equal rows).
     */
    public static class LineData {
        public byte[] data;

        public LineData(byte[] data) {
            this.data = data;
        }
    }
}
