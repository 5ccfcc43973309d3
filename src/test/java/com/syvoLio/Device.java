/*
 * Plays a tracker against the server over a local socket and builds the bytes a tracker sends. The
 * constructor opens the connection. login sends a two-byte length and the IMEI text. send writes a
 * packet and reads a fixed number of answer bytes, and more drains anything the server pushes
 * unasked, such as a command frame. codec8e and codec12Response wrap their data with frame, which
 * adds the zero preamble, the data length and a CRC-16. Record lays out one AVL record with its IO
 * elements grouped by value size.
 */
package com.syvoLio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HexFormat;

/**
 * A tracker's side of the connection, and the packets it sends: the login, Codec 8 Extended
 * records and a Codec 12 response.
 */
public final class Device implements AutoCloseable {
    private final Socket socket;

    public Device(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // Every read blocks for at most five seconds, so a silent server fails a test instead of
        // hanging it; more changes this limit and then puts it back.
        socket.setSoTimeout(5000);
    }

    /** Sends the packet and reads the answer's first bytes. */
    public byte[] send(byte[] packet, int answerLength) throws IOException {
        socket.getOutputStream().write(packet);
        socket.getOutputStream().flush();
        // readNBytes returns fewer bytes than asked only when the stream ends first, so a short or
        // empty result means the server closed the connection; an answerLength of 0 reads nothing.
        return socket.getInputStream().readNBytes(answerLength);
    }

    public byte[] login(String imei) throws IOException {
        byte[] id = imei.getBytes();
        // The login answer is a single byte; a 15-digit IMEI gives a 17-byte packet, 000F followed
        // by the digits.
        return send(ByteBuffer.allocate(id.length + 2).putShort((short) id.length).put(id).array(), 1);
    }

    /** Logs in on a new connection, sends the records in one packet and returns the answer in hex. */
    public static String deliver(int port, String imei, Record... records) throws IOException {
        try (Device device = new Device(port)) {
            device.login(imei);
            // The answer to a record packet is four bytes, which the tests expect to hold the
            // record count: 00000001 for one record.
            return hex(device.send(codec8e(records), 4));
        }
    }

    /** Whatever else the server sends within the time given. */
    public byte[] more(int millis) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        socket.setSoTimeout(millis);
        InputStream in = socket.getInputStream();
        try {
            // Reads until the stream ends or the timeout fires; the timeout is the usual way out,
            // and bytes read before it are kept.
            for (int b = in.read(); b != -1; b = in.read()) {
                received.write(b);
            }
        } catch (SocketTimeoutException quiet) {
            // nothing more
        } finally {
            // Restored in finally so later sends get the five-second limit back even after a
            // failure.
            socket.setSoTimeout(5000);
        }
        return received.toByteArray();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /** A Codec 8 Extended packet of the records given. */
    public static byte[] codec8e(Record... records) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The codec id and both record counts are single bytes, so only the low eight bits of
        // records.length are written.
        data.write(0x8E);
        data.write(records.length);
        for (Record record : records) {
            data.writeBytes(record.bytes());
        }
        data.write(records.length);
        return frame(data.toByteArray());
    }

    /** A device's Codec 12 response (type 6) carrying the text. */
    public static byte[] codec12Response(String text) {
        byte[] body = text.getBytes();
        // The data is codec id 0x0C, quantity 1, type 6, a four-byte text length, the text and a
        // closing quantity 1; those fixed fields are the 8 extra bytes.
        return frame(ByteBuffer.allocate(body.length + 8).put((byte) 0x0C).put((byte) 1).put((byte) 6)
                .putInt(body.length).put(body).put((byte) 1).array());
    }

    private static byte[] frame(byte[] data) {
        // CRC-16 with the reflected polynomial 0xA001 and initial value 0, the same loop as
        // Protocol.getCrc16, taken over the data alone, not the preamble or length.
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // Four zero bytes, the four-byte data length, the data and a four-byte CRC whose upper two
        // bytes are always zero, since crc never leaves 16 bits; hence data.length + 12.
        return ByteBuffer.allocate(data.length + 12).putInt(0).putInt(data.length).put(data).putInt(crc).array();
    }

    /** One AVL record: time in seconds, position, speed, the event IO id and the IO elements. */
    public static final class Record {
        /**
         * 26 bytes: an 8-byte millisecond time, priority 0, longitude and latitude in 1e-7
         * degrees, then fixed altitude 100, angle 90 and 9 satellites, the 2-byte speed and the
         * 2-byte event IO id.
         */
        private final ByteBuffer head = ByteBuffer.allocate(26);
        /**
         * Groups 0 to 3 hold the elements of 1, 2, 4 and 8 bytes, and group 4 the variable-length
         * ones; counts keeps the number in each.
         */
        private final ByteArrayOutputStream[] groups = new ByteArrayOutputStream[5];
        private final int[] counts = new int[5];
        /**
         * Stays null unless declaredTotal is called, in which case bytes writes the real element
         * total.
         */
        private Integer declaredTotal;

        public Record(long seconds, double lat, double lng, int speed, int eventId) {
            // Longitude goes before latitude. Rounding to 1e-7 turns 54.7146368 into 547146368,
            // which fits an int for any valid coordinate.
            head.putLong(seconds * 1000).put((byte) 0).putInt((int) Math.round(lng * 1e7))
                    .putInt((int) Math.round(lat * 1e7)).putShort((short) 100).putShort((short) 90)
                    .put((byte) 9).putShort((short) speed).putShort((short) eventId);
            for (int i = 0; i < groups.length; i++) {
                groups[i] = new ByteArrayOutputStream();
            }
        }

        /** An element of 1, 2, 4 or 8 bytes. */
        public Record io(int id, int size, long value) {
            // numberOfTrailingZeros maps size 1, 2, 4, 8 to groups 0, 1, 2, 3, so size must be one
            // of these.
            int group = Integer.numberOfTrailingZeros(size);
            ByteBuffer element = ByteBuffer.allocate(2 + size).putShort((short) id);
            // Writes the low size bytes of value, most significant first: size 2 with value 12500
            // gives 30 D4.
            for (int i = size - 1; i >= 0; i--) {
                element.put((byte) (value >>> (8 * i)));
            }
            groups[group].writeBytes(element.array());
            counts[group]++;
            return this;
        }

        /** A variable-length element. */
        public Record io(int id, byte[] value) {
            // A two-byte id, a two-byte length, then the bytes themselves.
            groups[4].writeBytes(ByteBuffer.allocate(4 + value.length).putShort((short) id)
                    .putShort((short) value.length).put(value).array());
            counts[4]++;
            return this;
        }

        /** Declares a total other than the elements' count. */
        public Record declaredTotal(int total) {
            declaredTotal = total;
            return this;
        }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(head.array());
            int total = counts[0] + counts[1] + counts[2] + counts[3] + counts[4];
            // A declared total lets a record claim more elements than its groups hold, as the
            // parsing-error test needs.
            out.writeBytes(ByteBuffer.allocate(2).putShort((short) (declaredTotal == null ? total : declaredTotal)).array());
            for (int i = 0; i < groups.length; i++) {
                // Each group is written as its two-byte count followed by its elements, in the
                // order 1, 2, 4, 8 bytes, then variable; an empty group still writes its zero
                // count.
                out.writeBytes(ByteBuffer.allocate(2).putShort((short) counts[i]).array());
                out.writeBytes(groups[i].toByteArray());
            }
            return out.toByteArray();
        }
    }
}
