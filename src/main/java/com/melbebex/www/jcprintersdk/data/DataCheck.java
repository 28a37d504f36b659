/*
 * Decodes and validates the byte frames the printer sends back, using only static methods. Most
 * parsers look for a 0x55 0x55 header, a command byte and a length byte. They check an XOR
 * checksum and a 0xAA 0xAA tail before reading any field, and they report refused or unsupported
 * replies as negative codes, "-1" strings or maps whose RfidDefaultState is negative. The
 * acknowledgement checks wait on the stream through DataSend and turn error statuses into
 * PrinterException; otherwise they keep writing a resend query until an allow, busy or resend
 * reply comes. The parse* status methods store cover, power, paper and RFID values in static
 * PrinterConstants fields and call the Callback only when a value changes.
 */
package com.melbebex.www.jcprintersdk.data;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrintStateManager;
import com.melbebex.www.jcprintersdk.PrinterConstants;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DataCheck {
    //超时次数
    public static final int TIME_OUT = 50;
    /**
     * Used only by the int-returning repeatCheckData. After this many rounds with no reply,
     * counted over the whole loop and never reset, it throws 5632 before TIME_OUT runs out.
     */
    public static final int REPEAT_REQUEST_COUNTS = 10;
    public static final String TAG = "DataCheck";
    /**
     * checkResponseData compares its flag with this value: 1 selects the page-end check and any
     * other value selects the job-end check.
     */
    public static final int END_PAGE_PRINT = 1;
    public static boolean sAllowReportException = true;

    /**
     * 检查打印任务结束指令是否正确处理
     *
     * @param printCopy            打印份数
     * @param outputStream         输出流
     * @param inputStream          输入流
     * @param concurrentHashMapArr 进度等参数
     * @return 处理结果，0 为成功
     */
    public static int checkEndJob(int printCopy, OutputStream outputStream, InputStream inputStream, PrintCallback concurrentHashMapArr) {
        // Delegates entirely to DataSend. checkResponseData treats -1 from here as a communication
        // failure and 0 as success.
        return DataSend.printEndInstructionSend(printCopy, outputStream, inputStream, concurrentHashMapArr);
    }

    /**
     * 检查页结束指令是否已被正确处理
     *
     * @param printCopy            打印份数
     * @param outputStream         输出流
     * @param inputStream          输入流
     * @param concurrentHashMapArr 进度等参数
     * @return 处理结果，0 为成功
     */
    public static int checkEndPage(int printCopy, OutputStream outputStream, InputStream inputStream, PrintCallback concurrentHashMapArr) {
        // Delegates entirely to DataSend. checkResponseData treats -1 as a failure, which is
        // absorbed or thrown as 5638 depending on allowException.
        return DataSend.printPageEndInstructionSend(printCopy, outputStream, inputStream, concurrentHashMapArr);
    }

    /**
     * 检查字节数组是否包含给定字节数组
     *
     * @param src  检查字节数组
     * @param dest 给定字节数组
     * @return true、包括其他是false
     */
    public static boolean isContainData(byte[] src, byte[] dest) {
        boolean isContain = false;
        int src_size = src.length;
        int dest_size = dest.length;
        // An empty array on either side returns false. A null array throws NullPointerException as
        // soon as .length is read.
        if (src_size == 0 || dest_size == 0) {
            return isContain;
        }

        for (int i = 0; i < src_size; i++) {
            // A start position is tried only if it equals dest[0] and leaves room for all of dest,
            // so src[i + j] below never runs past the end of src.
            if (src[i] != dest[0] || (i + dest_size) > src_size) {
                continue;
            }

            // Example: src {9, 3, 4} and dest {3, 4}. At i = 1 the loop raises j to 2, which
            // equals dest_size, so true is returned. A one-byte dest matches as soon as dest[0] is
            // found, because the loop body never runs.
            int j = 1;
            while (j < dest_size) {
                if (src[i + j] == dest[j]) {
                    j++;
                } else {
                    break;
                }
            }
            if (j == dest_size) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * 检查字节数组是否包含给定字节数组，并校验数据及尾符
     *
     * @param src       检查字节数组
     * @param dest      给定字节数组
     * @param dataCount 数据长度
     * @return true、包括其他是false
     */
    public static boolean isContainData(byte[] src, byte[] dest, int dataCount) {
        boolean isContain = false;
        int src_size = src.length;
        int dest_size = dest.length;
        // dataCount is the full frame length measured from the header's first byte. A zero count
        // or an empty src returns false, while a non-empty src with an empty dest throws when
        // dest[0] is read.
        if (src_size == 0 || dataCount == 0) {
            return isContain;
        }

        for (int i = 0; i < src_size; i++) {
            // A start is considered only if all dataCount bytes from i lie inside src, which keeps
            // the checksum and tail reads below in range.
            if (src[i] != dest[0] || (i + dataCount) > src_size) {
                continue;
            }

            int j = 1;
            while (j < dest_size) {
                if (src[i + j] != dest[j]) {
                    break;
                }

                // isContain is set only when the last header byte matches, so a one-byte dest
                // never sets it and the method returns false.
                if (j == dest_size - 1) {
                    isContain = true;
                }
                j++;
            }

            //标头一旦匹配过，后续位置也进行校验
            if (isContain) {
                // With a three-byte header and dataCount = n + 7, dataLen is n + 2. The XOR starts
                // at src[i + 2], folds in src[i + 3] through src[i + n + 3], and must equal src[i
                // + n + 4]; the 0xAA bytes must sit at i + n + 5 and i + n + 6. Example n = 1: 55
                // 55 40 01 05 44 AA AA passes, because 0x40 ^ 0x01 ^ 0x05 = 0x44.
                int dataLen = dataCount - dest_size - 2;
                int startPost = i + dest_size;
                byte cData = src[startPost - 1];
                int k = 1;
                while (k < dataLen) {
                    cData = (byte) (cData ^ src[startPost + k - 1]);
                    k++;
                }
                if (cData != src[startPost + dataLen - 1]) {
                    // A bad checksum or tail moves on to the next start instead of returning, so a
                    // corrupt frame early in src does not hide a valid one later.
                    continue;
                }
                if (src[startPost + dataLen] != (byte) 0xaa) {
                    continue;
                }
                if (src[startPost + dataLen + 1] != (byte) 0xaa) {
                    continue;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * 检查字节数组是否包含给定字节数组的标头
     *
     * @param src       检查字节数组
     * @param dest      给定字节数组
     * @param dataCount 数据长度
     * @return true、包括其他是false
     */
    public static boolean isContainDataHead(byte[] src, byte[] dest, int dataCount) {
        boolean isContain = false;
        int src_size = src.length;
        int dest_size = dest.length;
        if (src_size == 0 || dataCount == 0) {
            return isContain;
        }

        for (int i = 0; i < src_size; i++) {
            // Uses the same header search and fit test as the checked overload, but ignores
            // checksum and tail, so the first header with room for dataCount bytes returns true.
            if (src[i] != dest[0] || (i + dataCount) > src_size) {
                continue;
            }

            int j = 1;
            while (j < dest_size) {
                if (src[i + j] != dest[j]) {
                    break;
                }

                if (j == dest_size - 1) {
                    isContain = true;
                }
                j++;
            }

            if (isContain) {
                break;
            }
        }
        return isContain;
    }

    /**
     * 检查变长数据中是否包含指定字节数组
     *
     * @param originArr 变长数据；
     * @param destArr   标头数据；
     * @return true:包含；
     */
    public static boolean isContainVariableData(byte[] originArr, byte[] destArr) {
        if (originArr == null || destArr == null) {
            return false;
        }
        int src_size = originArr.length;
        int dest_size = destArr.length;
        for (int i = 0; i < src_size; i++) {
            // A start needs 0x55 and at least two bytes beyond the header, which keeps the length
            // byte read at i + dest_size inside the array.
            if (originArr[i] == 0x55 && (i + dest_size + 1) < src_size) {
                boolean isContain = true;
                // An empty destArr leaves isContain true, so any 0x55 position with enough room
                // counts as a header match.
                for (int j = 0; j < dest_size; j++) {
                    isContain = originArr[i + j] == destArr[j];
                    if (!isContain) {
                        break;
                    }
                }
                if (!isContain) {
                    continue;
                }
                // The byte right after the matched header is taken as the data length and
                // converted with ByteUtil.byte2int.
                int dataIndex = i + dest_size;
                //数据部分长度byte转int
                int dataLen = ByteUtil.byte2int(originArr[dataIndex]);
                // totalLen is the exclusive end index of the frame: i plus the length byte plus 7.
                // Example with a three-byte header, i = 0 and length 2: totalLen is 9, bytes 2..6
                // are collected, the XOR of bytes 2..5 must equal byte 6, and bytes 7 and 8 must
                // both be 0xAA.
                int totalLen = dataLen + i + 7;
                // A frame that runs past the buffer ends the whole search with false; later
                // positions are not tried.
                if (src_size < totalLen) {
                    return false;
                }
                //从id开始获取数据
                List<Byte> validDataList = new ArrayList<>();
                for (int s = 0; s < totalLen - i - 4; s++) {
                    int index = s + i + 2;
                    // The frame was checked above to fit in the array, so this collects the
                    // totalLen - i - 4 bytes from the command byte through the check byte.
                    if (index >= originArr.length) {
                        break;
                    }
                    validDataList.add(originArr[s + i + 2]);
                }
                byte checkData = 0;
                for (int j = 0; j < validDataList.size() - 1; j++) {
                    checkData = (byte) (checkData ^ validDataList.get(j));
                }

                // Only the first header match is judged. A checksum or tail mismatch returns false
                // without scanning further.
                if (checkData != validDataList.get(validDataList.size() - 1)) {
                    return false;
                }
                //尾符=0xAA,0xAA

                return originArr[totalLen - 2] == (byte) 0xAA && originArr[totalLen - 1] == (byte) 0xAA;
            }
        }

        return false;
    }

    /**
     * 解析打印机信息响应
     *
     * @param infoType    信息类型
     * @param receiveData 响应数据
     * @return 信息值，-1 解析失败，-2、-3 为对应的错误响应
     */
    public static int checkPrinterInfo(int infoType, byte[] receiveData) {
        int length = receiveData.length;
        byte[] data = new byte[length];
        System.arraycopy(receiveData, 0, data, 0, receiveData.length);
        // Refused and unsupported replies are detected anywhere in the buffer before any frame is
        // parsed, so they win over a valid frame in the same read. Refused is tested first.
        if (isContainData(receiveData, PrinterConstants.REFUSED_RESPONSE)) {
            return -3;
        }
        if (isContainData(receiveData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            return -2;
        }
        for (int i = 0; i < length; i++) {
            // Only eight-byte frames are accepted: 0x55 0x55 at i and i + 1, and 0xAA 0xAA at i +
            // 6 and i + 7. That leaves one data byte at i + 4 and the check byte at i + 5.
            int tailPost = i + 7;
            if (tailPost >= length) {
                break;
            }
            if (data[i] == 0x55 && data[i + 1] == 0x55 && data[tailPost - 1] == (byte) 0xAA && data[tailPost] == (byte) 0xAA) {
                int checkData = getCheckData(data, i);
                // The command byte must equal RESPONSE_COMMAND_CODES[infoType]. The data byte is
                // returned as a signed Java byte, so printer values 0x80..0xFF come back negative.
                if (data[i + 2] == PrinterConstants.RESPONSE_COMMAND_CODES[infoType] && checkData == data[i + 5]) {
                    return data[i + 4];
                }
            }
        }
        return -1;
    }

    /**
     * 计算从指令码开始的异或校验值
     *
     * @param receiveData 响应数据
     * @param start       帧起始位置
     * @return 校验值，长度越界时为 -1
     */
    public static int getCheckData(byte[] receiveData, int start) {
        byte command = receiveData[start + 2];
        int lengthPost = start + 3;
        byte dataLength = receiveData[lengthPost];
        // Both bytes are sign-extended. XOR-ing sign-extended values gives exactly the
        // sign-extended XOR byte, so the int result can be compared directly with a byte taken
        // from the frame.
        int checkData = command ^ dataLength;
        // The test keeps lengthPost + dataLength inside the array; otherwise -1 is returned.
        // Example: start 0 and length byte 1 in an 8-byte buffer gives 1 < 5, so the result is
        // command ^ 1 ^ receiveData[4]. A length byte of 0x80 or more is negative, passes the test
        // and adds no data bytes.
        if (dataLength < receiveData.length - 3 - start) {
            for (int i = 1; i <= dataLength; i++) {
                checkData ^= receiveData[lengthPost + i];
            }
            return checkData;
        }
        return -1;
    }

    /**
     * 获取打印机信息
     *
     * @param receiveData 响应数据
     * @return 0:可以获取打印机信息，非0：当前状态不支持获取打印机信息
     */
    public static PrinterInfo checkPrinterInformation(byte[] receiveData, boolean isNewVersion) {
        PrinterInfo printerInfo = new PrinterInfo();
        // parseContainHeadData finds and verifies the info frame and returns only the data bytes
        // that follow the length byte.
        byte[] printInfoData = parseContainHeadData(receiveData, PrinterConstants.PRINTER_INFO_HEADER);
        int dataLength = 10;
        // Fewer than ten data bytes, or no valid frame, sets support to -1; success sets 0. Bytes
        // past offset 9 are ignored.
        if (printInfoData != null && printInfoData.length >= dataLength) {
            //打印机硬件版本 XX.XX
            byte[] printerHardVersionData = new byte[2];
            System.arraycopy(printInfoData, 0, printerHardVersionData, 0, printerHardVersionData.length);
            //打印机硬件版本信息
            String printerHardVersion = DataCheck.getWareVersion(printerHardVersionData, isNewVersion);
            printerInfo.setPrinterHardwareVersion(printerHardVersion);
            //打印机软件版本 XX.XX
            byte[] printerSoftVersionData = new byte[2];
            System.arraycopy(printInfoData, 2, printerSoftVersionData, 0, printerSoftVersionData.length);
            //打印机软件版本信息
            String printerSoftWareVersion = DataCheck.getWareVersion(printerSoftVersionData, isNewVersion);
            printerInfo.setPrinterSoftwareVersion(printerSoftWareVersion);
            //打印头宽度 16位
            byte[] printerHeadWidthData = new byte[2];
            System.arraycopy(printInfoData, 4, printerHeadWidthData, 0, printerHeadWidthData.length);
            // Head width joins data bytes 4 and 5 as high * 256 + low.
            printerInfo.setPrinterHeadWidth(printerHeadWidthData[0] * 256 + ByteUtil.byte2int(printerHeadWidthData[1]));
            //地址6：打印精度
            byte printerPrintAccuracy = printInfoData[6];
            printerInfo.setPrintingAccuracy(ByteUtil.byte2int(printerPrintAccuracy));
            //地址7：打印头对齐方式
            byte printHeadAlignment = printInfoData[7];
            printerInfo.setPrintHeadAlignment(ByteUtil.byte2int(printHeadAlignment));
            //地址8：是否支持RFID
            byte supportRfid = printInfoData[8];
            // Bytes 8 and 9 are flags, and only the exact value 1 counts as true.
            printerInfo.setSupportRfid(supportRfid == 1);
            //地址9：是否支持写RFID
            byte printerSupportWriteRfid = printInfoData[9];
            printerInfo.setPrinterSupportrWriteRfid(printerSupportWriteRfid == 1);

            printerInfo.setIsSupportGetPrinterInfo(0);

        } else {//获取指令错误
            printerInfo.setIsSupportGetPrinterInfo(-1);
        }
        return printerInfo;
    }

    /**
     * 获取软件版本信息
     *
     * @param version_data byte版本信息
     * @return 软件或硬件版本信息
     */
    public static String checkPrinterSoftWareVersion(byte[] version_data, boolean isNewVersion) {
        // Any length other than two gives "-1". A null array throws here, although getWareVersion
        // itself returns "-1" for null.
        if (version_data.length != 2) {
            return "-1";
        }
        return getWareVersion(version_data, isNewVersion);
    }

    /**
     * 获取硬件版本信息
     *
     * @param version_data byte版本信息
     * @return 软件或硬件版本信息
     */
    public static String checkPrinterHardWareVersion(byte[] version_data, boolean isNewVersion) {
        if (version_data.length != 2) {
            return "-1";
        }
        return getWareVersion(version_data, isNewVersion);
    }

    /**
     * 格式化版本信息
     *
     * @param version_data M.m
     * @return M.m
     */
    public static String getWareVersion(byte[] version_data, boolean isNewVersion) {
        NumberFormat numberFormat;
        if (version_data == null || version_data.length != 2) {
            return "-1";
        }
        String version;
        // The new format is one big-endian 16-bit number in hundredths: bytes 0x01 0x2C give 300,
        // shown as 3.00.
        if (isNewVersion) {
            version = String.valueOf((Double) ((ByteUtil.byte2int(version_data[0]) * 256 + ByteUtil.byte2int(version_data[1])) / 100.0));
        } else {
            // The old format takes byte 0 as the whole part and adds byte 1 as hundredths. Bytes 3
            // and 12 give 3.12. Bytes 3 and 150 give 4.5, because a second byte above 99 carries
            // into the whole part.
            double version_m_double = ByteUtil.byte2int(version_data[0]);
            double version_M_double = ByteUtil.byte2int(version_data[1]);
            double versionNum_double = version_M_double / 100 + version_m_double;
            version = String.valueOf(versionNum_double);
        }

        //格式化Double
        double resultDouble = Double.parseDouble(version);
        numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat.format(resultDouble);
    }

    /**
     * 获取打印机mac地址
     *
     * @param version_data byte mac地址
     * @return mac地址
     */
    public static String checkPrinterMacAddress(byte[] version_data) {
        if (version_data == null) {
            return "-1";
        }
        // Exactly six bytes are needed. Each byte is written with ByteUtil.toHex, upper-cased and
        // joined with colons; the break skips the colon after the last byte.
        int byteLen = 6;
        if (version_data.length != byteLen) {
            return "-1";
        }

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < byteLen; i++) {
            stringBuffer.append(ByteUtil.toHex(version_data[i]).toUpperCase());
            if (i == byteLen - 1) {
                break;
            }
            stringBuffer.append(":");
        }
        return stringBuffer.toString();
    }

    /**
     * 获取printerSn
     *
     * @param receiveData byte
     * @return 序列号
     */
    public static String checkPrinterSn(byte[] receiveData, int byteLength) {
        // The array length is checked before byteLength, so a wrongly sized array returns "-1"
        // even with an invalid byteLength. Only a five-byte array can reach the
        // IllegalArgumentException.
        if (receiveData.length != 5) {
            return "-1";
        }
        if (byteLength != 4 && byteLength != 5) {
            throw new IllegalArgumentException("byteLength only can be 4 or 5");
        }

        StringBuilder stringBuffer = new StringBuilder();
        // & binds tighter than |, so the unsigned byte is OR-ed with 0xffffff00, which always
        // gives eight hex digits; substring(6) then keeps a zero-padded pair. Example: 0x0A gives
        // ffffff0a, then 0a, and finally 0A after the closing toUpperCase.
        int printerSnFourByte = receiveData[0] & 0xff | 0xffffff00;
        stringBuffer.append(Integer.toHexString(printerSnFourByte).substring(6));
        printerSnFourByte = receiveData[1] & 0xff | 0xffffff00;
        stringBuffer.append(Integer.toHexString(printerSnFourByte).substring(6));
        printerSnFourByte = receiveData[2] & 0xff | 0xffffff00;
        stringBuffer.append(Integer.toHexString(printerSnFourByte).substring(6));
        printerSnFourByte = receiveData[3] & 0xff | 0xffffff00;
        stringBuffer.append(Integer.toHexString(printerSnFourByte).substring(6));
        if (byteLength == 5) {
            printerSnFourByte = receiveData[4] & 0xff | 0xffffff00;
            stringBuffer.append(Integer.toHexString(printerSnFourByte).substring(6));
        }

        return stringBuffer.toString().toUpperCase();
    }

    /**
     * 获取printerSn
     *
     * @param receiveData  byte
     * @param isFourByteSn true 只取前4个字节
     * @return 序列号
     */
    public static String checkPrinterSn(byte[] receiveData, boolean isFourByteSn) {
        // Uses the same encoding as the int overload. The array must still hold five bytes even
        // when isFourByteSn leaves the fifth out.
        if (receiveData.length != 5) {
            return "-1";
        }

        StringBuilder stringBuffer = new StringBuilder();
        int printerSnByte = receiveData[0] & 0xff | 0xffffff00;
        stringBuffer.append(Integer.toHexString(printerSnByte).substring(6));
        printerSnByte = receiveData[1] & 0xff | 0xffffff00;
        stringBuffer.append(Integer.toHexString(printerSnByte).substring(6));
        printerSnByte = receiveData[2] & 0xff | 0xffffff00;
        stringBuffer.append(Integer.toHexString(printerSnByte).substring(6));
        printerSnByte = receiveData[3] & 0xff | 0xffffff00;
        stringBuffer.append(Integer.toHexString(printerSnByte).substring(6));
        if (!isFourByteSn) {
            printerSnByte = receiveData[4] & 0xff | 0xffffff00;
            stringBuffer.append(Integer.toHexString(printerSnByte).substring(6));
        }

        return stringBuffer.toString().toUpperCase();
    }

    /**
     * 检查打印机型号
     *
     * @param receiveData 接收响应的数据
     * @return 打印机型号
     */
    public static int checkPrinterType(byte[] receiveData) {
        if (receiveData == null) {
            return -1;
        }

        // One byte is treated as the high byte of the type code; two bytes are big-endian.
        // Example: {0x02, 0x01} gives 2 * 256 + 1 = 513, and {0x02} alone gives 512.
        if (receiveData.length == 1) {
            return 256 * ByteUtil.byte2int(receiveData[0]);
        } else if (receiveData.length == 2) {
            return 256 * ByteUtil.byte2int(receiveData[0]) + ByteUtil.byte2int(receiveData[1]);
        } else {
            return -1;
        }
    }

    /**
     * 检查所有通信回应
     *
     * @param printCopy            打印份数
     * @param flag                 状态 1 页结束 0 任务结束
     * @param outputStream         输出流
     * @param inputStream          输入流
     * @param concurrentHashMapArr 进度等数据
     * @return true 继续 false抛异常
     */
    public static boolean checkResponseData(int printCopy, int flag, OutputStream outputStream, InputStream inputStream, PrintCallback concurrentHashMapArr, boolean allowException) {
        // Page-end path: -1 means communication failure, and any other value counts as success
        // only when it is 0.
        if (flag == END_PAGE_PRINT) {
            int res = checkEndPage(printCopy, outputStream, inputStream, concurrentHashMapArr);
            if (res != -1) {
                return res == 0;
            } else {
                // With allowException the failure is absorbed: the heartbeat is turned back on
                // through PrintStateManager and the method returns false. Without it,
                // PrinterException 5638 is thrown.
                if (allowException) {
                    PrintStateManager.getInstance().setHeartbeatEnabled(true);
                } else {
                    throw new JCPrinter.PrinterException(5638);
                }
            }

        } else {
            // The job-end path never throws here; -1 simply falls through to false.
            int taskEndResult = checkEndJob(printCopy, outputStream, inputStream, concurrentHashMapArr);
            if (taskEndResult != -1) {
                return taskEndResult == 0;
            }
        }
        return false;
    }


    /**
     * 清空数据，收到完整帧时保留
     */
    public static void clearCatchStream(InputStream inputStream, byte[] fullData) throws IOException {
        int fullDataLength = fullData.length;
        // A read happens only when bytes are already available, and it may fill just part of
        // fullData. The frame test below then also sees older bytes left in the rest of the array.
        if (inputStream.available() > 0) {
            inputStream.read(fullData);
            byte[] header = new byte[]{(byte) 0x55, (byte) 0x55};
            byte[] tail = new byte[]{(byte) 0xaa, (byte) 0xaa};

            // Header and tail are searched separately, so the buffer is kept when both patterns
            // appear anywhere, in any order. Otherwise every byte is zeroed, so later header
            // searches on this array find nothing.
            boolean allowReturn = isContainData(fullData, header) && isContainData(fullData, tail);

            if (allowReturn) {
                return;
            }

            for (int i = 0; i < fullDataLength; i++) {
                fullData[i] = 0;
            }
        } else {
            // With no pending input the array is cleared as well, so the caller ends up with
            // either a buffer holding both patterns or an all-zero array.
            for (int i = 0; i < fullDataLength; i++) {
                fullData[i] = 0;
            }
        }
    }

    /**
     * 解析打印历史数据帧
     *
     * @param callback      回调
     * @param historyList   解析结果
     * @param receiveData   单帧数据
     * @param multiplyByTen 数量是否乘以10
     */
    public static void getAnalyticalData(Callback callback, ArrayList<PrintingHistoryData> historyList, byte[] receiveData, boolean multiplyByTen) {
        int length = receiveData.length;
        // Only frames starting 0x55 0x55 0x62 hold history records; any other frame goes to
        // DataProcess.electricityChangeProcess together with the callback.
        if (length > 3 && receiveData[0] == 0x55 && receiveData[1] == 0x55 && receiveData[2] == 0x62) {
            // The running XOR starts as the length byte XOR the command 0x62, then takes every
            // byte from index 4 up to the check byte at length - 3, the same checksum the other
            // frame parsers use.
            int checkData = ByteUtil.byte2int(receiveData[3]) ^ 0x62;
            //每条记录12字节：8字节UUID，2字节限制数量，2字节已用数量
            byte[] recordData = new byte[12];
            ArrayList<PrintingHistoryData> parsedList = new ArrayList<>();
            int recordIndex = 0;
            int checkPost = length - 3;
            // Example: length byte 24 gives a 31-byte frame with checkPost 28, and bytes 4..27
            // form two 12-byte records. Bytes left after the last whole record still enter the XOR
            // but produce no record.
            for (int i = 4; i < checkPost; i++) {
                checkData ^= receiveData[i];
                recordData[recordIndex] = receiveData[i];
                if (recordIndex == 11) {
                    PrintingHistoryData data = new PrintingHistoryData();
                    byte[] uuidData = new byte[8];
                    System.arraycopy(recordData, 0, uuidData, 0, 8);
                    data.setUuId(ByteUtil.toHex(uuidData));
                    // Both counts are big-endian 16-bit values. With multiplyByTen, bytes 0x01
                    // 0x2C become 300 * 10 = 3000.
                    int limitNumber = ByteUtil.byte2int(recordData[8]) * 256 + ByteUtil.byte2int(recordData[9]);
                    if (multiplyByTen) {
                        data.setLimitNumber(limitNumber * 10);
                    } else {
                        data.setLimitNumber(limitNumber);
                    }
                    int usedNumber = ByteUtil.byte2int(recordData[10]) * 256 + ByteUtil.byte2int(recordData[11]);
                    if (multiplyByTen) {
                        data.setAlreadyUsedNumber(usedNumber * 10);
                    } else {
                        data.setAlreadyUsedNumber(usedNumber);
                    }
                    parsedList.add(data);
                    recordIndex = 0;
                } else {
                    recordIndex++;
                }
            }
            // Records are staged in parsedList and reach historyList only if the checksum matches,
            // so a bad frame adds nothing. The tail bytes are not rechecked here.
            if ((byte) checkData == receiveData[checkPost]) {
                historyList.addAll(parsedList);
            }
            return;
        }
        DataProcess.electricityChangeProcess(receiveData, callback);
    }

    /**
     * 解析打印历史数据
     *
     * @param receiveData   原始数据
     * @param callback      回调
     * @param multiplyByTen 数量是否乘以10
     * @return 历史记录，解析失败时追加一条错误记录
     */
    public static ArrayList<PrintingHistoryData> printingHistoryData(byte[] receiveData, Callback callback, boolean multiplyByTen) {
        ArrayList<PrintingHistoryData> historyList = new ArrayList<>();
        // A refused or unsupported reply ends the parse with a single marker record whose fields
        // are all -3 or all -2.
        if (isContainData(receiveData, PrinterConstants.REFUSED_RESPONSE)) {
            PrintingHistoryData data = new PrintingHistoryData();
            data.setAlreadyUsedNumber(-3);
            data.setLimitNumber(-3);
            data.setUuId("-3");
            historyList.add(data);
            return historyList;
        }
        if (isContainData(receiveData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            PrintingHistoryData data = new PrintingHistoryData();
            data.setAlreadyUsedNumber(-2);
            data.setLimitNumber(-2);
            data.setUuId("-2");
            historyList.add(data);
            return historyList;
        }
        int length = receiveData.length;
        int totalCount = 0;
        for (int i = 0; i < length; i++) {
            // Positions within three bytes of the end cannot hold a header plus a length byte, so
            // they are skipped.
            int lengthPost = i + 3;
            if (lengthPost >= length) {
                continue;
            }
            int frameLength;
            // A 0x62 frame spans its length byte plus 7 bytes. After it is parsed, or after a 0x63
            // frame fails its tail check, the loop jumps to the byte just past that frame.
            if (receiveData[i] == 0x55 && receiveData[i + 1] == 0x55 && receiveData[i + 2] == 0x62) {
                // Frame length is the length byte plus 7. A frame that runs past the end of the
                // buffer is skipped.
                frameLength = ByteUtil.byte2int(receiveData[lengthPost]) + 4 + 3;
                if (i + frameLength > length) {
                    continue;
                }
                byte[] frame = new byte[frameLength];
                System.arraycopy(receiveData, i, frame, 0, frameLength);
                getAnalyticalData(callback, historyList, frame, multiplyByTen);
            } else {
                // A 0x55 0x55 0x63 frame carries the total record count in its first data byte.
                // Once its tail checks out the scan stops, so history frames after it are never
                // read.
                if (receiveData[i] != 0x55 || receiveData[i + 1] != 0x55 || receiveData[i + 2] != 0x63) {
                    continue;
                }
                frameLength = ByteUtil.byte2int(receiveData[lengthPost]) + 4 + 3;
                if (i + frameLength > length) {
                    continue;
                }
                byte[] frame = new byte[frameLength];
                System.arraycopy(receiveData, i, frame, 0, frameLength);
                if (frame[0] == 0x55 && frame[1] == 0x55 && frame[2] == 0x63 && frame[frameLength - 1] == (byte) 0xAA && frame[frameLength - 2] == (byte) 0xAA) {
                    //记录总数
                    totalCount = ByteUtil.byte2int(frame[4]);
                    break;
                }
            }
            //跳过已解析的帧
            i = frameLength + i - 1;
        }
        // The list is accepted when the total from the count frame exceeds the parsed records by 0
        // to 2. Example: total 10 with 9 parsed passes, but 6 parsed gives 4 and appends a -1
        // marker. Without a count frame the total stays 0, so any parsed records also get the
        // marker, while a reply with no records returns an empty list.
        int countDifference = totalCount - historyList.size();
        if (countDifference < 3 && countDifference >= 0) {
            return historyList;
        }
        PrintingHistoryData data = new PrintingHistoryData();
        data.setAlreadyUsedNumber(-1);
        data.setLimitNumber(-1);
        data.setUuId("-1");
        historyList.add(data);
        return historyList;
    }

    /**
     * 检查每页打印结束响应指令是否已处理
     *
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param printCopy      打印份数
     * @param allowException 是否允许忽略通信异常
     * @return true:已确认
     */
    public static boolean printCheckData200(OutputStream outputStream, InputStream inputStream, int printCopy, boolean allowException) {
        // The three expected replies differ only in the status argument: 0, 1 and 2 give the
        // allow, busy and resend patterns.
        byte[] bytesCheckData200Allow = DataGenerator.generateCheckData200(printCopy, 0);
        byte[] bytesCheckData200Busy = DataGenerator.generateCheckData200(printCopy, 1);
        byte[] bytesCheckData200DataResend = DataGenerator.generateCheckData200(printCopy, 2);
        byte[] receiveData;
        try {
            receiveData = new byte[20];
            // One wait is tried first. No reply, or a reply that is neither an error nor the allow
            // pattern, hands control to the polling loop in repeatCheckData.
            boolean waitStatus = DataSend.waitResponse(inputStream);
            int exception_can = 1536;
            if (waitStatus) {
                DataSend.readData(inputStream, receiveData);
                // Any non-zero status from DataProcess.parseException aborts with a
                // PrinterException carrying that code, except 1536, which is reported as 1539.
                int status = DataProcess.parseException(receiveData);
                if (status != 0) {
                    if (status == exception_can) {
                        status = 1539;
                    }
                    throw new JCPrinter.PrinterException(status);
                }
                if (isContainData(receiveData, bytesCheckData200Allow)) {
                    return true;
                }
            }
            return repeatCheckData(outputStream, inputStream, allowException, bytesCheckData200Allow, bytesCheckData200Busy, bytesCheckData200DataResend);
        } catch (IOException e) {
            if (!allowException) {
                throw new JCPrinter.PrinterException(5632);
            }
        }
        return false;
    }

    /**
     * Runs up to TIME_OUT rounds, each writing the resend query and waiting for one reply. Allow
     * returns true, busy sleeps 100 ms, and no reply or any other reply retries at once; status
     * errors throw as in the caller. Running out of rounds throws 5643, so fifty busy replies
     * spend at least 5 seconds asleep.
     */
    public static boolean repeatCheckData(OutputStream outputStream, InputStream inputStream, boolean allowException, byte[] bytesCheckData200Allow, byte[] bytesCheckData200Busy, byte[] bytesCheckData200DataResend) throws IOException {
        byte[] receiveData;
        for (int i = 0; i < TIME_OUT; i++) {
            receiveData = new byte[20];
            DataSend.writeData(outputStream, bytesCheckData200DataResend);
            if (DataSend.waitResponse(inputStream)) {
                DataSend.readData(inputStream, receiveData);
                int status = DataProcess.parseException(receiveData);
                if (status != 0) {
                    int exception_can = 1536;
                    if (status == exception_can) {
                        status = 1539;
                    }
                    throw new JCPrinter.PrinterException(status);
                }
                PrintLog.logDebug(DataCheck.class.getSimpleName(), "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckData200Allow));
                if (isContainData(receiveData, bytesCheckData200Allow)) {
                    return true;
                } else if (isContainData(receiveData, bytesCheckData200Busy)) {
                    SystemClock.sleep(100);
                }
            }
        }
        throw new JCPrinter.PrinterException(5643);
    }


    /**
     * 检查每页打印结束响应指令
     *
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param printCopy      打印份数
     * @param allowException 是否允许忽略通信异常
     * @return 1:完成, 3:需要重发数据, 0:通信异常
     */
    public static int printCheckData200DataResend(OutputStream outputStream, InputStream inputStream, int printCopy, boolean allowException) {
        // Besides allow, busy and resend, a fourth pattern from generateCheckData200DataResend
        // marks a printer that asks for the page data again.
        byte[] bytesCheckData200Allow = DataGenerator.generateCheckData200(printCopy, 0);
        byte[] bytesCheckData200Busy = DataGenerator.generateCheckData200(printCopy, 1);
        byte[] bytesCheckData200DataResend = DataGenerator.generateCheckData200(printCopy, 2);
        byte[] bytesCheckData200DataResendAllow = DataGenerator.generateCheckData200DataResend(printCopy);
        byte[] receiveData;
        try {
            receiveData = new byte[20];
            boolean waitStatus = DataSend.waitResponse(inputStream);
            int exception_can = 1536;
            if (waitStatus) {
                DataSend.readData(inputStream, receiveData);
                int status = DataProcess.parseException(receiveData);
                if (status != 0) {
                    if (status == exception_can) {
                        status = 1539;
                    }
                    throw new JCPrinter.PrinterException(status);
                }
                // First reply: allow returns 1. A reply that is not busy but holds a
                // checksum-valid resend request, found by isContainVariableData, returns 3.
                // Anything else goes to the polling loop.
                if (isContainData(receiveData, bytesCheckData200Allow)) {
                    return 1;
                } else if (!isContainData(receiveData, bytesCheckData200Busy) && isContainVariableData(receiveData, bytesCheckData200DataResendAllow)) {
                    return 3;
                }
            }
            return repeatCheckData(outputStream, inputStream, allowException, bytesCheckData200Allow, bytesCheckData200Busy, bytesCheckData200DataResend, bytesCheckData200DataResendAllow);

        } catch (IOException e) {
            if (!allowException) {
                throw new JCPrinter.PrinterException(5632);
            }
        }

        // 0 is reached only after an IOException with allowException set.
        return 0;
    }

    /**
     * Works like the boolean overload but returns 1 for allow and 3 for a resend request. It also
     * counts rounds with no reply: the tenth such round, counted over the whole loop rather than
     * in a row, throws 5632 before TIME_OUT is used up.
     */
    public static int repeatCheckData(OutputStream outputStream, InputStream inputStream, boolean allowException, byte[] bytesCheckData200Allow, byte[] bytesCheckData200Busy, byte[] bytesCheckData200DataResend, byte[] bytesCheckData200DataResendAllow) throws IOException {
        byte[] receiveData;
        int timeCounts = 0;
        for (int i = 0; i < TIME_OUT; i++) {
            receiveData = new byte[20];
            DataSend.writeData(outputStream, bytesCheckData200DataResend);
            if (DataSend.waitResponse(inputStream)) {
                DataSend.readData(inputStream, receiveData);
                int status = DataProcess.parseException(receiveData);
                if (status != 0) {
                    int exception_can = 1536;
                    if (status == exception_can) {
                        status = 1539;
                    }
                    throw new JCPrinter.PrinterException(status);
                }
                PrintLog.logDebug(DataCheck.class.getSimpleName(), "repeatCheckData", "bytesCheckData200Allow is " + ByteUtil.toHexLog(bytesCheckData200Allow));
                if (isContainData(receiveData, bytesCheckData200Allow)) {
                    return 1;
                } else if (isContainData(receiveData, bytesCheckData200Busy)) {
                    SystemClock.sleep(100);
                } else if (isContainData(receiveData, bytesCheckData200DataResendAllow)) {
                    return 3;
                }
            } else {
                timeCounts += 1;
                if (timeCounts >= REPEAT_REQUEST_COUNTS) {
                    throw new JCPrinter.PrinterException(5632);
                }
            }
        }

        throw new JCPrinter.PrinterException(5643);

    }

    /**
     * 检查每个数据组，是否发送成功
     *
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param printCopy      打印份数
     * @param allowException 是否允许忽略通信异常
     * @return 1:完成, 3:需要重发数据, 0:通信异常
     */
    public static int printCheckDataDataResend(OutputStream outputStream, InputStream inputStream, int printCopy, boolean allowException) {
        // Follows the same protocol as printCheckData200DataResend but with patterns from
        // generateCheckData. The first-reply resend test here is also a fixed-pattern match.
        byte[] bytesCheckDataAllow = DataGenerator.generateCheckData(printCopy, 0);
        byte[] bytesCheckDataBusy = DataGenerator.generateCheckData(printCopy, 1);
        byte[] bytesCheckDataResend = DataGenerator.generateCheckData(printCopy, 2);
        byte[] bytesCheckDataResendAllow = DataGenerator.generateCheckDataDataResend(printCopy);
        byte[] receiveData;
        try {
            receiveData = new byte[20];
            boolean waitStatus = DataSend.waitResponse(inputStream);
            int code_allowException = 1536;
            if (waitStatus) {
                DataSend.readData(inputStream, receiveData);
                int status = DataProcess.parseException(receiveData);
                if (status != 0) {
                    if (status == code_allowException) {
                        status = 1539;
                    }
                    throw new JCPrinter.PrinterException(status);
                }
                // Status errors are remapped from 1536 to 1539 and thrown before any pattern is
                // compared, just as in the page-end checks.
                if (isContainData(receiveData, bytesCheckDataAllow)) {
                    return 1;
                } else if (!isContainData(receiveData, bytesCheckDataBusy) && isContainData(receiveData, bytesCheckDataResendAllow)) {
                    return 3;
                }
            }
            return repeatCheckData(outputStream, inputStream, allowException, bytesCheckDataAllow, bytesCheckDataBusy, bytesCheckDataResend, bytesCheckDataResendAllow);

        } catch (IOException e) {
            if (!allowException) {
                throw new JCPrinter.PrinterException(5632);
            }
        }

        return 0;
    }

    /**
     * 线打印数据检查，始终返回1
     *
     * @param outputStream   输出流
     * @param inputStream    输入流
     * @param printCopy      打印份数
     * @param allowException 是否允许忽略通信异常
     * @return 1
     */
    public static int printCheckLineData(OutputStream outputStream, InputStream inputStream, int printCopy, boolean allowException) {
        // No I/O takes place; callers always get 1, the value the other data checks use for
        // completion.
        return 1;
    }

    /**
     * @param receiveData0 接收的原始数组
     * @return 状态， 0 支持  -1, 位置状态  -2、不支持
     * <p>
     * 获取打印机磁头是否支持RFID指令
     */
    public static HashMap<String, Object> checkPrinterRfidParameter(byte[] receiveData0) {
        // Capacity 7 holds the six fields from setFailData plus RfidDefaultState.
        HashMap<String, Object> nullReceiveData = new HashMap<>(7);
        int status = -1;
        // A reply with the RFID header but also the fail pattern gives the default map with state
        // -1; otherwise the frame is parsed with command byte 0x1b. Without the header, refused
        // gives -3 and unsupported -2, tested in that order, and anything else gives -1.
        if (isContainData(receiveData0, PrinterConstants.RFID_PARAMETER_HEADER)) {
            if (isContainData(receiveData0, PrinterConstants.RFID_PARAMETER_FAIL)) {
                setFailData(nullReceiveData);
                nullReceiveData.put("RfidDefaultState", status);
                return nullReceiveData;
            } else {
                return parseContainRfidHeadData(receiveData0, (byte) 0x1b);
            }
        } else {
            if (isContainData(receiveData0, PrinterConstants.REFUSED_RESPONSE)) {
                setFailData(nullReceiveData);
                nullReceiveData.put("RfidDefaultState", -3);
                return nullReceiveData;
            } else if (isContainData(receiveData0, PrinterConstants.UNSUPPORTED_RESPONSE)) {
                setFailData(nullReceiveData);
                nullReceiveData.put("RfidDefaultState", -2);
                return nullReceiveData;
            }

            setFailData(nullReceiveData);
            nullReceiveData.put("RfidDefaultState", status);
            return nullReceiveData;
        }

    }

    /**
     * @param receiveData0 接收的原始数组
     * @return 状态， 0 支持  -1, 位置状态  -2、不支持
     * <p>
     * 获取打印机磁头是否支持RFID指令
     */
    public static HashMap<String, Object> checkPrinterRfidParameter2(byte[] receiveData0) {
        // Follows the same decision tree as checkPrinterRfidParameter, but uses the second header
        // and fail patterns and command byte 0x1d.
        HashMap<String, Object> nullReceiveData = new HashMap<>(7);
        int status = -1;
        if (isContainData(receiveData0, PrinterConstants.RFID_PARAMETER_HEADER_2)) {
            if (isContainData(receiveData0, PrinterConstants.RFID_PARAMETER_FAIL_2)) {
                setFailData(nullReceiveData);
                nullReceiveData.put("RfidDefaultState", status);
                return nullReceiveData;
            } else {
                return parseContainRfidHeadData(receiveData0, (byte) 0x1d);
            }
        } else {
            if (isContainData(receiveData0, PrinterConstants.REFUSED_RESPONSE)) {
                setFailData(nullReceiveData);
                nullReceiveData.put("RfidDefaultState", -3);
                return nullReceiveData;
            } else if (isContainData(receiveData0, PrinterConstants.UNSUPPORTED_RESPONSE)) {
                setFailData(nullReceiveData);
                nullReceiveData.put("RfidDefaultState", -2);
                return nullReceiveData;
            }

            setFailData(nullReceiveData);
            nullReceiveData.put("RfidDefaultState", status);
            return nullReceiveData;
        }

    }

    /**
     * RFID读取次数统计
     *
     * @param receiveData 原始数据
     * @return 实际数据
     */
    public static HashMap<String, Object> getPrinterRfidSuccessTimes(byte[] receiveData) {
        HashMap<String, Object> params = new HashMap<>(3);
        int status = -1;
        // Unsupported is tested before refused here, the reverse of the RFID parameter checks.
        // Every outcome fills all three keys.
        if (isContainData(receiveData, PrinterConstants.UNSUPPORTED_RESPONSE)) {
            params.put("RfidDefaultState", -2);
            params.put("RfidReadTotalNumber", status);
            params.put("RfidReadSuccessNumber", status);
            return params;
        } else if (isContainData(receiveData, PrinterConstants.REFUSED_RESPONSE)) {
            params.put("RfidDefaultState", -3);
            params.put("RfidReadTotalNumber", status);
            params.put("RfidReadSuccessNumber", status);
            return params;
        }

        byte[] realData = parseContainHeadData(receiveData, PrinterConstants.RFID_SUCCESS_TIMES_HEADER);

        if (realData == null) {
            params.put("RfidDefaultState", status);
            params.put("RfidReadTotalNumber", status);
            params.put("RfidReadSuccessNumber", status);
        } else if (realData.length != 4) {
            params.put("RfidDefaultState", status);
            params.put("RfidReadTotalNumber", status);
            params.put("RfidReadSuccessNumber", status);
        } else {
            params.put("RfidDefaultState", 0);
            // Both counts are big-endian 16-bit values: bytes 0x00 0x64 0x00 0x5A give 100 reads
            // and 90 successes.
            params.put("RfidReadTotalNumber", (ByteUtil.byte2int(realData[0]) * 256 + ByteUtil.byte2int(realData[1])));
            params.put("RfidReadSuccessNumber", (ByteUtil.byte2int(realData[2]) * 256 + ByteUtil.byte2int(realData[3])));
        }

        return params;
    }

    /**
     * 截取指定指令头的有效数据
     *
     * @param orderArr 指令字节数组
     * @param header   指令头
     */
    public static byte[] parseContainHeadData(byte[] orderArr, byte[] header) {

        //有效数据长度
        int valuableDataLength;
        int length = orderArr.length;
        int headerLen = header.length;
        byte[] realData = null;
        for (int i = 0; i < length; i++) {
            if (orderArr[i] != 0x55) {
                continue;
            }
            int index = i + headerLen;

            // Only header[2] is compared, and the first two bytes are taken as 0x55 0x55, so
            // header needs at least three elements. With such a header this bound also keeps the
            // length byte at i + 3 inside the array.
            if (!(index + 1 < length && orderArr[i + 1] == 0x55 && orderArr[i + 2] == header[2])) {
                continue;
            }

            byte[] lenArr = new byte[1];
            lenArr[0] = orderArr[i + 3];

            valuableDataLength = ByteUtil.byte2int(lenArr[0]);

            // A zero length byte on the first matching header returns null at once; no further
            // positions are searched.
            if (valuableDataLength == 0) {
                return null;
            }

            realData = new byte[valuableDataLength];
            //数据长度是否同，否继续检查，是则截取数据
            int dataCount = valuableDataLength + 7;

            if (!(orderArr[i] == 0x55 && (i + dataCount) <= length)) {
                continue;
            }

            // With a three-byte header and length byte n, the XOR starts at command byte i + 2,
            // covers i + 2 through i + n + 3, and must equal byte i + n + 4, followed by 0xAA at i
            // + n + 5 and i + n + 6. Example n = 2: 55 55 C L d0 d1 X AA AA needs X = C ^ L ^ d0 ^
            // d1.
            byte dataCheckValue = orderArr[index - 1];

            //校验
            int verifyLen = dataCount - headerLen - 2;
            for (int j = 1; j < verifyLen; j++) {
                dataCheckValue = (byte) (dataCheckValue ^ orderArr[index - 1 + j]);
            }

            //判断校验
            if (dataCheckValue != orderArr[index - 1 + verifyLen]) {
                continue;
            }

            //尾符=0xAA,0xAA
            if (orderArr[index - 1 + verifyLen + 1] != (byte) 0xAA) {
                continue;
            }

            if (orderArr[index - 1 + verifyLen + 2] != (byte) 0xAA) {
                continue;
            }

            //截取有效数据
            for (int j = 0; j < valuableDataLength; j++) {
                realData[j] = orderArr[i + headerLen + 1 + j];
            }

            return realData;

        }
        return null;

    }

    /**
     * Works on a copy of the input. A 0x55 0x55 header with the given command byte sets the data
     * length, and every 0x55 position from there on is tried as a frame start with that length.
     * The first position whose checksum and 0xAA 0xAA tail pass is passed to getRfidData, from
     * that position to the end of the buffer.
     */
    public static HashMap<String, Object> parseContainRfidHeadData(byte[] orderArr0, byte header) {

        int valuableDataLength = 0;
        int length = orderArr0.length;
        byte[] orderArr = new byte[length];
        System.arraycopy(orderArr0, 0, orderArr, 0, orderArr0.length);
        int index;
        for (int i = 0; i < length; i++) {
            index = i + 3;

            //有效数据长度，未找到新的标头时沿用上次的长度
            if (orderArr[i] == 0x55 && index + 1 < length && orderArr[i + 1] == 0x55 && orderArr[i + 2] == header) {
                byte[] lenArr = new byte[1];
                lenArr[0] = orderArr[index];

                valuableDataLength = ByteUtil.byte2int(lenArr[0]);
            }

            // Until a header with a non-zero length byte is seen, positions are skipped. Reaching
            // the last byte that way returns the default map with state -1.
            if (valuableDataLength == 0) {
                if (i + 1 < length) {
                    continue;
                }
                HashMap<String, Object> nullReceiveData = new HashMap<>(7);
                setFailData(nullReceiveData);
                nullReceiveData.put("RfidDefaultState", -1);
                return nullReceiveData;
            }

            //数据长度是否同，否继续检查，是则截取数据
            int dataCount = valuableDataLength + 7;

            if (!(orderArr[i] == 0x55 && (i + dataCount) <= length)) {
                continue;
            }

            byte dataCheckValue = orderArr[index - 1];

            //校验
            int verifyLen = dataCount - 3 - 2;
            for (int j = 1; j < verifyLen; j++) {
                dataCheckValue = (byte) (dataCheckValue ^ orderArr[index - 1 + j]);
            }
            //判断校验
            if (dataCheckValue != orderArr[index - 1 + verifyLen]) {
                continue;
            }

            //尾符=0xAA,0xAA
            if (orderArr[index - 1 + verifyLen + 1] != (byte) 0xAA) {
                continue;
            }

            if (orderArr[index - 1 + verifyLen + 2] != (byte) 0xAA) {
                continue;
            }

            //截取有效数据
            return getRfidData(Arrays.copyOfRange(orderArr, i, length));

        }
        // If no position validates, the result is the same -1 default map as for a missing header.
        HashMap<String, Object> nullReceiveData = new HashMap<>(7);
        setFailData(nullReceiveData);
        nullReceiveData.put("RfidDefaultState", -1);
        return nullReceiveData;

    }

    public static HashMap<String, Object> getRfidData(byte[] orderArr) {
        HashMap<String, Object> result = new HashMap<>(7);
        //UUid
        byte[] uuidArr = new byte[8];
        //数据位UUID
        int countConent = 4;
        // Offset 4 is the first byte after header and length. The check guarantees the 8-byte UUID
        // and the barcode-length byte at offset 12 both exist.
        if (orderArr.length < countConent + uuidArr.length + 1) {
            return rfidFailData();
        }
        int j = 0;
        for (int i = countConent; i < countConent + uuidArr.length; i++) {
            uuidArr[j] = orderArr[i];
            j = j + 1;
        }
        result.put("RfidUuid", ByteUtil.toHex(uuidArr));

        // From offset 12 the layout is: barcode length b, b barcode bytes, serial length s, s
        // serial bytes, 2 bytes paper metres, 2 bytes used metres and 1 byte consumable type.
        // Example b = 3, s = 4: barcode at 13..15, serial length at 16, serial at 17..20, metres
        // at 21..24 and type at 25, so at least 26 bytes are needed.
        int startBatchPost = countConent + uuidArr.length;

        // 条码长度
        int batchNumber = ByteUtil.byte2int(orderArr[startBatchPost]);

        startBatchPost = startBatchPost + 1;
        int serialNumberEndPost = startBatchPost + batchNumber;
        // Keeps the serial-length byte, which sits at serialNumberEndPost, inside the array.
        if (serialNumberEndPost >= orderArr.length) {
            return rfidFailData();
        }
        //条码数据
        byte[] batchNumberByte = new byte[batchNumber];
        j = 0;
        for (int i = startBatchPost; i < serialNumberEndPost; i++) {
            batchNumberByte[j] = orderArr[i];
            j = j + 1;
        }

        // Barcode and serial bytes are decoded with the platform default charset.
        result.put("RfidBarCode", new String(batchNumberByte));

        startBatchPost = serialNumberEndPost;
        //序列号结束位置
        int serialNumberLength = ByteUtil.byte2int(orderArr[startBatchPost]) + serialNumberEndPost + 1;
        //序列号后还需2字节纸面米数、2字节已使用米数、1字节耗材类型
        if (serialNumberLength + 5 > orderArr.length) {
            return rfidFailData();
        }

        // serialNumberLength is an end index, not a length: it points one past the last serial
        // byte, so the serial array size is that index minus the start.
        startBatchPost = startBatchPost + 1;
        //序列号数据
        byte[] serialNumberByte = new byte[serialNumberLength - startBatchPost];
        j = 0;
        for (int i = startBatchPost; i < serialNumberLength; i++) {
            serialNumberByte[j] = orderArr[i];
            j = j + 1;
        }
        result.put("RfidBatchSerialNumber", new String(serialNumberByte));

        //纸面米数
        int paperMeterPostStart = serialNumberLength;
        //纸面米数2byte
        byte[] paperMeterPaper = new byte[2];
        j = 0;
        for (int i = paperMeterPostStart; i < paperMeterPostStart + paperMeterPaper.length; i++) {
            paperMeterPaper[j] = orderArr[i];
            j = j + 1;
        }
        // Metre counts are big-endian 16-bit values; bytes 0x01 0xF4 give 500.
        result.put("RfidAllPaperMetres", ByteUtil.byte2int(paperMeterPaper[0]) * 256 + ByteUtil.byte2int(paperMeterPaper[1]));

        //已使用米数
        int alreadyUsePostStart = paperMeterPostStart + paperMeterPaper.length;
        //已使用米数2byte
        byte[] alreadyUsePaper = new byte[2];
        j = 0;
        for (int i = alreadyUsePostStart; i < alreadyUsePostStart + alreadyUsePaper.length; i++) {
            alreadyUsePaper[j] = orderArr[i];
            j = j + 1;
        }

        result.put("RfidUsedPaperMetres", ByteUtil.byte2int(alreadyUsePaper[0]) * 256 + ByteUtil.byte2int(alreadyUsePaper[1]));

        //耗材类型
        int usePaperTypePostStart = alreadyUsePostStart + alreadyUsePaper.length;
        //耗材类型1byte
        byte[] usePaperTypePaper = new byte[1];
        j = 0;
        for (int i = usePaperTypePostStart; i < usePaperTypePostStart + usePaperTypePaper.length; i++) {
            usePaperTypePaper[j] = orderArr[i];
            j = j + 1;
        }
        result.put("RfidConsumablesType", ByteUtil.byte2int(usePaperTypePaper[0]));

        // State 0 is set only after every field has been read.
        result.put("RfidDefaultState", 0);

        return result;

    }

    /**
     * Uses the defaults from setFailData plus state -1; every early exit in getRfidData returns
     * this.
     */
    private static HashMap<String, Object> rfidFailData() {
        HashMap<String, Object> nullReceiveData = new HashMap<>(7);
        setFailData(nullReceiveData);
        nullReceiveData.put("RfidDefaultState", -1);
        return nullReceiveData;
    }

    /**
     * 设置默认数据
     *
     * @param nullReceiveData 错误指令默认数据
     */
    public static void setFailData(HashMap<String, Object> nullReceiveData) {
        // Fills the six field keys with empty strings and -1 but leaves RfidDefaultState to the
        // caller, which sets -1, -2 or -3 depending on the failure.
        nullReceiveData.put("RfidUuid", "");
        nullReceiveData.put("RfidBarCode", "");
        nullReceiveData.put("RfidBatchSerialNumber", "");
        nullReceiveData.put("RfidAllPaperMetres", -1);
        nullReceiveData.put("RfidUsedPaperMetres", -1);
        nullReceiveData.put("RfidConsumablesType", -1);
    }

    /**
     * 解析当前打印机盖子状态
     *
     * @param callbackInfo 回调
     * @param status0      状态
     * @param type         设备类型
     */
    public static void parseClosingState(Callback callbackInfo, byte status0, int type) {
        int status = ByteUtil.byte2int(status0);
        //以下机型上报值直接使用，其余机型取反
        if (type != 512
                && type != 513
                && type != 2304
                && type != 1792
                && type != 3584
                && type != 2560) {
            // For any type outside the six listed, the raw value is inverted: 0 becomes 1 and any
            // non-zero value becomes 0. Example: type 256 reporting 0 yields cover status 1, while
            // type 512 reporting 0 stays 0.
            if (status == 0) {
                status = 1;
            } else {
                status = 0;
            }
        }
        // PrinterConstants.coverStatus is shared static state. The callback fires only when the
        // decoded value differs from it, so repeated identical reports stay silent.
        if (PrinterConstants.coverStatus != status) {
            PrinterConstants.coverStatus = status;
            callbackInfo.onCoverStatus(PrinterConstants.coverStatus);
        }


    }

    /**
     * 电量状态
     *
     * @param callbackInfo 回调
     * @param status0      状态
     */
    public static void parsePowerLevel(Callback callbackInfo, byte status0) {
        int status = ByteUtil.byte2int(status0);
        // Reports only changes, like the cover: the shared power level is updated and
        // onElectricityChange fires only for a new value.
        if (PrinterConstants.powerLevel != status) {
            PrinterConstants.powerLevel = status;
            callbackInfo.onElectricityChange(PrinterConstants.powerLevel);
        }
    }

    /**
     * 纸张状态
     *
     * @param callbackInfo 回调
     * @param status0      状态
     */
    public static void parsePaperState(Callback callbackInfo, byte status0) {
        int status = ByteUtil.byte2int(status0);
        // The shared paper status is updated, and onPaperStatus fires, only when the value
        // changes.
        if (PrinterConstants.paperStatus != status) {
            PrinterConstants.paperStatus = status;
            callbackInfo.onPaperStatus(PrinterConstants.paperStatus);
        }
    }

    /**
     * RFID状态
     *
     * @param callbackInfo 回调
     * @param status0      状态
     * @param type         设备类型
     */
    public static void parseRfidReadState(Callback callbackInfo, byte status0, int type) {
        int status = ByteUtil.byte2int(status0);
        // Only the shared rfidReadStatus is updated; no callback is fired for the RFID state.
        if (PrinterConstants.rfidReadStatus != status) {
            PrinterConstants.rfidReadStatus = status;
        }
    }

    /**
     * Finds the first advanced-status frame at or after index whose header, checksum and tail
     * check out. It then feeds the cover, power, paper and RFID bytes for the given type into the
     * parse* methods, which update PrinterConstants and fire callbacks on change.
     */
    public static void parsePrinterAdvancedData(int type, int index, byte[] receiveData, Callback callback) {
        int realDataPost = index;
        //返回数据实际长度
        int allDataLength = 0;
        int size = receiveData.length;
        //标头码
        byte[] headerByte = PrinterConstants.ADVANCED_DATA_HEADER;
        //按机型确定数据总长度
        if (type == 512
                || type == 513
                || type == 2304
                || type == 2560
                || type == 256
                || type == 260
                || type == 262
                || type == 257
                || type == 258
                || type == 1792
                || type == 3584) {
            // The types listed here share one frame length. The other groups use the paper/RFID,
            // extended and full lengths, and an unlisted type leaves allDataLength at 0.
            allDataLength = PrinterConstants.COVER_POWER_DATA_LENGTH;

        } else if (type == 1025) {
            allDataLength = PrinterConstants.PAPER_RFID_DATA_LENGTH;

        } else if (type == 2049
                || type == 2050
                || type == 2051
                || type == 2052) {
            allDataLength = PrinterConstants.EXTENDED_STATUS_DATA_LENGTH;

        } else if (type == 768
                || type == 769
                || type == 770
                || type == 771
                || type == 2816
                || type == 772
                || type == 775
                || type == 774) {
            allDataLength = PrinterConstants.FULL_STATUS_DATA_LENGTH;
        }

        // size is receiveData.length, so this condition holds, and the method returns, only for an
        // empty array.
        if (!(size != 0 || size != receiveData.length)) {
            return;
        }

        boolean checkHeaderFlag = false;

        for (realDataPost = realDataPost; realDataPost < size; realDataPost++) {
            if (receiveData[realDataPost] != headerByte[0]) {
                continue;
            }
            // A start must leave room for the whole allDataLength-byte frame before header bytes 1
            // and 2 are compared.
            if (!(realDataPost + allDataLength <= size)) {
                continue;
            }

            for (int i = 1; i < 3; i++) {

                if (receiveData[realDataPost + i] == headerByte[i]) {

                } else {
                    break;
                }
                if (i == 2) {
                    checkHeaderFlag = true;
                }
            }

            if (!checkHeaderFlag) {
                continue;
            }

            //判断校验
            int checkLength = allDataLength - 3 - 2;
            // With frame length L, the XOR runs over bytes pos + 2 through pos + L - 4 and must
            // equal byte pos + L - 3, and the last two bytes, pos + L - 2 and pos + L - 1, must be
            // 0xAA. The field offsets below count from checkDataPost = pos + 3.
            int checkDataPost = realDataPost + 3;
            byte checkData = receiveData[checkDataPost - 1];
            //获取校验结果
            for (int i = 1; i < checkLength; i++) {
                checkData = (byte) (checkData ^ receiveData[checkDataPost - 1 + i]);
            }
            //判断校验
            if (checkData != receiveData[checkDataPost - 1 + checkLength]) {
                continue;
            }

            //尾符=0xAA,0xAA
            if (receiveData[checkDataPost - 1 + checkLength + 1] != (byte) 0xAA) {
                continue;
            }

            if (receiveData[checkDataPost - 1 + checkLength + 2] != (byte) 0xAA) {
                continue;
            }

            // Types 256, 260, 262 and 258 report only the cover. Type 257 has a frame length but
            // no fields are read for it.
            if (type == 256 ||
                    type == 260 ||
                    type == 262 ||
                    type == 258
            ) {
                //盖子状态
                int coverStatusPost = checkDataPost + 9;
                parseClosingState(callback, receiveData[coverStatusPost], type);

            } else if (type == 512
                    || type == 513
                    || type == 2304
                    || type == 2560
                    || type == 1792
                    || type == 3584) {
                //盖子状态
                int coverStatusPost = checkDataPost + 9;
                parseClosingState(callback, receiveData[coverStatusPost], type);

                //电量
                int electricityPost = checkDataPost + 10;
                parsePowerLevel(callback, receiveData[electricityPost]);

                //rfid状态
                int rfidPost = checkDataPost + 9;
                // In this group the RFID state is read from the same byte as the cover state,
                // offset 9.
                parseRfidReadState(callback, receiveData[rfidPost], type);

            } else if (type == 2049
                    || type == 2050
                    || type == 2051
                    || type == 2052) {
                //盖子状态
                int coverStatusPost = checkDataPost + 16;
                // Extended-status frames carry cover, power, paper and RFID at offsets 16 to 19.
                parseClosingState(callback, receiveData[coverStatusPost], type);

                //电量
                int electricityPost = checkDataPost + 17;
                parsePowerLevel(callback, receiveData[electricityPost]);

                //纸张状态
                int paperStatusPost = checkDataPost + 18;
                parsePaperState(callback, receiveData[paperStatusPost]);

                //rfid状态
                int rfidPost = checkDataPost + 19;
                parseRfidReadState(callback, receiveData[rfidPost], type);

            } else if (type == 1025) {
                //纸张状态
                int paperStatusPost = checkDataPost + 19;
                // This type carries only paper, at offset 19, and RFID, at offset 20.
                parsePaperState(callback, receiveData[paperStatusPost]);

                //rfid状态
                int rfidPost = checkDataPost + 20;
                parseRfidReadState(callback, receiveData[rfidPost], type);

            } else if (type == 768
                    || type == 769
                    || type == 770
                    || type == 771
                    || type == 2816
                    || type == 772
                    || type == 775
                    || type == 774) {
                // The full-status group also sets the shared advancedStatusFlag to 1. Its fields
                // sit one byte later than in the cover/power group, at offsets 10 to 13.
                if (PrinterConstants.advancedStatusFlag != 1) {
                    PrinterConstants.advancedStatusFlag = 1;
                }

                //盖子状态
                int coverStatusPost = checkDataPost + 10;
                parseClosingState(callback, receiveData[coverStatusPost], type);

                //电量
                int electricityPost = checkDataPost + 11;
                parsePowerLevel(callback, receiveData[electricityPost]);

                //纸张状态
                int paperStatusPost = checkDataPost + 12;
                parsePaperState(callback, receiveData[paperStatusPost]);

                //rfid状态
                int rfidPost = checkDataPost + 13;
                parseRfidReadState(callback, receiveData[rfidPost], type);
            }

            // Stops after the first valid frame; later frames in the same buffer are not parsed.
            break;

        }


    }
}
