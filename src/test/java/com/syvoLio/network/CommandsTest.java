/*
 * Checks command delivery over a real connection to a server shared by both tests. A due
 * iot_commands row is pushed to the device after login, and its retries and send time are updated.
 * The text of a device's Codec 12 response is printed to standard output.
 */
package com.syvoLio.network;

import com.syvoLio.Device;
import com.syvoLio.Device.Record;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import static com.syvoLio.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class CommandsTest {
    static final String GETINFO_FRAME = "000000000000000F0C010500000007676574696E666F0100004312";
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = start();
    }

    private static Map<String, Object> command(long id) {
        try {
            return row("SELECT retries_left, last_sending_ts FROM iot_commands WHERE command_id = ?", id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void dueCommandIsSentOnceUntilItsGapHasPassedAndNotWithoutRetries() throws Exception {
        String imei = newImei();
        // Two retries and a one-hour gap with a last send of 0, so the command is due at once.
        long id = insert("INSERT INTO iot_commands (imei, command_body, retries_left, retry_gap, last_sending_ts)"
                + " VALUES (?,?,?,?,?)", imei, "getinfo", 2, 3600, 0);
        // In seconds, the unit compared with last_sending_ts.
        long before = System.currentTimeMillis() / 1000;
        try (Device device = new Device(port)) {
            assertArrayEquals(new byte[]{1}, device.login(imei));
            assertEquals(GETINFO_FRAME, Device.hex(device.more(1000)));
            // The row can be updated after the frame arrives, so poll before asserting.
            waitFor(() -> number(command(id), "retries_left") == 1);
            assertEquals(1, number(command(id), "retries_left"));
            assertTrue(number(command(id), "last_sending_ts") >= before);

            // A further packet gives the server a chance to send again; nothing should come,
            // because the hour has not passed.
            assertEquals("00000001", Device.hex(device.send(Device.codec8e(new Record(1765000000L, 10, 20, 0, 0)), 4)));
            assertEquals("", Device.hex(device.more(800)), "sent again before its retry gap");

            // With last_sending_ts at 0 the gap is long past, so only retries_left = 0 can hold
            // the command back.
            insert("UPDATE iot_commands SET retries_left = 0, last_sending_ts = 0 WHERE command_id = ?", id);
            assertEquals("00000001", Device.hex(device.send(Device.codec8e(new Record(1765000060L, 10, 20, 0, 0)), 4)));
            assertEquals("", Device.hex(device.more(800)), "sent with no retries left");
        }
    }

    @Test
    void commandResponseTextIsPrinted() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Replaces System.out for the whole JVM, so lines printed by the server's threads land in
        // the buffer; the finally block restores it.
        System.setOut(new PrintStream(printed, true));
        try (Device device = new Device(port)) {
            device.login(newImei());
            device.send(Device.codec12Response("RTC:2023/12/29 18:35 GPS:3"), 0);
            waitFor(() -> printed.toString().contains("Command: "));
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("Command: RTC:2023/12/29 18:35 GPS:3"), printed.toString());
    }
}
