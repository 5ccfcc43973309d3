/*
 * Sends records whose event IO ids should fill the event tables, and checks the rows written for
 * geofence, trip start and stop, idling, overspeeding, immobilizer and iButton events, and the
 * ignition counter. Some assets first get an offset or a speed limit through newAsset and an
 * UPDATE, so the stored values show how the offset or limit was applied.
 */
package com.syvoLio.protocol;

import com.syvoLio.Device;
import com.syvoLio.Device.Record;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static com.syvoLio.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

class EventsTest {
    static final long T = 1765000000L;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = start();
    }

    @Test
    void geofenceZoneEventIsRecordedAgainstItsGpsRow() throws Exception {
        String imei = newImei();
        // Event id 155 together with element 155 = 1.
        Device.deliver(port, imei, new Record(T, 10, 20, 40, 155).io(155, 1, 1));
        Object gpsId = row("SELECT log_gps_data_id FROM iot_log_gps_data WHERE asset_id = ?", assetOf(imei))
                .get("log_gps_data_id");
        // The event row points back at the GPS row through log_gps_data_id.
        Map<String, Object> event = row("SELECT element_id, is_event FROM iot_log_io_teltonika WHERE log_gps_data_id = ?", gpsId);
        assertEquals(155, number(event, "element_id"));
        assertEquals(1, number(event, "is_event"));
    }

    @Test
    void tripStartAndStopCarryTheirOdometers() throws Exception {
        String imei = newImei();
        // A mileage offset of 5.0 that the stored odometers should include.
        insert("UPDATE assets SET mileage_offset = ? WHERE asset_id = ?", 5.0, newAsset(imei));
        Device.deliver(port, imei,
                new Record(T, 10, 20, 40, 250).io(250, 1, 1).io(16, 4, 10000),
                new Record(T + 60, 10, 20, 0, 250).io(250, 1, 0).io(199, 4, 2500).io(16, 4, 12500));
        long asset = assetOf(imei);
        Map<String, Object> start = row("SELECT * FROM iot_log_trips WHERE asset_id = ? AND entry_type = 1", asset);
        Map<String, Object> stop = row("SELECT * FROM iot_log_trips WHERE asset_id = ? AND entry_type = 0", asset);
        assertEquals(T, number(start, "event_timestamp"));
        // The start record carries no element 199, so its trip odometer is 0.
        assertEquals(0, number(start, "trip_odometer"), 1e-9);
        // 10000 / 1000 + 5.0 = 15.0.
        assertEquals(15.0, number(start, "odometer"), 1e-9);
        assertEquals(T + 60, number(stop, "event_timestamp"));
        assertEquals(2.5, number(stop, "trip_odometer"), 1e-9);
        // 12500 / 1000 + 5.0 = 17.5, and element 199 gives 2500 / 1000 = 2.5.
        assertEquals(17.5, number(stop, "odometer"), 1e-9);
    }

    @Test
    void idlingEventCarriesTheOffsetIgnitionCounter() throws Exception {
        String imei = newImei();
        insert("UPDATE assets SET hour_count_offset = ? WHERE asset_id = ?", 100, newAsset(imei));
        Device.deliver(port, imei, new Record(T, 10, 20, 0, 251).io(251, 1, 1).io(449, 4, 5000));
        Map<String, Object> idling = row("SELECT * FROM iot_log_idling WHERE asset_id = ?", assetOf(imei));
        assertEquals(1, number(idling, "idling"));
        // 5000 from element 449 plus the offset of 100.
        assertEquals(5100, number(idling, "ign_counter"));
    }

    @Test
    void overspeedingOpensAndClosesWithTheSpeedsBetween() throws Exception {
        String imei = newImei();
        // With a limit of 90: the first record opens at 100, the middle one at 120 carries no
        // event, and the last closes at 80.
        insert("UPDATE assets SET max_allowed_speed = ? WHERE asset_id = ?", 90, newAsset(imei));
        Device.deliver(port, imei,
                new Record(T, 10, 20, 100, 255).io(255, 1, 100),
                new Record(T + 10, 10, 20, 120, 0),
                new Record(T + 20, 10, 20, 80, 255).io(255, 1, 80));
        long asset = assetOf(imei);
        Map<String, Object> opening = row("SELECT * FROM iot_log_overspeeding WHERE asset_id = ? AND event_id = 1", asset);
        Map<String, Object> closing = row("SELECT * FROM iot_log_overspeeding WHERE asset_id = ? AND event_id = 0", asset);
        assertEquals(T, number(opening, "event_timestamp"));
        assertEquals(T + 20, number(closing, "event_timestamp"));
        // The maximum comes from the middle record, which has no event of its own.
        assertEquals(120, number(closing, "max_speed"));
        // the mean of the interval's GPS rows, the closing one included: (100+120+80)/3
        assertEquals(100, number(closing, "avg_speed"));
        // The closing row's related_id links it to the opening row.
        assertEquals(number(opening, "overspeed_id"), number(closing, "related_id"));
    }

    @Test
    void immobilizerAndIbuttonEventsFindTheDriverByTheReversedTag() throws Exception {
        String imei = newImei();
        // The upper five bytes are fixed and the lower three come from the IMEI modulo 2^24, so
        // tags of different IMEIs seldom collide.
        long tag = 0x0102030405000000L + Long.parseLong(imei) % 0x1000000;
        // 16 uppercase hex digits, the form tag_id is compared in.
        String sent = String.format("%016X", tag);
        // Reverses the order of the eight byte pairs: 0102030405000000 becomes 0000000504030201.
        String reversed = sent.replaceAll("(..)(..)(..)(..)(..)(..)(..)(..)", "$8$7$6$5$4$3$2$1");
        // The driver is stored under the reversed tag, so the server must reverse the bytes it
        // receives to find it.
        long driver = insert("INSERT INTO drivers (tag_id) VALUES (?)", reversed);
        Device.deliver(port, imei,
                new Record(T, 10, 20, 0, 248).io(248, 1, 2).io(78, 8, tag),
                new Record(T + 10, 10, 20, 0, 78).io(78, 8, tag));
        long asset = assetOf(imei);
        Map<String, Object> immobilizer = row("SELECT * FROM iot_log_immobilizer WHERE asset_id = ? AND event_timestamp = ?", asset, T);
        Map<String, Object> ibutton = row("SELECT * FROM iot_log_immobilizer WHERE asset_id = ? AND event_timestamp = ?", asset, T + 10);
        // authorized holds 2, the value of event 248, for the immobilizer row, and 78, the event
        // id, for the iButton row.
        assertEquals(2, number(immobilizer, "authorized"));
        assertEquals(driver, number(immobilizer, "driver_id"));
        // tag_id keeps the tag in the order it was sent.
        assertEquals(sent, immobilizer.get("tag_id"));
        assertEquals(78, number(ibutton, "authorized"));
        assertEquals(driver, number(ibutton, "driver_id"));
        // The current location carries the driver as well.
        assertEquals(driver, number(row("SELECT driver_id FROM iot_current_locations WHERE asset_id = ?", asset), "driver_id"));
    }

    @Test
    void ignitionCounterStatusesAndTheOffsetThatTakesUpADrop() throws Exception {
        String imei = newImei();
        Device.deliver(port, imei,
                new Record(T, 10, 20, 0, 449).io(449, 4, 1000),
                new Record(T + 100, 10, 20, 0, 449).io(449, 4, 1500),
                new Record(T + 200, 10, 20, 0, 449).io(449, 4, 1550),
                new Record(T + 300, 10, 20, 0, 449).io(449, 4, 700));
        long asset = assetOf(imei);
        // Pairs of record time and expected checked status: rises of 500 and 50 give 0 and 1, and
        // the drop gives 2.
        long[][] expected = {{T, 1}, {T + 100, 0}, {T + 200, 1}, {T + 300, 2}};
        for (long[] hour : expected) {
            // utc_timestamp is backquoted because MySQL also has a UTC_TIMESTAMP function.
            Map<String, Object> row = row("SELECT * FROM iot_log_hours WHERE asset_id = ? AND `utc_timestamp` = ?", asset, hour[0]);
            assertEquals(hour[1], number(row, "checked"), "status at " + hour[0]);
        }
        Map<String, Object> drop = row("SELECT * FROM iot_log_hours WHERE asset_id = ? AND `utc_timestamp` = ?", asset, T + 300);
        // The drop from 1550 to 700 is 850, stored both as the row's offset and as the asset's
        // hour_count_offset.
        assertEquals(850, number(drop, "hour_offset"));
        assertEquals(850, number(row("SELECT hour_count_offset FROM assets WHERE asset_id = ?", asset), "hour_count_offset"));
    }
}
