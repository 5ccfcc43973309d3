/*
 * Stand-in for a GPS tracker (a device this machine doesn't have), for driving the server by hand.
 * It is not the device's firmware: it builds no packets and answers nothing by itself.
 *
 *   java stubs/TrackerDevice.java HOST PORT IMEI [HEX_PACKET ...]
 *
 * Connects, sends the IMEI login (2-byte length, then the IMEI) and prints the server's answer in
 * hex; then sends each packet given, as is, and prints each answer. Wherever what the server sent
 * holds a Codec 12 frame (codec id 0x0C), the command's text is printed too.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HexFormat;

public class TrackerDevice {
    private static final int WAIT_MS = 500;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/TrackerDevice.java HOST PORT IMEI [HEX_PACKET ...]");
            System.exit(2);
        }
        HexFormat hex = HexFormat.of().withUpperCase();
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            socket.setSoTimeout(WAIT_MS);
            byte[] imei = args[2].getBytes();
            byte[] login = ByteBuffer.allocate(imei.length + 2).putShort((short) imei.length).put(imei).array();
            exchange(socket, login, hex);
            for (int i = 3; i < args.length; i++) {
                exchange(socket, hex.parseHex(args[i]), hex);
            }
        }
    }

    private static void exchange(Socket socket, byte[] packet, HexFormat hex) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(packet);
        out.flush();
        System.out.println("-> " + hex.formatHex(packet));
        byte[] answer = readAll(socket.getInputStream());
        System.out.println("<- " + (answer.length == 0 ? "(nothing)" : hex.formatHex(answer)));
        printCommands(answer);
    }

    /** Everything the server sends until it has been quiet for WAIT_MS. */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                received.write(buffer, 0, n);
            }
        } catch (SocketTimeoutException quiet) {
            // the server has sent all it had
        }
        return received.toByteArray();
    }

    /** Codec 12 frame: 4 zero bytes, data size, 0x0C, quantity, type, command size, command. */
    private static void printCommands(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        for (int i = 0; i + 15 <= data.length; i++) {
            if (buf.getInt(i) == 0 && data[i + 8] == 0x0C) {
                int size = buf.getInt(i + 11);
                if (size >= 0 && i + 15 + size <= data.length) {
                    System.out.println("   command: " + new String(data, i + 15, size));
                    i += 14 + size;
                }
            }
        }
    }
}
