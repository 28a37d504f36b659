/*
 * Cleans up and checks barcode text for the printer's symbologies, selected by the BARCODE_TYPE_*
 * codes. Each symbology has a *FormatCheck method that returns a status code (generally 0 valid, 1
 * wrong length or check digit, 2 bad characters, 3 both, 4 null or blank). Each also has a
 * *ContentFormat method that calls its own check and rebuilds the text according to that status,
 * returning a fixed fallback such as "0" for null or blank input. Shared helpers do the repairs.
 * getFormatString, lengthInterceptStr and getHandlingAbnormalDataStr pad or cut the EAN/UPC digit
 * codes and append a fresh check digit from getCheckNumber. getRegularFormatString, regReplace and
 * codeContentFormat replace disallowed characters with '0' and cut text to 80 characters. No state
 * is kept between calls.
 */
package com.melbebex.www.jcprintersdk.util;

import com.google.zxing.FormatException;
import com.melbebex.www.jcprintersdk.zxing.oned.UPCEANReader;
import com.google.zxing.oned.UPCEReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarCodeUtil {
    /**
     * The type codes run from 20 to 28, but both dispatch switches below repeat them as literals,
     * so a changed constant must also be changed in those case labels.
     */
    public static final int BARCODE_TYPE_CODE128 = 0x14;
    public static final int BARCODE_TYPE_UPC_A = 0x15;
    public static final int BARCODE_TYPE_UPC_E = 0x16;
    public static final int BARCODE_TYPE_EAN8 = 0x17;
    public static final int BARCODE_TYPE_EAN13 = 0x18;
    public static final int BARCODE_TYPE_CODE93 = 0x19;
    public static final int BARCODE_TYPE_CODE39 = 0x1a;
    public static final int BARCODE_TYPE_CODE_BAR = 0x1b;
    public static final int BARCODE_TYPE_ITF25 = 0x1c;

    /**
     * 20 code128, 21 UPC_A, 22 UPC_E, 23 EAN8, 24 EAN13, 25 code93, 26 code39, 27 codebar, 28 ITF25
     *
     * @param barcodeType 条码类型
     * @param content     要格式化的内容
     * @return String
     */
    public static String barcodeContentFormat(int barcodeType, String content) {
        // Unknown types fall through to codeContentFormat, which only cuts the text to 80
        // characters or turns null and blank text into "0".
        switch (barcodeType) {
            case 0x14: // code128
                content = code128ContentFormat(content);
                break;
            case 0x15: // UPC_A
                content = upcAContentFormat(content);
                break;
            case 0x16: // UPC_E
                content = upcEContentFormat(content);
                break;
            case 0x17: // EAN8
                content = ean8ContentFormat(content);
                break;
            case 0x18: // EAN13
                content = ean13ContentFormat(content);
                break;
            case 0x19: // code93
                content = code93ContentFormat(content);
                break;
            case 0x1a: // code39
                content = code39ContentFormat(content);
                break;
            case 0x1b: // codebar
                content = codeBarContentFormat(content);
                break;
            case 0x1c: // ITF25
                content = itf25ContentFormat(content);
                break;
            default: // code
                content = codeContentFormat(content);
                break;
        }
        return content;
    }

    /**
     * 条码格式校验，未知类型返回-1
     *
     * @param barcodeType 条码类型
     * @param content     要校验的内容
     * @return int
     */
    public static int barcodeFormatCheck(int barcodeType, String content) {
        // -1 is returned only when barcodeType matches no case; null content returns 4 before the
        // type is looked at, so unknown types also report 4 for null.
        int b = -1;
        if (content == null) {
            return 4;
        }
        switch (barcodeType) {
            case 0x14: // code128
                b = code128FormatCheck(content);
                break;
            case 0x15: // UPC_A
                b = upcAFormatCheck(content);
                break;
            case 0x16: // UPC_E
                b = upcEFormatCheck(content);
                break;
            case 0x17: // EAN8
                b = ean8FormatCheck(content);
                break;
            case 0x18: // EAN13
                b = ean13FormatCheck(content);
                break;
            case 0x19: // code93
                b = code93FormatCheck(content);
                break;
            case 0x1a: // code39
                b = code39FormatCheck(content);
                break;
            case 0x1b: // codebar
                b = codeBarFormatCheck(content);
                break;
            case 0x1c: // ITF25
                b = itf25FormatCheck(content);
                break;
            default:
                break;
        }
        return b;
    }

    public static String code128ContentFormat(String content) {
        String str = "0";
        // Whitespace-only text counts as blank here and in every check below, and gives the
        // fallback.
        if (content != null && !"".equals(content.trim())) {
            int status = code128FormatCheck(content);
            // Status 1 (more than 80 ASCII characters) is cut to 80; statuses 2 and 3 first turn
            // every character above 127 into '?', e.g. "价12" becomes "?12", and then cut to 80.
            switch (status) {
                case 0:
                    str = content;
                    break;
                case 1:
                    str = codeContentFormat(content);
                    break;
                case 2:
                case 3:
                    str = content;
                    str = codeContentFormat(replaceToString(str, '?'));
                    break;
                default:
                    str = "0";
                    break;
            }
        } else {
            str = "0";
        }
        return str;
    }

    /**
     * 条码校验报错说明：
     * <p>
     * 0: 内容有效 1: 条码ASCII字符长度过长 2: 存在非ASCII字符 3: 存在非ASCII字符，且长度过长 4: 条码内容为null或“”
     * </p>
     *
     * @param content 要校验的内容
     * @return int
     */
    public static int code128FormatCheck(String content) {
        int bl = -1;
        // Blank means null or whitespace only, which yields status 4.
        if (content != null && !"".equals(content.trim())) {
            int length = content.length();
            // After the blank test, length is at least 1, so this branch means more than 80
            // characters; both branches then differ only in whether a character above 127 was
            // seen.
            if (length < 1 || length > 80) {
                boolean containZh = false;
                for (int i = 0; i < length; i++) {
                    if (content.charAt(i) > 127) {
                        containZh = true;
                        break;
                    }
                }
                if (containZh) {
                    bl = 3;
                } else {
                    bl = 1;
                }
            } else {
                boolean containZh = false;
                for (int i = 0; i < length; i++) {
                    if (content.charAt(i) > 127) {
                        containZh = true;
                        break;
                    }
                }
                if (containZh) {
                    bl = 2;
                } else {
                    bl = 0;
                }
            }
        } else {
            bl = 4;
        }
        return bl;
    }

    /**
     * code39 内容格式化,只能打印大写字母、数字、$%+-/.和空白字符
     * content:要格式化的内容
     */
    public static String code39ContentFormat(String content) {
        String str = "0";
        if (content != null && !"".equals(content.trim())) {
            // {1,1} matches one character at a time, so each disallowed character becomes a single
            // '0' and the length is kept, e.g. "ab-1" becomes "00-1"; lower case is never
            // upper-cased.
            String regex = "[^A-Z0-9$%+\\-/.\\s]{1,1}";
            int status = code39FormatCheck(content);
            // getRegularFormatString keeps status 0 text and cuts status 1 text to 80; statuses 2
            // and 3 get the regex replacement first and are then cut to 80.
            str = getRegularFormatString(content, str, status, regex, "0");
        } else {
            str = "0";
        }
        return str;
    }

    /**
     * code39内容校验
     * <p>
     * 0: 内容有效 1: ASCII字符长度过长 2: 含有非大写英文数字 3: 含有非大写英文数字,并且有效ASCII字符长度过长 4: null或者""
     * </p>
     *
     * @param content 要校验的内容
     * @return int
     */
    public static int code39FormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            int bl = -1;
            int length = content.length();
            boolean flag;
            // length == 0 cannot hold after the blank test, so this branch is taken only above 80
            // characters.
            if (length == 0 || length > 80) {
                // matches() needs the whole string to consist of upper-case letters, digits, $ % +
                // - / . or whitespace; a single other character fails it.
                flag = Pattern.compile("[A-Z0-9$%+\\-/.\\s]*").matcher(content).matches();
                if (!flag) {
                    bl = 3;
                } else {
                    bl = 1;
                }
            } else {
                flag = Pattern.compile("[A-Z0-9$%+\\-/.\\s]*").matcher(content).matches();
                if (!flag) {
                    bl = 2;
                } else {
                    bl = 0;
                }
            }
            return bl;
        } else {
            return 4;
        }
    }

    /**
     * code93 内容格式化,只能打印大写数字和大写字符，可包含空格
     * content:要格式化的内容
     */
    public static String code93ContentFormat(String content) {
        String str = "0";
        if (content != null && !"".equals(content.trim())) {
            // This class accepts the same characters as code39's, so code93 text is repaired the
            // same way.
            String regex = "[^A-Z0-9 $%+\\-/.\\s]{1,1}";
            int status = code93FormatCheck(content);
            str = getRegularFormatString(content, str, status, regex, "0");
        } else {
            str = "0";
        }
        return str;
    }

    /**
     * 条码校验报错说明：
     * <p>
     * code93校验,只能打印大写数字和大写字符，可包含空格 0: 内容有效 1:
     * ASCII字符长度过长 2: 含有非大写英文数字 3: 含有非大写英文数字,并且有效ASCII字符长度过长 4: null或者""
     * </p>
     *
     * @param content 要校验的内容
     * @return int
     */
    public static int code93FormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            int bl = -1;
            int length = content.length();
            boolean flag;
            // As in code39, only the above-80 case reaches this branch; the status then depends
            // only on the character test.
            if (length == 0 || length > 80) {
                flag = Pattern.compile("[A-Z0-9 $%+\\-/.\\s]*").matcher(content).matches();
                if (!flag) {
                    bl = 3;
                } else {
                    bl = 1;
                }
            } else {
                flag = Pattern.compile("[A-Z0-9 $%+\\-/.\\s]*").matcher(content).matches();
                if (!flag) {
                    bl = 2;
                } else {
                    bl = 0;
                }
            }
            return bl;
        } else {
            return 4;
        }
    }

    /**
     * codebar内容格式化, UTF-8 参考ascii表 0-9 48-57, $ 36, + 43, - 45, . 46, / 47, : 58 A
     * 65, B 66, C 67, D 68，T 84, N 78, * 42, E 69
     */
    public static String codeBarContentFormat(String content) {
        // The fallback "A00A" is two zeros between A start and stop characters.
        String str = "A00A";
        if (content != null && !"".equals(content.trim())) {
            int length = content.length();
            // Characters legal between the start and stop characters; each other character is
            // replaced by one '0'.
            String regex = "[^0-9$+\\-/.:]{1,1}";
            // A lone start/stop letter is wrapped, e.g. "T" becomes "T00T", and is returned
            // without the T→A mapping. Any other single character is made legal and followed by
            // "0", e.g. "5" becomes "50" and "x" becomes "00".
            if (length == 1) {
                String regex1 = "[ABCDTN*E]";
                if (content.matches(regex1)) {
                    str = content;
                    str = str + "00" + str;
                } else {
                    str = regReplace(content, regex, "0");
                    str += "0";
                }
            } else {
                String header = content.substring(0, 1);
                String str1 = content.substring(length - 1, length);
                // With two characters, two letters give "AB" → "A00A", and a leading letter only
                // gives "A5" → "A50A". A trailing letter only has illegal characters zeroed ("5B"
                // → "50"), and two other characters are left as they are; the header letter is
                // then mapped to A–D.
                if (length == 2) {
                    if (header.matches("[ABCDTN*E]") && str1.matches("[ABCDTN*E]")) {
                        content = header + "00" + header;
                    } else if (header.matches("[ABCDTN*E]")) {
                        content = header + str1 + "0" + header;
                    } else if (str1.matches("[ABCDTN*E]")) {
                        content = regReplace(content, regex, "0");
                    }
                    content = codeBarReplaceHeadAndEnd(content, header);
                } else {
                    // For three or more characters with a leading letter: if the last is also a
                    // letter, a '0' is added only when exactly one character sits between them
                    // ("A5B" → "A50B"). Otherwise the rest is zeroed and the header is appended as
                    // stop ("A1x" → "A10A").
                    if (header.matches("[ABCDTN*E]")) {
                        if (str1.matches("[ABCDTN*E]")) {
                            String newRegex = content.substring(1, length - 1);
                            if (newRegex.length() == 1) {
                                content = header + newRegex + "0" + str1;
                            }
                        } else {
                            String newRegex = content.substring(1, length);
                            newRegex = regReplace(newRegex, regex, "0");
                            content = header + newRegex + header;
                        }
                    }
                }
                // The content may have been rebuilt above, so the header and length are read again
                // before the status is acted on.
                int status = codeBarFormatCheck(content);
                header = content.substring(0, 1);
                length = content.length();
                switch (status) {
                    case 0: {
                        str = codeBarReplaceHeadAndEnd(content, header);
                        break;
                    }
                    // codeBarFormatCheck only returns 0, 2 or 4, so case 3 is never reached from
                    // it.
                    case 2:
                    case 3: {
                        // With a leading letter, the inside is zeroed and the header is used at
                        // both ends, so "A12B", which fails because A and B differ, becomes
                        // "A12A". Without one, every illegal character becomes '0', e.g. "12B"
                        // gives "120".
                        if (header.matches("[ABCDTN*E]")) {
                            str = content.substring(1, length - 1);
                            str = regReplace(str, regex, "0");
                            str = new StringBuilder().append(header).append(str).append(header).toString();
                            str = codeBarReplaceHeadAndEnd(str, header);
                        } else {
                            str = regReplace(content, regex, "0");
                        }
                        break;
                    }
                    default:
                        str = "A00A";
                        break;
                }
            }
        } else {
            str = "A00A";
        }
        return str;
    }

    /**
     * codeBar类型:校验
     * <p>
     * 0: 内容有效 2: 含有非法字符 4: null或者""
     * </p>
     */
    public static int codeBarFormatCheck(String content) {
        // The body is checked on its own only when the first and last characters are the same
        // letter from ABCDTN*E; otherwise the whole string, letters included, must match. So
        // "A12A" and "123" give 0, while "A12B", "A12" and "A" give 2.
        int str1 = -1;
        if (content != null && !"".equals(content.trim())) {
            int length = content.length();
            String header = content.substring(0, 1);
            String regex = "[0-9$+\\-/.:]*";
            if (length == 1) {
                if (!content.matches(regex)) {
                    str1 = 2;
                } else {
                    str1 = 0;
                }
            } else {
                if (header.equals(content.substring(length - 1, length)) && header.matches("[ABCDTN*E]")) {
                    content = content.substring(1, length - 1);
                }
                if (!content.matches(regex)) {
                    str1 = 2;
                } else {
                    str1 = 0;
                }
            }
        } else {
            str1 = 4;
        }
        return str1;
    }

    /**
     * codebar类型:按起始字符将T、N、*、E分别替换成A、B、C、D
     */
    public static String codeBarReplaceHeadAndEnd(String content, String header) {
        // Only the header's letter is mapped (T→A, N→B, *→C, E→D), and replace changes every
        // occurrence, e.g. "T50T" with header "T" becomes "A50A"; other headers leave the text as
        // it is.
        if (content != null && !"".equals(content.trim())) {
            if (header.equals("T")) {
                content = content.replace("T", "A");
            } else if (header.equals("N")) {
                content = content.replace("N", "B");
            } else if (header.equals("*")) {
                content = content.replace("*", "C");
            } else if (header.equals("E")) {
                content = content.replace("E", "D");
            }
        } else {
            content = "A00A";
        }
        return content;
    }

    /**
     * 条码内容格式化，超过80个字符时截断
     */
    public static String codeContentFormat(String content) {
        // Text longer than 80 keeps only its first 80 characters; null or whitespace-only text
        // becomes "0".
        if (content != null && !"".equals(content.trim())) {
            int length = content.length();
            if (length > 80) {
                content = content.substring(0, 80);
            }
        } else {
            content = "0";
        }
        return content;
    }

    public static String ean13ContentFormat(String content) {
        String str = "0000000000000";
        if (content != null && !"".equals(content.trim())) {
            int status = ean13FormatCheck(content);
            // Status 0 covers both a 12-digit body and 13 digits with a matching check digit, and
            // getFormatString returns either unchanged; other statuses are cut or padded to 12
            // digits plus a new check digit.
            str = getFormatString(content, str, status, 13, BARCODE_TYPE_EAN13);
        } else {
            str = "0000000000000";
        }
        return str;
    }

    /**
     * 条码校验说明
     * <p>
     * 4: 存在null或者""的情况 0: 内容有效 1: 长度为13时校验位错误，或长度不为12、13的纯数字 2:
     * 长度为12或13但含有非数字字符 3: 长度不为12、13且含有非数字字符
     * </p>
     *
     * @param content 要校验的内容
     * @return int
     */
    public static int ean13FormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            int bl = -1;
            int length = content.length();
            boolean flag = false;
            // Lengths 12 and 13 give 2 when any non-digit is present; any other length gives 1 for
            // all digits and 3 otherwise.
            switch (length) {
                case 12:
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 2;
                    } else {
                        bl = 0;
                    }
                    break;
                case 13:
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 2;
                    } else {
                        String str3 = content.substring(12, 13);
                        // getCheckNumber only treats UPC_E specially, so this constant just
                        // selects the plain checksum over the 12-digit body; the string compare
                        // fails when it returns -1.
                        int result = getCheckNumber(BARCODE_TYPE_EAN8, content.substring(0, 12));
                        if (str3.equals(String.valueOf(result))) {
                            bl = 0;
                        } else {
                            bl = 1;
                        }
                    }
                    break;
                default:
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 3;
                    } else {
                        bl = 1;
                    }
                    break;
            }
            return bl;
        } else {
            return 4;
        }
    }

    public static String ean8ContentFormat(String content) {
        String str = "00000000";
        if (content != null && !"".equals(content.trim())) {
            int status = ean8FormatCheck(content);
            // Status 1 pads or cuts to 7 digits and adds a check digit, e.g. "12345" becomes
            // "1234500" plus its check digit. The EAN13 constant only keeps getCheckNumber away
            // from the UPC-E expansion.
            str = getFormatString(content, str, status, 8, BARCODE_TYPE_EAN13);
        } else {
            str = "00000000";
        }
        return str;
    }

    /**
     * 条码校验说明
     * <p>
     * 4: 存在null或者""的情况 0: 内容有效 1: 长度为8时校验位错误，或长度不为7、8的纯数字 2:
     * 长度为7或8但含有非数字字符 3: 长度不为7、8且含有非数字字符
     * </p>
     *
     * @param content 要校验的内容
     * @return int
     */
    public static int ean8FormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            int bl = -1;
            int length = content.length();
            boolean flag = false;
            switch (length) {
                case 7:
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 2;
                    } else {
                        bl = 0;
                    }
                    break;
                case 8:
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 2;
                    } else {
                        String str = content.substring(7, 8);
                        // Seven-digit bodies pass with status 0 as they are; only eight digits are
                        // compared against the check computed over the first seven.
                        int result = getCheckNumber(BARCODE_TYPE_EAN13, content.substring(0, 7));
                        if (str.equals(String.valueOf(result))) {
                            bl = 0;
                        } else {
                            bl = 1;
                        }
                    }
                    break;
                default:
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 3;
                    } else {
                        bl = 1;
                    }
                    break;
            }
            return bl;
        } else {
            return 4;
        }
    }

    /**
     * Only bodies of 7, 11 or 12 characters get a checksum; length 8 and all other lengths return
     * -1, as does a FormatException thrown while computing it.
     */
    public static int getCheckNumber(int codeType, String str) {
        int pos = str.length();
        int result = -1;
        switch (pos) {
            case 8:
                break;
            case 7:
            case 11:
            case 12:
                try {
                    String content = str;
                    // For UPC_E, the body is first expanded to UPC-A form with zxing's UPCEReader,
                    // and the checksum is taken over the expanded digits.
                    if (codeType == BARCODE_TYPE_UPC_E) {
                        content = UPCEReader.convertUPCEtoUPCA(content);
                    }
                    result = UPCEANReader.getStandardUPCEANChecksum(content);
                } catch (FormatException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Status 0 keeps content, 1 fixes length and check digit, and 2 and 3 also zero non-digits;
     * any other status returns str, the caller's default.
     */
    public static String getFormatString(String content, String str, int status, int length, int type) {
        switch (status) {
            case 0:
                str = content;
                break;
            case 1:
                str = lengthInterceptStr(content, length, type);
                break;
            case 2:
            case 3:
                str = getHandlingAbnormalDataStr(content, length, type);
                break;
        }
        return str;
    }

    /**
     * Every non-digit becomes '0', and the result is cut or zero-padded to length-1 before a fresh
     * check digit is appended. For example, EAN-13 from "12A45678901" (11 chars) gives
     * "12045678901", then one '0' pads it to 12, and the check digit makes 13.
     */
    public static String getHandlingAbnormalDataStr(String content, int length, int barcodeType) {
        String str;
        int s = content.length();
        str = replaceToNumString(content);
        // When s >= length, the old last character is always dropped, even if it was a correct
        // check digit.
        if (s >= length) {
            str = str.substring(0, length - 1);
        } else {
            // pos is 0 when s is length-1, so nothing is padded in that case.
            int pos = length - 1 - s;
            StringBuilder sb = new StringBuilder();
            if (pos != 0) {
                for (int i = 0; i < pos; i++) {
                    sb.append("0");
                }
            }
            str += sb.toString();
        }
        str += getCheckNumber(barcodeType, str);
        return str;
    }

    /**
     * Status 0 keeps content, 1 only cuts to 80, and 2 and 3 replace each regex match with replace
     * before cutting; other statuses return str unchanged.
     */
    public static String getRegularFormatString(String content, String str, int status, String regex, String replace) {
        switch (status) {
            case 0:
                str = content;
                break;
            case 1:
                str = codeContentFormat(content);
                break;
            case 2:
            case 3:
                str = codeContentFormat(regReplace(content, regex, replace));
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * itf25内容格式化
     */
    public static String itf25ContentFormat(String content) {
        // For non-blank input, the result is all digits with an even length of at most 80. For
        // example, "12345" becomes "012345", "1a3" becomes "0103", and 81 digits keep their first
        // 80.
        String str = "00";
        if (content != null && !"".equals(content.trim())) {
            int length = content.length();
            int status = itf25FormatCheck(content);
            switch (status) {
                // Status 0 text is already even and at most 80 long, so it is returned unchanged;
                // status 1 runs the same code to fix odd or long digit strings.
                case 0: {
                    str = content;
                    if (length > 80) {
                        str = content.substring(0, 80);
                    } else {
                        if (length % 2 != 0) {
                            str = "0" + content;
                        }
                    }
                    break;
                }
                case 1:
                    str = content;
                    if (length > 80) {
                        str = content.substring(0, 80);
                    } else {
                        if (length % 2 != 0) {
                            str = "0" + content;
                        }
                    }
                    break;
                case 2:
                case 3: {
                    // Non-digits are zeroed before the length fix, so a leading pad '0' and the
                    // replacements never mix with letters.
                    str = replaceToNumString(content);
                    if (length > 80) {
                        str = str.substring(0, 80);
                    } else {
                        if (length % 2 != 0) {
                            str = "0" + str;
                        }
                    }
                }
                break;
                default:
                    break;
            }
        } else {
            str = "00";
        }
        return str;
    }

    /**
     * itf25类型:校验
     * <p>
     * 0: 内容有效 1: 长度为奇数或大于80 2: 含有非法字符 3: 含有非法字符，且长度为奇数或大于80 4: null或者""
     * </p>
     */
    public static int itf25FormatCheck(String content) {
        if (content != null && !"".equals(content.trim())) {
            int bl = -1;
            int length = content.length();
            // length == 0 cannot hold after the blank test; odd or above-80 lengths give 1 or 3
            // depending on whether the text is all digits.
            if (length == 0 || length % 2 != 0 || length > 80) {
                if (!Pattern.compile("[0-9]+").matcher(content).matches()) {
                    bl = 3;
                } else {
                    bl = 1;
                }
            } else {
                if (!Pattern.compile("[0-9]+").matcher(content).matches()) {
                    bl = 2;
                } else {
                    bl = 0;
                }
            }
            return bl;
        } else {
            return 4;
        }
    }

    /**
     * Makes the text exactly length characters ending in a check digit over the first length-1.
     * Equal length keeps a correct check digit or replaces a wrong one, longer input is cut to
     * length-1, and shorter input is right-padded with '0'. For example, UPC-A (length 12) from 14
     * digits keeps the first 11 and adds a new check digit.
     */
    public static String lengthInterceptStr(String content, int length, int barcodeType) {
        String str;
        int s = content.length();
        if (s == length) {
            // The last character is compared as text with the int result, so a -1 result never
            // matches and the check digit is rebuilt.
            int result = getCheckNumber(barcodeType, content.substring(0, length - 1));
            str = content.substring(length - 1, length);
            if (str.equals(String.valueOf(result))) {
                str = content;
            } else {
                str = content.substring(0, length - 1);
                str += getCheckNumber(barcodeType, str);
            }
        } else if (s > length) {
            str = content.substring(0, length - 1);
            str += getCheckNumber(barcodeType, str);
        } else {
            int pos = length - 1 - s;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pos; i++) {
                sb.append("0");
            }
            str = content;
            str += sb.toString();
            str += getCheckNumber(barcodeType, str);
        }
        return str;
    }

    /**
     * Compiles the regex on every call; with a one-character pattern and a one-character
     * replacement, the length is preserved.
     */
    public static String regReplace(String content, String regex, String replace) {
        Pattern pt = Pattern.compile(regex);
        Matcher mh = pt.matcher(content);
        content = mh.replaceAll(replace);
        return content;
    }

    /**
     * Any character outside '0'..'9' (codes 48–57) becomes '0', keeping the length; null and
     * whitespace-only text come back unchanged.
     */
    public static String replaceToNumString(String content) {
        if (content != null && !"".equals(content.trim())) {
            char[] cs = content.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                if (cs[i] < 48 || cs[i] > 57) {
                    cs[i] = '0';
                }
            }
            content = new String(cs);
        }
        return content;
    }

    /**
     * 把content中的非ASCII字符用newChar替代
     * content: 要校验内容 newChar：替代的字符
     */
    public static String replaceToString(String content, char newChar) {
        // Only characters above 127 are replaced, so ASCII control characters and spaces stay.
        if (content != null && !"".equals(content.trim())) {
            char[] cs = content.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                if (cs[i] > 127) {
                    cs[i] = newChar;
                }
            }
            content = new String(cs);
        }
        return content;
    }

    public static String upcAContentFormat(String content) {
        String str = "000000000000";
        if (content != null && !"".equals(content.trim())) {
            int status = upcAFormatCheck(content);
            // Status 1 pads or cuts to 11 digits and appends the check digit, giving 12
            // characters.
            str = getFormatString(content, str, status, 12, BARCODE_TYPE_EAN13);
        } else {
            str = "000000000000";
        }
        return str;
    }

    /**
     * UPC_A 校验
     * <p>
     * 0: 内容有效 1: 长度为12时校验位错误，或长度不为11、12的纯数字 2: 长度为11或12但含有非数字字符
     * 3: 长度不为11、12且含有非数字字符 4: null或者""
     * </p>
     */
    public static int upcAFormatCheck(String content) {
        // Eleven digits pass as they are; twelve digits pass only when the last equals the check
        // computed over the first eleven.
        if (content != null && !"".equals(content.trim())) {
            int bl = -1;
            int length = content.length();
            boolean flag;
            switch (length) {
                case 11: {
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 2;
                    } else {
                        bl = 0;
                    }
                    break;
                }
                case 12: {
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 2;
                    } else {
                        String str3 = content.substring(11, 12);
                        int result = getCheckNumber(BARCODE_TYPE_UPC_A, content.substring(0, 11));
                        if (str3.equals(String.valueOf(result))) {
                            bl = 0;
                        } else {
                            bl = 1;
                        }
                    }
                    break;
                }
                default: {
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 3;
                    } else {
                        bl = 1;
                    }
                    break;
                }
            }
            return bl;
        } else {
            return 4;
        }
    }

    /**
     * Status 0 returns content as is. Otherwise the text is rebuilt as 7 characters starting with
     * '0', non-digits become '0', and the UPC-E check digit is appended. For example, "12345"
     * becomes "0123450" plus the check digit, and "01234567" with a wrong check becomes "0123456"
     * plus the check digit.
     */
    public static String upcEContentFormat(String content) {
        if (content != null && !"".equals(content.trim())) {
            String str;
            int status = upcEFormatCheck(content);
            char c = content.charAt(0);
            int length = content.length();
            switch (status) {
                case 0:
                    str = content;
                    break;
                default:
                    // c is the raw first character, so any non-'0' start, letters included, gets
                    // "0" prepended to the first 6 characters.
                    if (c != '0') {
                        if (length > 6) {
                            str = content.substring(0, 6);
                            str = "0" + str;
                        } else {
                            int pos = 6 - length;
                            StringBuilder sb = new StringBuilder();
                            if (pos != 0) {
                                for (int i = 0; i < pos; i++) {
                                    sb.append("0");
                                }
                            }
                            str = "0" + content;
                            str += sb.toString();
                        }
                    } else {
                        if (length > 7) {
                            str = content.substring(0, 7);
                        } else {
                            StringBuilder sb = new StringBuilder();
                            int pos = 7 - length;
                            if (pos != 0) {
                                for (int i = 0; i < pos; i++) {
                                    sb.append("0");
                                }
                            }
                            str = content;
                            str += sb.toString();
                        }
                    }
                    // Digits are enforced only now, after the length has been fixed, so the check
                    // digit is always computed over 7 digits.
                    str = replaceToNumString(str);
                    str += getCheckNumber(BARCODE_TYPE_UPC_E, str);
                    break;
            }
            return str;
        } else {
            return "00000000";
        }
    }

    /**
     * UPC_E校验
     * <p>
     * 0: 内容有效 1: 长度为7或8位时，前导码或者校验位错误，或长度不为7、8的纯数字 2: 长度为7或8但含有非数字字符
     * 3: 长度不为7、8且含有非数字字符 4: null或者""
     * </p>
     */
    public static int upcEFormatCheck(String content) {
        // Valid means all digits with a leading '0'; eight digits also need the last to equal the
        // check over the first seven after UPC-E expansion. Seven digits are accepted without any
        // check, and other lengths give 1 or 3.
        if (content != null && !"".equals(content.trim())) {
            int bl = -1;
            int length = content.length();
            boolean flag = false;
            switch (length) {
                case 8:
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 2;
                    } else {
                        String str = content.substring(7, 8);
                        int result = getCheckNumber(BARCODE_TYPE_UPC_E, content.substring(0, 7));
                        if (str.equals(String.valueOf(result)) && content.charAt(0) == '0') {
                            bl = 0;
                        } else {
                            bl = 1;
                        }
                    }
                    break;
                case 7:
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 2;
                    } else {
                        if (content.charAt(0) == '0') {
                            bl = 0;
                        } else {
                            bl = 1;
                        }
                    }
                    break;
                default:
                    flag = Pattern.compile("[0-9]+").matcher(content).matches();
                    if (!flag) {
                        bl = 3;
                    } else {
                        bl = 1;
                    }
                    break;
            }
            return bl;
        } else {
            return 4;
        }
    }
}
