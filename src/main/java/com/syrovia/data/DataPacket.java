package com.syrovia.data;

import java.io.InvalidObjectException;

/**
 * A checked packet between the SDK and a Detong printer: HEAD, command, payload length, payload,
 * then the XOR of command, length and payload.
 */
public final class DataPacket {

    public static final byte HEAD = (byte) 0xAA;

    public final byte command;
    public final byte[] data;

    public DataPacket(byte command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    /**
     * @return the packet at buffer[offset, length), or null while it is incomplete
     * @throws InvalidObjectException when the bytes cannot be a packet
     */
    public static DataPacket parse(byte[] buffer, int offset, int length) throws InvalidObjectException {
        // The head is checked first, so a wrong first byte throws even when only that byte has
        // arrived.
        if (buffer[offset] != HEAD) {
            throw new InvalidObjectException("packet head");
        }
        // length is an end index. Below 3 bytes the payload length byte has not arrived yet.
        if (length - offset < 3) {
            return null;
        }
        int size = buffer[offset + 2] & 0xff;
        // Head, command, length byte and check add 4 bytes, so a 2-byte payload needs 6.
        if (length - offset < size + 4) {
            return null;
        }
        // The check starts from command ^ length, as toBytes builds it.
        byte check = (byte) (buffer[offset + 1] ^ buffer[offset + 2]);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = buffer[offset + 3 + i];
            check ^= data[i];
        }
        if (check != buffer[offset + 3 + size]) {
            throw new InvalidObjectException("packet check");
        }
        return new DataPacket(buffer[offset + 1], data);
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[data.length + 4];
        bytes[0] = HEAD;
        bytes[1] = command;
        // The length is a single byte, so data must stay within 255 bytes.
        bytes[2] = (byte) data.length;
        byte check = (byte) (command ^ data.length);
        for (int i = 0; i < data.length; i++) {
            bytes[3 + i] = data[i];
            check ^= data[i];
        }
        bytes[3 + data.length] = check;
        return bytes;
    }
}
