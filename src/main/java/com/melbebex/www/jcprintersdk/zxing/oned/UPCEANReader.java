package com.melbebex.www.jcprintersdk.zxing.oned;

import com.google.zxing.FormatException;

/**
 * The UPC/EAN check digit, which zxing keeps package-private in its own UPCEANReader.
 */
public final class UPCEANReader {

    /**
     * @param s the digits without the check digit
     * @return the check digit that makes the weighted sum (3 for every other digit from the right,
     * starting with the last, otherwise 1) a multiple of 10
     * @throws FormatException when s holds anything but digits
     */
    public static int getStandardUPCEANChecksum(CharSequence s) throws FormatException {
        int sum = 0;
        for (int i = s.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                throw FormatException.getFormatInstance();
            }
            sum += digit * weight;
        }
        return (10 - sum % 10) % 10;
    }
}
