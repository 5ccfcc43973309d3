/*
 * Checks login against the database. An unknown IMEI gets new iot_devices and assets rows. A known
 * IMEI keeps its single rows and has its record stored under its asset. Every raw packet is
 * stored, and last_message_ts is set.
 */
package com.syvoLio.network;

import com.syvoLio.Device;
import com.syvoLio.Device.Record;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Map;

import static com.syvoLio.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class LoginTest {
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = start();
    }

    @Test
    void unknownImeiGetsNewDeviceAndAssetRows() throws Exception {
        String imei = newImei();
        try (Device device = new Device(port)) {
            assertArrayEquals(new byte[]{1}, device.login(imei));
        }
        assertEquals(1, count("SELECT COUNT(*) FROM iot_devices WHERE imei = ?", imei));
        assertEquals(1, count("SELECT COUNT(*) FROM assets a JOIN iot_devices i ON a.iot_device_id = i.iot_device_id"
                + " WHERE i.imei = ?", imei));
    }

    @Test
    void knownImeiKeepsItsAssetAndEveryPacketIsStored() throws Exception {
        String imei = newImei();
        long asset = newAsset(imei);
        // Built by hand, not with login, so the exact bytes can be looked up in iot_log_raw: a
        // length of 15, then the digits.
        byte[] login = ByteBuffer.allocate(17).putShort((short) 15).put(imei.getBytes()).array();
        byte[] records = Device.codec8e(new Record(1765000000L, 10, 20, 30, 0).io(239, 1, 1));
        // In seconds, the unit compared with last_message_ts.
        long before = System.currentTimeMillis() / 1000;
        try (Device device = new Device(port)) {
            assertArrayEquals(new byte[]{1}, device.send(login, 1));
            assertEquals("00000001", Device.hex(device.send(records, 4)));
        }
        assertEquals(1, count("SELECT COUNT(*) FROM iot_devices WHERE imei = ?", imei));
        assertEquals(1, count("SELECT COUNT(*) FROM assets WHERE asset_name = ?", imei));
        assertEquals(1, count("SELECT COUNT(*) FROM iot_log_gps_data WHERE asset_id = ?", asset));
        assertEquals(1, count("SELECT COUNT(*) FROM iot_log_raw WHERE raw_msg = ?", (Object) login));
        assertEquals(1, count("SELECT COUNT(*) FROM iot_log_raw WHERE raw_msg = ? AND imei = ?", records, imei));
        // Written after the answer, so poll.
        waitFor(() -> lastMessageTs(imei) != null);
        assertTrue(((Number) lastMessageTs(imei)).longValue() >= before);
    }

    /**
     * Wraps checked exceptions so it can run inside waitFor's BooleanSupplier; it returns null
     * until the column is set.
     */
    private static Object lastMessageTs(String imei) {
        try {
            Map<String, Object> row = row("SELECT last_message_ts FROM iot_devices WHERE imei = ?", imei);
            return row.get("last_message_ts");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
