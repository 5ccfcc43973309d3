/*
 * Mutable holder tying one immobilizer event to its log, asset, driver and tag.
 */
package com.syvoLio.protocol;

public class immobilizerEvent {

    public long immobilizerLogId;
    public long logGpsDataId;
    public long eventTimestamp;
    public long assetId;
    public long driverId;
    public int authorized;
    public String tagId;
}
