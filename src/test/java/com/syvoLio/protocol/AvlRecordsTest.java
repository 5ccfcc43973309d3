/*
 * Sends Codec 8 Extended records to a shared server and checks what ends up in iot_log_gps_data,
 * iot_current_locations, iot_imm_locations and server.log. It covers signed coordinates, IO
 * elements mapped to columns, which record counts as current, the gateway bit, parse errors and
 * FINE logging. Each test uses a fresh IMEI so rows from other tests and runs do not mix.
 */
package com.syvoLio.protocol;

import com.syvoLio.Device;
import com.syvoLio.Device.Record;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static com.syvoLio.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class AvlRecordsTest {
    /**
     * A fixed record time in seconds; tests add to it or subtract from it.
     */
    static final long T = 1765000000L;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = start();
    }

    @Test
    void northAndEastCoordinatesAreStoredAsSent() throws Exception {
        String imei = newImei();
        // The 1e-9 tolerance checks that all seven decimals survive in both tables.
        assertEquals("00000001", Device.deliver(port, imei, new Record(T, 54.7146368, 25.2618832, 40, 0)));
        long asset = assetOf(imei);
        Map<String, Object> gps = row("SELECT lat, lng FROM iot_log_gps_data WHERE asset_id = ?", asset);
        Map<String, Object> current = row("SELECT lat, lng FROM iot_current_locations WHERE asset_id = ?", asset);
        for (Map<String, Object> stored : new Map[]{gps, current}) {
            assertEquals(54.7146368, number(stored, "lat"), 1e-9);
            assertEquals(25.2618832, number(stored, "lng"), 1e-9);
        }
    }

    @Test
    void twoRecordsAreStoredWithTheirValuesAndTheNewerIsCurrent() throws Exception {
        String imei = newImei();
        // Covers every size group plus one variable-length element, so each group is parsed. The
        // asserts below tie ids 239, 240, 1, 179, 9, 16 and 199 to their columns.
        Record first = new Record(T, -25.261784, -54.7146368, 40, 0)
                .io(239, 1, 1).io(240, 1, 1).io(1, 1, 1).io(179, 1, 1).io(9, 2, 12500)
                .io(16, 4, 123456).io(199, 4, 1500).io(11, 8, 893578L).io(385, new byte[]{1, 2, 3});
        Record second = new Record(T + 60, -25.3, -54.8, 50, 0).io(239, 1, 0).io(240, 1, 0).io(16, 4, 124000);
        // The answer carries the record count, 2.
        assertEquals("00000002", Device.deliver(port, imei, first, second));
        long asset = assetOf(imei);

        assertEquals(2, count("SELECT COUNT(*) FROM iot_log_gps_data WHERE asset_id = ?", asset));
        // Ascending by id, so row returns the first record's row.
        Map<String, Object> row = row("SELECT * FROM iot_log_gps_data WHERE asset_id = ? ORDER BY log_gps_data_id", asset);
        assertEquals(-25.261784, number(row, "lat"), 1e-9);
        assertEquals(-54.7146368, number(row, "lng"), 1e-9);
        assertEquals(40, number(row, "speed"));
        // Element 16 is stored divided by 1000: 123456 becomes 123.456; element 199 likewise turns
        // 1500 into 1.5.
        assertEquals(123.456, number(row, "total_odometer"), 1e-9);
        assertEquals(1.5, number(row, "partial_odometer"), 1e-9);
        assertEquals(1, number(row, "ignition"));
        assertEquals(1, number(row, "is_moving"));
        assertEquals(1, number(row, "inputs"));
        assertEquals(1, number(row, "outputs"));
        assertEquals(12500, number(row, "ad_1"));

        // Descending, so this is the second record's row.
        row = row("SELECT * FROM iot_log_gps_data WHERE asset_id = ? ORDER BY log_gps_data_id DESC", asset);
        assertEquals(0, number(row, "ignition"));
        assertEquals(0, number(row, "is_moving"));
        assertEquals(124.0, number(row, "total_odometer"), 1e-9);

        Map<String, Object> current = row("SELECT * FROM iot_current_locations WHERE asset_id = ?", asset);
        // The current location takes the later record, T + 60.
        assertEquals(T + 60, number(current, "ts"));
        assertEquals(-25.3, number(current, "lat"), 1e-9);
        assertEquals(50, number(current, "spd"));
    }

    @Test
    void anOlderRecordLeavesTheCurrentPositionAsItWas() throws Exception {
        String imei = newImei();
        Device.deliver(port, imei, new Record(T, 10, 20, 40, 0));
        long logMark = logSize();
        // 100 s older than the stored current record: it still gets a GPS row, but the current
        // location stays at T and code 270 is logged.
        assertEquals("00000001", Device.deliver(port, imei, new Record(T - 100, 11, 21, 41, 0)));
        long asset = assetOf(imei);
        assertEquals(2, count("SELECT COUNT(*) FROM iot_log_gps_data WHERE asset_id = ?", asset));
        Map<String, Object> current = row("SELECT ts, lat FROM iot_current_locations WHERE asset_id = ?", asset);
        assertEquals(T, number(current, "ts"));
        assertEquals(10, number(current, "lat"), 1e-9);
        assertTrue(logSince(logMark).contains("270 (Current position is older than previous)"));
    }

    @Test
    void immLocationsGetRowsOnlyForAssetsWithTheGatewayBit() throws Exception {
        String reported = newImei();
        String other = newImei();
        // insert runs these UPDATEs; mask 1 carries the gateway bit and mask 2 does not.
        insert("UPDATE assets SET gateway_api_mask = ? WHERE asset_id = ?", 1, newAsset(reported));
        insert("UPDATE assets SET gateway_api_mask = ? WHERE asset_id = ?", 2, newAsset(other));
        Device.deliver(port, reported, new Record(T, 10, 20, 40, 0));
        Device.deliver(port, other, new Record(T, 10, 20, 40, 0));
        assertEquals(1, count("SELECT COUNT(*) FROM iot_imm_locations WHERE asset_id = ?", assetOf(reported)));
        assertEquals(0, count("SELECT COUNT(*) FROM iot_imm_locations WHERE asset_id = ?", assetOf(other)));
    }

    @Test
    void ioCountsThatMissTheDeclaredTotalAreAParsingError() throws Exception {
        long logMark = logSize();
        // One element, but a declared total of 3.
        Device.deliver(port, newImei(), new Record(T, 10, 20, 40, 0).io(239, 1, 1).declaredTotal(3));
        assertTrue(logSince(logMark).contains("Error de parsing Codec 8 extended"));
    }

    @Test
    void recordsThatFailBeforeLoginAreNotAcknowledged() throws Exception {
        long logMark = logSize();
        try (Device device = new Device(port)) {
            // No login first, and 0 answer bytes are read.
            device.send(Device.codec8e(new Record(T, 10, 20, 40, 0)), 0);
            // Nothing at all arrives within a second.
            assertEquals("", Device.hex(device.more(1000)));
        }
        assertTrue(logSince(logMark).contains("001: Error de parsing"));
    }

    @Test
    void verbosityFineBitLogsParsedRecordsAndTheirIoElements() throws Exception {
        long logMark = logSize();
        // The shared server runs with Verbosity=15 from config, under which FINE lines are
        // expected.
        Device.deliver(port, newImei(), new Record(T, 10, 20, 40, 0).io(239, 1, 1));
        String log = logSince(logMark);
        assertTrue(log.contains("[FINE]"), log);
        assertTrue(log.contains("Parsed:"), log);
        // The one-byte value is printed as two hex digits.
        assertTrue(log.contains(" IO 239, val 01"), log);
    }
}
