package labelprinter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain stand-in for a device that is not rebuilt: a B32 Bluetooth label printer on the other end
 * of the serial link. It answers each frame the SDK writes at once (0x55 0x55, command, length,
 * payload, XOR, 0xAA 0xAA): the handshake, the printer type (2049), its details, the label type,
 * print mode and density settings, and a page (start, size, copies, rows, the 200-row block checks,
 * page end, page count, job end). It keeps the rows it receives and counts the pages of the
 * current job.
 */
public class LabelPrinter {

    public volatile int pageHeight;
    public volatile int rowsReceived;
    public volatile int printedRows;
    public volatile int pagesPrinted;
    public volatile boolean jobEnded;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] replies = new byte[0];
    private int replyPosition;
    private int copies;

    public final InputStream fromPrinter = new InputStream() {
        @Override
        public int available() {
            synchronized (LabelPrinter.this) {
                return replies.length - replyPosition;
            }
        }

        @Override
        public int read() {
            synchronized (LabelPrinter.this) {
                return replyPosition < replies.length ? replies[replyPosition++] & 0xff : -1;
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            synchronized (LabelPrinter.this) {
                int count = Math.min(length, replies.length - replyPosition);
                if (count <= 0) {
                    return length == 0 ? 0 : -1;
                }
                System.arraycopy(replies, replyPosition, buffer, offset, count);
                replyPosition += count;
                return count;
            }
        }
    };

    public final OutputStream toPrinter = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int offset, int length) {
            synchronized (LabelPrinter.this) {
                pending.write(data, offset, length);
                byte[] buffer = pending.toByteArray();
                int start = 0;
                while (buffer.length - start >= 7) {
                    int size = buffer[start + 3] & 0xff;
                    if (buffer.length - start < size + 7) {
                        break;
                    }
                    byte[] payload = new byte[size];
                    System.arraycopy(buffer, start + 4, payload, 0, size);
                    answer(buffer[start + 2] & 0xff, payload);
                    start += size + 7;
                }
                pending.reset();
                pending.write(buffer, start, buffer.length - start);
            }
        }
    };

    private void answer(int command, byte[] payload) {
        switch (command) {
            case 0xC1: // connect: protocol type 1
                reply(0xC2, 1);
                break;
            case 0x40: // information of type payload[0]
                if (payload[0] == 8) {
                    reply(0x48, 0x08, 0x01);
                } else {
                    reply(0x00, 0x01);
                }
                break;
            case 0x5A: // details: hardware 1.00, software 2.00, 864-dot head, no RFID
                reply(0x5B, 1, 0, 2, 0, 0x03, 0x60, 0, 0, 0, 0);
                break;
            case 0x23:
                reply(0x33, 1);
                break;
            case 0x2B:
                reply(0x3B, 1);
                break;
            case 0x21:
                reply(0x31, 1);
                break;
            case 0x01: // job start
                pagesPrinted = 0;
                reply(0x02, 1);
                break;
            case 0x03: // page start
                rowsReceived = 0;
                reply(0x04, 1);
                break;
            case 0x13: // page size: rows, dots per row
                pageHeight = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
                reply(0x14, 1);
                break;
            case 0x15:
                copies = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
                reply(0x16, 1);
                break;
            case 0x84: // blank rows: row (2), count
            case 0x85: // printed rows: row (2), dots per third (3), count, dots
                int count = payload[command == 0x84 ? 2 : 5] & 0xff;
                rowsReceived += count;
                if (command == 0x85) {
                    printedRows += count;
                }
                int block = rowsReceived / 200;
                if (rowsReceived % 200 == 0 && pageHeight >= rowsReceived) {
                    reply(0xD3, block >> 8, block & 0xff, 0);
                }
                break;
            case 0xD3: // the SDK asks again about a block
                reply(0xD3, payload[0], payload[1], 0);
                break;
            case 0xE3: // page end: the copies are printed
                pagesPrinted += copies;
                reply(0xE4, 1);
                break;
            case 0xA3: // page count
                reply(0xB3, pagesPrinted >> 8, pagesPrinted & 0xff);
                break;
            case 0xF3:
                jobEnded = true;
                reply(0xF4, 1);
                break;
            default:
                reply(0x00, 0x01);
        }
    }

    private void reply(int command, int... payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) command;
        frame[3] = (byte) payload.length;
        int check = command ^ payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
            check ^= payload[i];
        }
        frame[4 + payload.length] = (byte) check;
        frame[5 + payload.length] = (byte) 0xAA;
        frame[6 + payload.length] = (byte) 0xAA;
        byte[] all = new byte[replies.length - replyPosition + frame.length];
        System.arraycopy(replies, replyPosition, all, 0, replies.length - replyPosition);
        System.arraycopy(frame, 0, all, replies.length - replyPosition, frame.length);
        replies = all;
        replyPosition = 0;
    }
}
