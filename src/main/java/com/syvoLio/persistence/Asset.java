/*
 * Holds the in-memory state of one tracked asset and writes its latest position through
 * TCPServer.persistor. Before calling persist, a caller sets the current GPS and IO sections with
 * setGpsElement and setIoElement, and can set the last message type. persist derives input, output
 * and driver values from the IO section and stores them with the position. The ignition counter is
 * kept as the device reading plus an offset. fitIgnCounterOffsetTo adjusts that offset and
 * updateIgnitionCounterOffset saves it.
 */
package com.syvoLio.persistence;

import com.syvoLio.network.TCPServer;
import com.syvoLio.protocol.CodecIoSection;
import com.syvoLio.protocol.GpsElementSection;
import com.syvoLio.protocol.Teltonika;

import java.sql.SQLException;
import java.util.logging.Level;

public class Asset {
    protected long assetId;
    protected String assetName;
    protected long orgId;
    protected long iotDeviceId;
    protected int gatewayApiMask;
    protected GpsElementSection currentGpsElement;
    protected CodecIoSection currentIO;
    protected String matricula;
    protected String orgName;
    /**
     * Starts at -1. getCurrentDriver prefers this value over driverId only when it is positive.
     */
    protected long currentDriverId = -1L;
    /**
     * persist reads this to tell the persistor whether the position came from an immobilizer
     * event.
     */
    private int lastMessageType;
    protected long lastIgnitionCounter;
    protected long ignitionCounterOffset;
    protected long lastPositionTimestamp;
    protected long driverId;
    protected int maxAllowedSpeed;
    protected double mileageOffset;

    public double getMileageOffset() {
        return mileageOffset;
    }
    /**
     * KILOMETER / unit is integer division. unit 1 gives ×1000, 3 gives ×333, 1000 gives ×1, and
     * above 1000 gives ×0. unit 0 throws ArithmeticException, which is caught and returns 0.0.
     */
    public double getMileageOffset(int unit) {
        try {
            return getMileageOffset() * (TCPServer.KILOMETER / unit);
        } catch (Exception e) {
            return 0.0;
        }

    }

    public void setMileageOffset(double mileageOffset) {
        this.mileageOffset = mileageOffset;
    }

    public long getAssetId(){
        return assetId;
    }
    public String getAssetName() {
        return assetName;
    }
    public long getOrgId() {
        return orgId;
    }
    public long getIotDeviceId() {
        return iotDeviceId;
    }
    public int getGatewayApiMask() {
        return gatewayApiMask;
    }
    public void setAssetId(long assetId){
        this.assetId = assetId;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }
    /**
     * Takes an int and widens it into the long field.
     */
    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }
    public void setIotDeviceId(long iotDeviceId) {
        this.iotDeviceId = iotDeviceId;
    }
    public void setGatewayApiMask(int gatewayApiMask) {
        this.gatewayApiMask = gatewayApiMask;
    }
    public void setGpsElement(GpsElementSection gpsElement) {
        currentGpsElement = gpsElement;
    }
    public void setIoElement(CodecIoSection ioElement) {
        currentIO = ioElement;
    }
    public boolean mustReportImm() {
        // Returns true whenever the IMM_GATEWAY bit is set in the mask, whatever the other bits
        // are.
        if ((gatewayApiMask & TCPServer.IMM_GATEWAY) != 0) {
            return true;
        }
        return false;
    }



    public void persist() {
        try {
            // Any failure from here on, including a null currentIO, is caught below, printed and
            // logged as SEVERE, and nothing after the failing call is persisted.
            long ignCount = currentIO.getIgnitionCounter();
            double mileage = currentIO.getOdometer();
            int externalPower = currentIO.getExternalPower();

            // Packs the digital inputs into bits 0 to 2. For example, in1 and in3 on give 0x01 +
            // 0x04 = 5. Outputs below use bits 0 and 1 the same way.
            int inputs = (currentIO.getIn1() ? 0x01 : 0x00) + (currentIO.getIn2() ? 0x02 : 0x00) + (currentIO.getIn3() ? 0x04 : 0x00);
            int outputs = (currentIO.getOut1() ? 0x01 : 0x00) + (currentIO.getOut2() ? 0x02 : 0x00);
            int ad1 = currentIO.getAd1();
            // This local shadows the driverId field, so persist never reads or changes the value
            // set by setDriverId.
            long driverId;
            // Immobilizer event id 0 maps to driver 0, id 2 to the device's driver id, and any
            // other id to -1.
            switch (currentIO.getLastImmobilizerEventId()) {
                case 0:
                    driverId = 0;
                    break;
                case 2:
                    driverId = currentIO.getDriverId();
                    break;
                default:
                    driverId = -1;
                    break;
            }
            // The flag passed is true only when the last message type set was an immobilizer event.
            TCPServer.persistor.updateAssetPosition(currentGpsElement, assetId, currentIO.getIgnitionStatus(), currentIO.getMovementStatus(), ignCount, mileage, externalPower, driverId, inputs, outputs, ad1, (this.lastMessageType == Teltonika.IMMOBILIZER_EVENT), this.ignitionCounterOffset);
            // Immobilizer positions are appended as well, but only when mustReportImm holds.
            if (this.mustReportImm()) {
                TCPServer.persistor.appendIMMPositions(currentGpsElement, assetId, this.matricula, this.orgName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TCPServer.serverLog.logEvent(Level.SEVERE, "Error al persistir el Asset");
        }
    }
    String getMatricula() {
        return matricula;
    }

    String getOrgName() {
        return orgName;
    }
    void setMatricula(String unaMatricula) {
        this.matricula = unaMatricula;
    }
    void setOrgName(String unNombre) {
        this.orgName = unNombre;
    }
    /**
     * A positive currentDriverId wins. Otherwise the method returns the driverId field set by
     * setDriverId, not the local value computed in persist.
     */
    public long getCurrentDriver(){
        if(this.currentDriverId > 0) {
            return currentDriverId;
        } else {
            return driverId;
        }
    }
    public void setLastMessageType(int messageType) {
        this.lastMessageType = messageType;
    }
    public long getIgnitionCounter() {
        return lastIgnitionCounter;
    }
    public long getIgnitionCounterOffset(){
        return ignitionCounterOffset;
    }
    public void setLastIgnitionCounter(long ignitionCounter){
        this.lastIgnitionCounter = ignitionCounter;
    }
    public void setIgnitionCounterOffset(long hourCountOffset) {
        this.ignitionCounterOffset = hourCountOffset;
    }
    /**
     * Adds the difference between the last stored reading and the new one, so the offset plus the
     * new reading equals the old total. Example: last reading 1000, offset 50, new reading 10
     * gives offset 1040, and 1040 + 10 = 1050. lastIgnitionCounter is left unchanged, so call
     * setLastIgnitionCounter with the new reading afterwards for getOffsettedIgnitionCounter to
     * match.
     */
    public long fitIgnCounterOffsetTo(long ignitionCounter) {
        ignitionCounterOffset += (lastIgnitionCounter - ignitionCounter);
        return ignitionCounterOffset;
    }
    /**
     * Saves only the offset held in memory, so call it after fitIgnCounterOffsetTo for the stored
     * offset to match.
     */
    public boolean updateIgnitionCounterOffset() throws SQLException {
        return TCPServer.persistor.persistIgnitionCounterOffset(this.assetId, ignitionCounterOffset);
    }
    void setDriverId(long aDriverId) {
        this.driverId = aDriverId;
    }
    public long getOffsettedIgnitionCounter() {
        return this.getIgnitionCounterOffset() + this.getIgnitionCounter();
    }
    public long getLastTimestamp(){
        return lastPositionTimestamp;
    }
    public void setLastTimestamp(long aTimestamp) {
        this.lastPositionTimestamp = aTimestamp;

    }
    public int getMaxAllowedSpeed() {
        return maxAllowedSpeed;
    }
    public void setMaxAllowedSpeed(int maxAllowedSpeed) {
        this.maxAllowedSpeed = maxAllowedSpeed;
    }


}
