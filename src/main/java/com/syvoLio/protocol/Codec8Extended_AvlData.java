/*
 * Parses one AVL record of a Codec 8 Extended message from a byte array. The record holds a
 * timestamp, a priority byte, a fixed 15-byte GPS section and a variable-length IO section. parse
 * fills the GPS and IO sections and returns the IO section's IO_id. getOffset then gives how many
 * bytes the record took, so a caller can move on to the next record.
 */
package com.syvoLio.protocol;

import com.syvoLio.lib.Utils;
import com.syvoLio.network.TCPServer;
import com.syvoLio.persistence.Asset;

import java.util.logging.Level;

//        • Timestamp – AVL record timestamp.
//        • Priority – AVL record priority.
//        • Longitude – GPS longitude value.
//        • Latitude – GPS latitude value.
//        • Altitude – GPS altitude value.
//        • Angle – GPS angle value.
//        • Satellites – GPS satellites value.
//        • Speed – GPS speed value.
//        • Event – AVL event ID of this record.

public class Codec8Extended_AvlData {
    protected byte[] dataMessage;
    protected int dataLength;

    protected long timestamp;
    private int priority;
    private GpsElementSection gpsElement;
    private IoElementsSection ioElement;
    private int offset;
    private long logId;

    public GpsElementSection getGpsElement() {
        return gpsElement;
    }

    public IoElementsSection getIoElement() {
        return ioElement;
    }


    public Codec8Extended_AvlData(byte[] dataMessage) {
        this.dataMessage = dataMessage;
    }
    public Codec8Extended_AvlData(byte[] dataMessage, long logId) {
        // logId is used only to identify the record in the parse error message.
        this.logId = logId;
        this.dataMessage = dataMessage;
    }


    public int parse(Asset asset) {
        int messageType = -1;
        try {
            gpsElement = new GpsElementSection();
            ioElement = new IoElementsSection();
            // The eight-byte value is divided by 1000 with integer division, so 1700000000123
            // becomes 1700000000 and the sub-second part is dropped.
            timestamp = Utils.getLongFromMessageArray(dataMessage, 0, 8) / 1000;
            offset = 8;

            priority = (int)Utils.getLongFromMessageArray(dataMessage,8,1);
            offset += 1;
            gpsElement.parse(Utils.getSubArray(dataMessage,offset), timestamp);
            offset += 15;
            ioElement.parse(Utils.getSubArray(dataMessage,offset));
            // The IO section reports its own length, so after this line offset is 24 plus that
            // length.
            offset += ioElement.getOffset();
            messageType = ioElement.IO_id;

        } catch (Exception exception){
            exception.printStackTrace();
            // On failure the method returns -1, and offset holds only the bytes counted before the
            // error.
            TCPServer.serverLog.logEvent(Level.SEVERE, "Error de parsing Codec 8 extended. LogId: " + logId);
        }
        return messageType;

    }
    @Override
    public String toString(){
        String toString="Data length: "+dataLength;
        toString+="Timestamp: "+timestamp;
        toString+="Priority: "+priority;
        toString+="AVL data:\n";
        toString+=gpsElement.toString();

        return toString;
    }
    public int getOffset() {
        return offset;
    }

}
