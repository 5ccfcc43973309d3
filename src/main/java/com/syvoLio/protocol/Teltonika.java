/*
 * Groups integer codes in one constants class: numeric IDs for events, inputs, outputs, odometers,
 * power and driver readings, a geofence zone, plus trip and hour-count status values.
 */
package com.syvoLio.protocol;

public class Teltonika {

    public static final int IGNITION_ID = 239;
    public static final int MOVEMENT_ID = 240;
    public static final int TRIP_EVENT = 250;
    public static final int IDLING_EVENT = 251;
    public static final int SPEEDING_EVENT = 255;
    public static final int IMMOBILIZER_EVENT = 248;
    public static final int IBUTTON_EVENT = 78;
    /**
     * Same value as IGNITION_COUNTER, so either name matches the same code.
     */
    public static final int IGNITION_COUNTER_EVENT = 449;

    public static final int INPUT1 = 1;
    public static final int INPUT2 = 2;
    public static final int INPUT3 = 3;
    public static final int OUTPUT1 = 179;
    public static final int OUTPUT2 = 180;
    public static final int OUTPUT3 = 380;
    public static final int AD1 = 9;    //Voltaje
    /**
     * Values 0 and 1 repeat across TRIP_*, HOUR_COUNT_* and INPUT1, so context decides which
     * meaning applies.
     */
    public static final int TRIP_STOP = 0;
    public static final int TRIP_START = 1;
    public static final int TRIP_ODOMETER = 199;
    public static final int TOTAL_ODOMETER = 16;
    public static final int IGNITION_COUNTER = 449;
    public static final int EXTERNAL_POWER = 66;
    public static final int DRIVER_ID = 406;

    public static final int GEOFENCE_ZONE_01 = 155;

    public static final int HOUR_COUNT_OK = 1;
    public static final int HOUR_COUNT_ERROR = 0;
    public static final int HOUR_COUNT_ADJ = 2;
}
