/*
 * Builds and parses byte frames laid out as 0x55 0x55, command, length, payload, check byte, 0xAA
 * 0xAA. The check byte is the XOR of the command, the length and every payload byte. toBytes
 * writes one frame, and parseFrames scans a raw buffer for every frame whose markers, length and
 * check all match. readFromInputStream hands parseFrames whatever bytes a stream has ready.
 */
package com.melbebex.www.jcprintersdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * 功能：[一条完整的数据帧解析]
 * </p >
 */
public class DataFrame {

    public byte command;
    public byte[] payload = new byte[0];

    public DataFrame(byte command, byte[] payload) {
        this.command = command;
        this.payload = payload;
    }

    public static DataFrame[] parseFrames(byte[] data) {
        if (data == null) {
            return new DataFrame[0];
        }
        List<DataFrame> results = new ArrayList<>();
        try {
            // Eight bytes is the smallest frame (one payload byte plus seven framing bytes), so no
            // frame can start later; the scan advances one byte at a time, even after a match.
            for (int i = 0; i <= data.length - 8; i++) {
                if (data[i] != 0x55 || data[i + 1] != 0x55) {
                    // bad flag
                    continue;
                }
                // The length is a signed byte, so values above 127 read as negative and are
                // rejected by the size test below.
                byte size = data[i + 3];
                // A frame that runs past the end of the buffer is incomplete and skipped.
                if (size <= 0 || i + 6 + size >= data.length || data[i + 5 + size] != (byte) 0xAA || data[i + 6 + size] != (byte) 0xAA) {
                    // bad size or bad flag
                    continue;
                }
                byte command = data[i + 2];
                // For command 0x01 and payload {0x02}: 0x01^0x01 gives 0x00, then ^0x02 gives
                // check 0x02, matching the frame 55 55 01 01 02 02 AA AA.
                byte check = (byte) (command ^ size);
                for (int j = 0; j < size; j++) {
                    check = (byte) (check ^ data[i + 4 + j]);
                }
                if (check != data[i + 4 + size]) {
                    // bad check
                    continue;
                }
                results.add(new DataFrame(command, Arrays.copyOfRange(data, i + 4, i + 4 + size)));
            }
        } catch (Exception ignored) {
            // Any exception while scanning drops the frames already found, so callers get an empty
            // array and never a partial result.
            return new DataFrame[0];
        }
        return results.toArray(new DataFrame[0]);
    }

    /**
     * Reads the bytes the stream holds now and returns the frames among them.
     */
    public static DataFrame[] readFromInputStream(InputStream inputStream) throws IOException {
        // The buffer is sized to available(); when that is zero, read returns 0 and an empty array
        // comes back.
        byte[] buffer = new byte[inputStream.available()];
        int length = inputStream.read(buffer);
        if (length <= 0) {
            return new DataFrame[0];
        }
        return parseFrames(Arrays.copyOf(buffer, length));
    }

    public byte[] toBytes() {
        byte[] data = new byte[payload.length + 7];
        data[0] = 0x55;
        data[1] = 0x55;
        data[2] = command;
        data[3] = (byte) payload.length;
        byte check = (byte) (command ^ payload.length);
        for (int i = 0; i < payload.length; i++) {
            data[4 + i] = payload[i];
            check ^= payload[i];
        }
        data[4 + payload.length] = check;
        data[5 + payload.length] = (byte) 0xAA;
        data[6 + payload.length] = (byte) 0xAA;
        return data;
    }
}
