/*
 * Static helpers that convert between ints, bytes and their hex or binary text, compute MD5
 * digests, map RFID hex strings to bytes, and reduce bitmaps to black-and-white pixels or packed
 * bits. The methods share no state. getString(byte[]) calls getString(String), which calls
 * getStrList, which calls substring: together they cut a string into 8-character groups, padding a
 * short final group with leading zeros. The hex helpers all force two digits per byte by OR-ing
 * with 0xFFFFFF00 and keeping the last two characters.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: Byte字节工具类
 */
public class ByteUtil {

    public static final int SPLIT_LENGTH = 8;

    /**
     * int 转4个字节
     *
     * @param i
     * @return
     */
    public static byte[] int2ByteArray(int i) {
        // Big-endian order: 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
        byte[] result = new byte[4];

        result[0] = (byte) ((i >> 24) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[3] = (byte) (i & 0xFF);
        return result;
    }

    /**
     * 字节数组转INT
     *
     * @param byteNum
     * @return
     */
    public static int byteArray2Int(byte[] byteNum) {
        if (byteNum == null) return 0;
        int ret = 0;
        // Reads at most the last four bytes as a big-endian value, so {0x01, 0x02} gives 258 and
        // any earlier bytes are ignored; an empty array gives 0.
        for (int i = 0; i < Math.min(4, byteNum.length); i++) {
            ret += (byteNum[byteNum.length - 1 - i] & 0xFF) << i * 8;
        }
        return ret;
    }


    /**
     * 获取每个字节对应二进制字符串
     *
     * @param b 字节数组
     * @return 字节对应的二进制字符串
     */
    public static String conver2HexStr(byte[] b) {

        //得到一个空的字符串缓冲区
        StringBuffer sb = new StringBuffer();

        // Each byte becomes exactly eight characters: 5 gives "101", padded to "     101" and then
        // to "00000101". A null array throws NullPointerException here.
        for (int i = 0; i < b.length; i++) {

            //原理：＆运算，两位都为1才为1

            //将高24位置0
            int value = b[i] & 0x000000FF;

            //转换成二进制字符串
            String hexString = Integer.toBinaryString(value);

            //转换后的二进制字符串可能不足8位
            String pattern = "%8s";
            hexString = String.format(pattern, hexString);

            //将二进制字符串中间的空格符替换成0
            hexString = hexString.replace(' ', '0');

            //添加到StringBuffer
            sb.append(hexString);
        }

        return sb.toString();

    }


    /**
     * 将字符串以8(字节)为规则进行分割
     *
     * @param blLen 字符串
     * @param len   转换成8为字节的个数
     * @return 分割后的字符串list
     */
    public static List<String> getStrList(String blLen, int len) {
        List<String> strs = new ArrayList<>();
        // Asks for len groups of 8; a group starting past the end of the string comes back null
        // from substring.
        for (int i = 0; i < len; i++) {
            String email = substring(blLen, i * 8, ((i + 1) * 8));
            strs.add(email);
        }
        return strs;
    }

    /**
     * Example: substring("10110", 0, 8) finds end past the length and returns "00010110"; when
     * begin equals the length the remainder is empty and the result is "00000000".
     */
    public static String substring(String email, int begin, int end) {
        int length = email.length();
        // 如果范围超出当前字符串长度，就直接返回null
        if (begin > length)
            return null;
        // end值超过长度后，截取到最后一个字符，并在前面补0至8位
        if (end <= length) {
            return email.substring(begin, end);
        } else {
            StringBuilder strb = new StringBuilder(email.substring(begin, length));
            // The bound recomputes the remaining piece, whose length does not change, so exactly 8
            // minus that length zeros are inserted.
            for (int i = 0; i < 8 - email.substring(begin, length).length(); i++) {
                strb.insert(0, "0");
            }
            return strb.toString();
        }
    }


    /**
     * 将二进制字符串按照8位一段截取, 并转换成整型数据
     *
     * @param b 字节数组
     * @return 8位一段截取的二维整型数据
     */
    public static List<Integer> getString(byte[] b) {

        StringBuilder sb = new StringBuilder();

        //依次拼接b数组中的每个字节
        for (byte value : b) {
            // Each byte is appended as its signed decimal text, so 1 adds "1" and -1 adds "-1";
            // parseInt with radix 2 below throws NumberFormatException on any group with other
            // digits.
            sb.append(value);
        }

        //按照8个二进制数（1字节）为1组，获取有多少个字节组
        List<String> bytesStr = getString(sb.toString());

        //定义list数组，存放字节数组
        List<Integer> list = new ArrayList<>();

        //遍历bytesStr里面的二进制字符串
        for (int i = 0, length = bytesStr.size(); i < length; i++) {
            //转成整型数字
            Integer integer = Integer.parseInt(bytesStr.get(i), 2);

            list.add(integer);

        }
        return list;
    }

    /**
     * 将二进制字符串按照8位一段截取
     *
     * @param blStrs 二进制字符串
     * @return 8位一段截取的二维数据
     */
    public static List<String> getString(String blStrs) {
        //按照8个字节1组获取总可以按照的组数
        int len = blStrs.length() / 8;
        //获取分割成字节所多余的二进制字符串
        if (blStrs.length() % 8 != 0) {
            // Rounds up so a trailing partial group is kept; e.g. 17 characters give 3 groups.
            len = len + 1;
        }
        return getStrList(blStrs, len);
    }

    public static String toHex(byte... arg) {

        StringBuilder sb = new StringBuilder();

        //判断参数是否为空，为空返回空字符串
        if (arg == null) {
            return sb.append("").toString();

        }

        //操作参数
        for (byte b : arg
        ) {
            // The OR fills the upper bits so toHexString always yields eight digits and
            // substring(6) keeps the last two: 0x0A gives "ffffff0a" and then "0a". A null
            // argument gives "".
            int temp = b & 0xff;

            //将10进制转换成16进制字符串
            String hexString = Integer.toHexString(temp | 0xFFFFFF00).substring(6);
            sb.append(hexString);
        }
        return sb.toString();
    }


    public static String toHexLog(byte[] arg) {
        StringBuilder sb = new StringBuilder();
        //判断参数是否为空，或者没有值，返回空字符串
        if (arg == null || arg.length == 0) {
            return sb.append("").toString();
        }

        //第一个 前面不加 ,

        String temp;

        // Same two-digit formatting with a "0x" prefix and ", " separators: {1, 255} gives "0x01,
        // 0xff". Null or empty input gives "".
        temp = Integer.toHexString(arg[0] & 0xff | 0xFFFFFF00).substring(6);

        sb.append(new StringBuilder("0x").append(temp).toString());


        //操作参数
        for (int i = 1; i < arg.length; i++) {
            temp = Integer.toHexString(arg[i] & 0xff | 0xFFFFFF00).substring(6);

            sb.append(", ");
            sb.append("0x" + temp);
        }

        return sb.toString();
    }

    /**
     * byte转Int方法
     *
     * @param b
     * @return
     */
    public static int byte2int(byte b) {
        // Masking drops sign extension, so -1 becomes 255.
        return b & 0xFF;
    }

    /**
     * 将整数转换为对应的十六进制字节数组
     *
     * @param b
     * @return
     */
    public static byte[] getHexByOctal(int b) {

        // Example: 4660 gives "1234" and then {0x12, 0x34}; 256 gives "100", padded to "0100", and
        // then {0x01, 0x00}. Negative values yield eight hex digits and so four bytes.
        String hexString = Integer.toHexString(b);

        //得到一个空的字符串缓冲区
        StringBuffer sb = new StringBuffer();

        //长度为奇数时前面补0
        String temp;
        if ((hexString.length() % 2) != 0) {
            temp = "0" + hexString;
            sb.append(temp);
            hexString = sb.toString();
        }

        String s = hexString;
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));
        }

        return baKeyword;
    }


    public static byte[] getMd5(byte[] buffer) throws NoSuchAlgorithmException {

        // MessageDigest MD5 always produces a 16-byte digest; buffer must be non-null.
        MessageDigest md = MessageDigest.getInstance("MD5");

        md.update(buffer, 0, buffer.length);

        byte[] bytes = md.digest();

        return bytes;

    }

    /**
     * 字节转RFID字符串
     */
    public static String convertRFIDBytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // toHexString adds no leading zero, so 0x0A contributes "a" while 0xAB contributes
            // "ab".
            sb.append(Integer.toHexString(byte2int(b)));
        }
        return sb.toString();
    }


    /**
     * RFID字符串转字节
     */
    public static byte[] convertRFIDStringToBytes(@NonNull String value) {
        // The length must be a multiple of 4 and below 256; "abcd" gives {0xAB, 0xCD}, and "ff"
        // pairs become -1 through byteValue. Non-hex characters also throw NumberFormatException
        // from Integer.valueOf.
        if (value.length() % 4 != 0) {
            throw new NumberFormatException();
        }
        if (value.length() >= 256) {
            throw new NumberFormatException();
        }
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < value.length(); ) {
            String item = value.substring(i, i + 2);
            bytes[i / 2] = Integer.valueOf(item, 16).byteValue();
            i = i + 2;
        }
        return bytes;
    }

    /**
     * 将bitmap二值化
     *
     * @param bmp
     * @return
     */
    public static Bitmap getBinaryzationBitmap(Bitmap bmp) {
        // 得到图形的宽度和长度
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // 创建二值化图像
        Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        int dst[][] = new int[width][height];
        // 依次循环，对图像的像素进行处理
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // 得到当前像素的值
                int col = bitmap.getPixel(i, j);
                // 得到alpha通道的值
                int alpha = col & 0xFF000000;
                // 得到图像的像素RGB的值
                int red = (col & 0x00FF0000) >> 16;
                int green = (col & 0x0000FF00) >> 8;
                int blue = col & 0x000000FF;
                // 用公式X = 0.3×R+0.59×G+0.11×B计算出X代替原来的RGB
                int gray = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                // 对图像进行二值化处理
                if (gray <= 95) {
                    gray = 0;
                } else {
                    gray = 255;
                }

                // The original alpha bits are kept; only RGB is replaced by 0 or 255.
                int newColor = alpha | (gray << 16) | (gray << 8) | gray;
                dst[i][j] = newColor;
            }
        }

        //通过位置将像素点画出来
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                bitmap.setPixel(i, j, dst[i][j]);
            }
        }
        return bitmap;
    }


    public static byte pixelsToByte(int[] pixels) {

        if (pixels.length != 8) {

            throw new IllegalArgumentException("number of pixels must be 8");

        }

        byte b = 0;

        for (int pixel : pixels) {

            // Each shift moves earlier pixels toward the high bit, so pixels[0] ends up as bit 7.
            // Only exactly opaque white 0xFFFFFFFF sets a 1, and eight whites give 0xFF (-1).
            b = (byte) (b << 1); // shift to left by 1 bit

            b = pixel == 0xFFFFFFFF ? (b |= 1) : (b |= 0);

        }

        return b;

    }
}
