/*
 * Holds an id and a timestamp, both longs, read and written through plain getters and setters. The
 * fields start at zero and nothing here checks or derives them.
 */
package com.syvoLio.bl;

/**
 * The overspeed_id and event_timestamp of an iot_log_overspeeding row.
 */
public class SpeedingEvent {
    private long speedingEventId;
    private long speedingEventTimestamp;

    public long getSpeedingEventId() {
        return speedingEventId;
    }

    public void setSpeedingEventId(long speedingEventId) {
        this.speedingEventId = speedingEventId;
    }

    public long getSpeedingEventTimestamp() {
        return speedingEventTimestamp;
    }

    public void setSpeedingEventTimestamp(long speedingEventTimestamp) {
        this.speedingEventTimestamp = speedingEventTimestamp;
    }
}
