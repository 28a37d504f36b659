/*
 * Parses a printer input stream one byte at a time. Each byte is appended to a 1024-byte buffer,
 * which is then checked in order for binary status commands (when a listener is set), a checked
 * DataPacket starting with DataPacket.HEAD, or a text line ended by 0, CR or LF. Complete packets
 * and lines go to the subclass through onPackage and onLine. The deadline field ties the buffer to
 * time: partial data expires after 10 seconds. After an error, or when a byte arrives soon after
 * partial data expired, bytes are discarded until 1 second passes with none arriving.
 */
package com.syrovia.bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.common.BitUtils;
import com.syrovia.common.ByteUtils;
import com.syrovia.common.IntegerHolder;
import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataPacket;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.printer.PrinterBytesHandler;

import java.io.InvalidObjectException;

/**
 * 数据包流读取器。
 * <p>逐字节解析二进制指令、数据包以及文本行。</p>
 */
public abstract class PackageReader {

    /**
     * 本对象内使用的日记记录器。
     */
    public static Logger logger = Logger.getLogger("Bluetooth.PackageReader");

    /**
     * 包数据缓冲区。
     */
    public byte[] buffer = new byte[1024];

    /**
     * 已缓冲的数据长度。
     */
    public int bufferLength = 0;

    /**
     * 包事件监听器。
     *
     * @see ReaderListener
     */
    public ReaderListener listener = null;

    /**
     * 包数据超时设置。
     * <p>负数表示在其相反数所示的时间之前丢弃收到的数据；</p>
     * <p>0表示没有数据超时；</p>
     * <p>正数表示超时的结束时间；</p>
     */
    public long deadline = 0;

    /**
     * 包读取状态回调接口。
     */
    public interface ReaderListener {

    }

    /**
     * 提供一个字节的数据。
     * <p>内部将会识别二进制指令、数据包以及文本行。</p>
     *
     * @param b 读取到的字节数据。
     * @see com.syrovia.data.DataPacket
     * @see PackageReader.ReaderListener
     */
    public final void feedByte(byte b) {

        // uptimeMillis does not follow wall-clock changes, so the deadlines below are not moved by
        // clock adjustments.
        long now = SystemClock.uptimeMillis();
        if (deadline != 0) {
            // Example: with deadline 5000 and a byte at 5400, the pending bytes are cleared, the
            // byte is dropped and deadline becomes -6400. A byte at 6200 is also dropped and moves
            // it to -7200, while one at 7500 is parsed normally. A byte arriving 1 second or more
            // after the deadline is kept and starts a fresh buffer.
            if (deadline > 0) {
                // 接收数据超时，则丢弃已经收到的数据。
                if (now >= deadline) {
                    if (bufferLength != 0) {
                        BitUtils.toHexString(buffer, bufferLength);
                        bufferLength = 0;
                    }
                    // 超时后1秒内收到的数据视为错误数据，直接丢弃。
                    if (now < (deadline + 1000)) {
                        ByteUtils.toHex(b, false);
                        // 此后1秒内继续丢弃收到的数据。
                        deadline = -(now + 1000);
                        return;
                    }
                }
            } else {
                // 仍在丢弃数据的时间内，直接丢弃。
                if (now < (-deadline)) {
                    ByteUtils.toHex(b, false);
                    // 从当前时间起再丢弃1秒。
                    deadline = -(now + 1000);
                    return;
                }
            }
        }

        // 缓冲区溢出时 newData 保持为 false，丢弃已缓冲的数据。
        boolean newData = false;
        // A full buffer (1024 bytes) skips parsing and leaves newData false, which clears the
        // buffer and starts a 1-second discard below.
        if (bufferLength < 1024) {
            newData = true;
            buffer[bufferLength++] = b;

            // The loop body runs once. The loop lets each case leave with break and still reach
            // the deadline update at the end.
            do {
                // 如果有监听器，则需要先处理二进制指令。
                if (listener != null) {
                    // true means a binary command is incomplete, so its bytes stay buffered until
                    // more arrive. If the commands used every byte, there is nothing left to
                    // parse.
                    if (processBinaryCommands()) {
                        break;
                    }
                    if (bufferLength <= 0) {
                        break;
                    }
                }
                // A null result from DataPacket.parse means the packet is not complete yet. A
                // malformed packet throws and is treated as a stream error.
                if (buffer[0] == DataPacket.HEAD) {
                    // ************************ 尝试读取有校验的数据包 ************************
                    DataPacket pkg;
                    try {
                        pkg = DataPacket.parse(buffer, 0, bufferLength);
                    } catch (InvalidObjectException e) {
                        BitUtils.toHexString(buffer, bufferLength);
                        e.printStackTrace();
                        newData = false;
                        break;
                    }
                    if (pkg == null) {
                        break;
                    }
                    try {
                        // Exceptions from the subclass handler are printed and do not stop the
                        // reader. The buffer is cleared either way.
                        onPackage(pkg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    bufferLength = 0;
                } else if (buffer[0] >= 0 && buffer[0] < 127) {
                    // 以 0、'\r' 或 '\n' 作为一行文本的结束标志。
                    if (b != 0 && b != '\r' && b != '\n') {
                        // Other bytes only accumulate, and the line is decoded when a terminator
                        // arrives. Since buffer[0] decides the kind of input, a text line must
                        // start with a byte from 0 to 126.
                        break;
                    }

                    //空命令直接清空读取缓存
                    if (bufferLength <= 1) {
                        // A terminator on its own, such as the LF after a CR, is discarded without
                        // calling onLine.
                        bufferLength = 0;
                        break;
                    }

                    // ************************ 尝试读取文本数据 ************************
                    String line = StringUtils.decode(buffer, new IntegerHolder(0), bufferLength, null);
                    if (line != null) {
                        line = line.trim();
                        // Whitespace-only lines are dropped without calling onLine but still clear
                        // the buffer.
                        if (!TextUtils.isEmpty(line)) {
                            logger.isVerboseEnabled();
                            try {
                                onLine(line);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        bufferLength = 0;
                    } else {
                        BitUtils.toHexString(buffer, bufferLength);
                        newData = false;
                    }
                    break;
                } else {
                    // A first byte that is not HEAD and is negative or 127 cannot start a packet
                    // or text line, so it is handled as an error.
                    BitUtils.toHexString(buffer, bufferLength);
                    newData = false;
                    break;
                }
                break;
            } while (true);
        }

        // On success with bytes still pending, the partial data has 10 seconds to complete. An
        // empty buffer removes the deadline.
        if (newData) {
            if (bufferLength > 0) {
                deadline = now + 10000;   // 10 seconds
            } else {
                deadline = 0;
            }
        } else {
            // 出错后1秒内丢弃收到的数据。
            deadline = -(now + 1000);
            bufferLength = 0;
        }
    }

    /**
     * 处理缓冲区开头的二进制指令，并从缓冲区中移除已处理的字节。
     *
     * @return 指令数据不完整时返回true。
     */
    public final boolean processBinaryCommands() {
        // cpos is the scan position and step is the length of the command found there. A negative
        // step marks an incomplete command, stops the scan and keeps its bytes.
        int cpos = 0;
        int step = 0;
        while (cpos < bufferLength) {
            if (listener == null) {
                step = 0;
                break;
            }
            // The listener must be a PrinterBytesHandler or this cast throws. State is written
            // straight to handler.printer.
            PrinterBytesHandler handler = (PrinterBytesHandler) listener;
            byte cmd = buffer[cpos];
            if (cmd == -30) {
                handler.printer.printerState = 34;
                step = 1;
            } else if (cmd == -28) {
                handler.printer.printerState = 35;
                step = 1;
            } else if (cmd == 27) {
                if (cpos + 2 <= bufferLength) {
                    byte sub = buffer[cpos + 1];
                    if (sub == 6) {
                        if (cpos + 4 <= bufferLength) {
                            // Bit 2 gives state 34. Otherwise either bit 1 or bit 16 gives 35, and
                            // neither gives 0.
                            byte flags = buffer[cpos + 3];
                            if (BitUtils.hasFlag(flags, 2)) {
                                handler.printer.printerState = 34;
                            } else if (!BitUtils.hasFlag(flags, 1)
                                    && !BitUtils.hasFlag(flags, 16)) {
                                handler.printer.printerState = 0;
                            } else {
                                handler.printer.printerState = 35;
                            }
                            handler.printer.notifyChange(268435456);
                            step = 4;
                        } else {
                            step = -1;
                        }
                    } else if (sub == 23) {
                        if (cpos + 9 <= bufferLength) {
                            // Bytes 2-3 give the dpi and bytes 5-6 the page width. The dpi is also
                            // copied into printerConfig, so printerConfig and printerParam hold
                            // the same value.
                            handler.printer.printerParam.dpi = (short) ByteUtils.toInt(buffer[cpos + 2], buffer[cpos + 3]);
                            DzPrinter printer = handler.printer;
                            BluetoothUtils.PrinterConfig config = printer.printerConfig;
                            IDzPrinter2.PrinterParam param = printer.printerParam;
                            config.dpi = param.dpi;
                            param.pageWidth = (short) ByteUtils.toInt(buffer[cpos + 5], buffer[cpos + 6]);
                            step = 9;
                        } else {
                            step = -1;
                        }
                    } else if (sub == 24) {
                        // Example: 27, 24, 5 followed by five more bytes needs 8 bytes in total
                        // and advances 8. With fewer bytes buffered, it waits.
                        if (cpos + 3 <= bufferLength && cpos + 3 + (buffer[cpos + 2] & 0xFF) <= bufferLength) {
                            step = (buffer[cpos + 2] & 0xFF) + 3;
                        } else {
                            step = -1;
                        }
                    } else {
                        step = 1;
                    }
                } else {
                    step = -1;
                }
            } else {
                // Every byte that does not start a 27 command advances one position, so the scan
                // can only stop early on an incomplete 27 command.
                switch (cmd) {
                    case -26:
                        handler.printer.printerState = 35;
                        break;
                    case -25:
                        handler.printer.printerState = 35;
                        break;
                    case -24:
                        handler.printer.printerState = 0;
                        break;
                    case -23:
                        handler.printer.printerState = 12;
                        break;
                    default:
                        break;
                }
                step = 1;
            }
            if (step <= 0) {
                break;
            }
            cpos += step;
        }
        // Consumed bytes are removed by shifting the rest to the front. For example, 10 buffered
        // bytes with 4 consumed leave 6 starting at index 0.
        if (cpos > 0) {
            if (cpos < bufferLength) {
                System.arraycopy(buffer, cpos, buffer, 0, bufferLength - cpos);
                bufferLength -= cpos;
            } else {
                bufferLength = 0;
            }
        }
        // true only when an incomplete 27 command is waiting for more bytes.
        return step < 0;
    }

    /**
     * Receives each complete packet. Exceptions it throws are caught and printed by feedByte.
     */
    public abstract void onPackage(DataPacket data);

    /**
     * Receives each trimmed, non-empty text line.
     */
    public abstract void onLine(String data);
}
