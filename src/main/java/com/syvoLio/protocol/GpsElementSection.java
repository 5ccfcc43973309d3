/*
 * Decodes the fixed part of a GPS element into fields: longitude at bytes 0 to 3, latitude at 4 to
 * 7, altitude at 8 to 9, angle at 10 to 11, satellites at 12 and speed at 13 to 14. parse
 * therefore needs at least 15 bytes. The timestamp arrives separately and is stored before
 * decoding, and plain getters and setters expose the values to the persistence calls.
 */
package com.syvoLio.protocol;

import com.syvoLio.lib.Utils;

public class GpsElementSection {

	protected double lng;

	protected double lat;

	protected int altitude;

	protected int angle;

	protected int satellites;

	protected int speed;
	
	/**
	 * Supplied by the caller of parse, not read from the array.
	 */
	protected long utcTimestamp;
	
	public GpsElementSection() {
	}
	
	
	/**
	 * Returns false instead of throwing when any read fails, e.g. on a short array. Fields decoded
	 * before the failure keep their new values, and the timestamp is set in every case because it
	 * is stored before the try block.
	 */
	public boolean parse(byte[] gpsElementArray, long utcTimestamp) {
		boolean parsed = true;

		this.setUtcTimestamp(utcTimestamp);
		
		// Extracting longitude and latitude (4 bytes each) and the rest of the gpsElement array
		try {
			this.setLng(this.extractLatLng(Utils.getSubArray(gpsElementArray, 0,4)));
			this.setLat(this.extractLatLng(Utils.getSubArray(gpsElementArray, 4,4)));
			this.setAltitude((int) Utils.getLongFromMessageArray(Utils.getSubArray(gpsElementArray, 8,2))); // 16 bits 2 octets
			this.setAngle((int) Utils.getLongFromMessageArray(Utils.getSubArray(gpsElementArray, 10,2))); // 16 bits 2 octets
			this.setSatellites((int) Utils.getLongFromMessageArray(Utils.getSubArray(gpsElementArray, 12,1))); // 8 bits 1 octets
			this.setSpeed((int) Utils.getLongFromMessageArray(Utils.getSubArray(gpsElementArray, 13,2))); // 16 bits 2 octets
		}
		catch(Exception anyException) {
			parsed = false;
		}

		return parsed;

	} // parse

	/**
	 * One labelled line per field; the timestamp is not included.
	 */
	@Override
	public String toString() {

		String toString = "Lng: " + this.getLng() + "\n";
		toString += "Lat: " + this.getLat() + "\n";
		toString += "Alt: " + this.getAltitude() + "\n";
		toString += "Angle: " + this.getAngle() + "\n";
		toString += "Sats: " + this.getSatellites() + "\n";
		toString += "Speed: " + this.getSpeed() + "\n";

		return toString;
	} // toString

	/**
	 * The longitude and latitude are stored as bytes of binary data
	 * in "Twos complement" format; the bytes are joined into a hex string
	 * and converted with Utils.calculateTwosComplement.
	 */
	protected double extractLatLng(byte[] coordinate) {
		// Each byte is made unsigned before being appended as hex in array order, so byte 0
		// becomes the leading digits of the string handed to the two's complement conversion.
		String hexVal = "";
		
		for (byte b : coordinate) {
			hexVal += Utils.getHexByte(Utils.getUnsignedbyte(b));
		}
		
		return Utils.calculateTwosComplement(hexVal);
	}
	
	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public int getSatellites() {
		return satellites;
	}

	public void setSatellites(int satellites) {
		this.satellites = satellites;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public long getUtcTimestamp() {
		return utcTimestamp;
	}

	public void setUtcTimestamp(long utcTimestamp) {
		this.utcTimestamp = utcTimestamp;
	}

	
}
