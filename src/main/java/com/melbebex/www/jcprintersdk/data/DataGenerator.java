package com.melbebex.www.jcprintersdk.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Builds the variable frames of the printer protocol (layout in PrinterConstants).
 */
public class DataGenerator {

    /**
     * Firmware is sent in slices of this many bytes; the printer asks for slice n by index.
     */
    private static final int FIRMWARE_SLICE = 200;

    /**
     * The frame is 0x55 0x55, command, length, payload, check, 0xAA 0xAA. The check is the XOR of
     * command, length and payload bytes. The payload must hold at most 255 bytes because the
     * length is one byte. Example: command 0x40 with payload {0x08} gives check 0x40^0x01^0x08 =
     * 0x49.
     */
    private static byte[] generateFrame(int command, byte[] payload) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x55);
        stream.write(0x55);
        stream.write(command);
        stream.write(payload.length);
        int check = command ^ payload.length;
        for (byte b : payload) {
            stream.write(b);
            // Negative bytes sign-extend into the int check, but this only touches the high bits,
            // and write keeps the low 8 bits.
            check ^= b;
        }
        stream.write(check);
        stream.write(0xaa);
        stream.write(0xaa);
        return stream.toByteArray();
    }

    /**
     * Information request 0x40; the printer answers with command 0x40 + type.
     *
     * @param type 1 density, 2 speed, 3 label type, 6 language, 7 shutdown time, 8 printer type,
     *             9 software version, 10 battery, 11 serial number, 12 hardware version,
     *             13 Bluetooth address, 14 print mode
     */
    public static byte[] generateGetPrinterInfoType(int type) {
        return generateFrame(0x40, new byte[]{(byte) type});
    }

    /**
     * Copies of the current page, high byte first.
     */
    public static byte[] generateSendPrintQuantity(int quantity) {
        // Example: 300 copies go out as 0x01 0x2C. Quantities above 65535 do not fit in two bytes.
        return generateFrame(0x15, new byte[]{(byte) (quantity / 256), (byte) (quantity % 256)});
    }

    /**
     * Check of one 200-row block: kind 0 the printer allows the next block, 1 it is busy, 2 the
     * SDK asks again.
     */
    public static byte[] generateCheckData200(int block, int kind) {
        return generateFrame(0xD3, new byte[]{(byte) (block / 256), (byte) (block % 256), (byte) kind});
    }

    /**
     * Head of the printer's request to send a 200-row block again.
     */
    public static byte[] generateCheckData200DataResend(int block) {
        return new byte[]{0x55, 0x55, (byte) 0xD4};
    }

    /**
     * Check of one row group of the on-demand protocol, same kinds as generateCheckData200.
     */
    public static byte[] generateCheckData(int block, int kind) {
        return generateFrame(0xD6, new byte[]{(byte) (block / 256), (byte) (block % 256), (byte) kind});
    }

    /**
     * Head of the printer's request to send a row group again.
     */
    public static byte[] generateCheckDataDataResend(int block) {
        return new byte[]{0x55, 0x55, (byte) 0xD7};
    }

    /**
     * Error frame the printer sends for the given code.
     */
    public static byte[] generateAbnormalResponse(int code) {
        return generateFrame(0xDB, new byte[]{(byte) code});
    }

    /**
     * Upgrade request: the target version as text, then 1 when the transfer is CRC-checked.
     */
    public static byte[] generateUpdateFirmwareInstruction(boolean crc, String version) {
        // A null version sends only the CRC flag byte.
        byte[] text = version == null ? new byte[0] : version.getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[text.length + 1];
        System.arraycopy(text, 0, payload, 0, text.length);
        payload[text.length] = (byte) (crc ? 1 : 0);
        return generateFrame(0x99, payload);
    }

    /**
     * The printer's answer to the upgrade request: 0 accepted, 1 refused.
     */
    public static byte[] generateUpdateFirmwareInstructionCheck(int result, boolean crc) {
        return generateFrame(0x98, new byte[]{(byte) result, (byte) (crc ? 1 : 0)});
    }

    /**
     * CRC32 of the data, high byte first.
     */
    public static byte[] generateCyclicRedundancyCheckInstruction(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        long value = crc32.getValue();
        // Each cast keeps the low 8 bits of its shift. Example: 0x1234ABCD becomes 12 34 AB CD.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * CRC32 of the data as 8 upper-case hex digits, the form firmware files give it in.
     */
    public static String generateCyclicRedundancyCheckValue(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return String.format(Locale.US, "%08X", crc32.getValue());
    }

    /**
     * CRC-checked frame: 0x55 0x55, the body, CRC32 of the body, 0xAA 0xAA.
     */
    public static byte[] generateCyclicRedundancyCheck(byte[] body) {
        byte[] crc = generateCyclicRedundancyCheckInstruction(body);
        // The array is two head bytes, the body, four CRC bytes and two tail bytes, which is
        // body.length + 8. The CRC covers the body only.
        byte[] data = new byte[body.length + 8];
        data[0] = 0x55;
        data[1] = 0x55;
        System.arraycopy(body, 0, data, 2, body.length);
        System.arraycopy(crc, 0, data, 2 + body.length, 4);
        data[body.length + 6] = (byte) 0xaa;
        data[body.length + 7] = (byte) 0xaa;
        return data;
    }

    /**
     * Tells the printer the CRC32 (8 hex digits) the whole image must have.
     */
    public static byte[] generateCyclicRedundancyCheckSendInstruction(String crcHex) {
        // Text that is not hex makes parseLong throw NumberFormatException. Only the low 32 bits
        // of the value are sent.
        long value = Long.parseLong(crcHex.trim(), 16);
        return generateFrame(0x97, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    /**
     * Slice the printer asked for in a CRC-checked request (0x55 0x55 0x9A, index high, index low,
     * ...): 0x9A, index, slice length, the slice, CRC32 of all of it. Mode 1 marks the last slice.
     */
    public static List<Byte> generateSendInstructionWithCrc(byte[] request, int mode, byte[] firmware, int length) {
        byte[] body = sliceBody(request, mode, firmware, length);
        byte[] crc = generateCyclicRedundancyCheckInstruction(body);
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x55);
        data.add((byte) 0x55);
        for (byte b : body) {
            data.add(b);
        }
        for (byte b : crc) {
            data.add(b);
        }
        data.add((byte) 0xaa);
        data.add((byte) 0xaa);
        return data;
    }

    /**
     * As generateSendInstructionWithCrc with a one-byte XOR (block check) instead of the CRC.
     */
    public static List<Byte> generateSendInstructionWithBbc(byte[] request, int mode, byte[] firmware, int length) {
        byte[] body = sliceBody(request, mode, firmware, length);
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x55);
        data.add((byte) 0x55);
        // Unlike generateFrame, this XOR starts from 0 and covers only the body, beginning at
        // 0x9A.
        byte check = 0;
        for (byte b : body) {
            data.add(b);
            check ^= b;
        }
        data.add(check);
        data.add((byte) 0xaa);
        data.add((byte) 0xaa);
        return data;
    }

    private static byte[] sliceBody(byte[] request, int mode, byte[] firmware, int length) {
        // The slice index is bytes 3 and 4 of the request, high byte first, so the request must
        // hold at least 5 bytes.
        int index = (request[3] & 0xff) * 256 + (request[4] & 0xff);
        // Example: index 3 with length 700 starts at 600 and ends at 700, giving a last slice of
        // 100 bytes. An index past the end gives an empty slice instead of a copy out of range.
        int start = Math.min(index * FIRMWARE_SLICE, length);
        // Mode 1 sends everything from start to length in one slice, whatever its size.
        int end = mode == 1 ? length : Math.min(start + FIRMWARE_SLICE, length);
        byte[] body = new byte[6 + end - start];
        body[0] = (byte) 0x9A;
        body[1] = request[3];
        body[2] = request[4];
        body[3] = (byte) mode;
        // The slice length is sent high byte first, so 200 goes out as 0x00 0xC8.
        body[4] = (byte) ((end - start) / 256);
        body[5] = (byte) ((end - start) % 256);
        // The firmware array must hold at least length bytes.
        System.arraycopy(firmware, start, body, 6, end - start);
        return body;
    }
}
