package com.melbebex.www.jcprintersdk.util;

public class UnitConversionUtil {

    /**
     * @return the length of px dots in millimetres at dotsPerMm dots per millimetre
     */
    public static double pix2mm(int px, int dotsPerMm) {
        return (double) px / dotsPerMm;
    }
}
