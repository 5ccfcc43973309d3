/*
 * Holds the IO elements of one device record and turns the record's triggering IO id into a
 * database write. A subclass fills ioComponents and IO_id. persist then switches on IO_id and
 * either refreshes a cached input, output or analog field, or calls one persist* method. That
 * method reads what it needs from ioComponents through the hex-parsing getters and hands it to
 * TCPServer.persistor with the GPS fix and the asset. Most getters scan the list for one id and
 * return the first match, or a default such as -1 or false when the id is absent.
 */
package com.syvoLio.protocol;

import com.syvoLio.lib.Utils;
import com.syvoLio.network.TCPServer;
import com.syvoLio.persistence.Asset;
import com.syvoLio.persistence.Persistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CodecIoSection {

	/**
	 * Decoded IO elements in wire order. Every id-based getter searches this list, so an id
	 * missing here yields that getter's default.
	 */
	protected ArrayList<IO_Component> ioComponents;

	/*
	 * 	inputs and outputs value
	 */

	// inputs and outputs states can be set in:
	// ioComponents
	// inputs: in1, in2, in3
	// outputs:out1, out2
	protected Iterator<IO_Component> componentsIterator;

	/**
	 * Id of the IO element that caused this record; persist switches on it and getEntryType reads
	 * it.
	 */
	protected int IO_id;

	protected boolean in1 = false;				// 1 Digital Input 1
		
	protected boolean in2 = false;				// 2 Digital Input 2
	
	protected boolean in3 = false;				// 3 Digital Input 3
	
	protected boolean out1 = false;				// 179 Digital Output 1
	
	protected boolean out2 = false;				// 180 Digital Output 2
	
	/**
	 * Changed only through setAd; the parse and persist paths update ad1 instead.
	 */
	protected int ad = 0;						// Analog input
	
	protected int ad1;							// 9 Analog input 1

	/**
	 * Set by persistImmobilizerEvent and read back through getLastImmobilizerEventId, so it holds
	 * the last immobilizer event id handled by this instance.
	 */
	protected int immobilizerEventId;			// Event ID of the last immobilizer event
	
	public CodecIoSection() {
		 ioComponents = new ArrayList<>();
	}
	
	/**
	 * Persists a trip record. The trip extension is the trip odometer only when the trip value
	 * equals TRIP_STOP and 0 for any other value, so a trip start records no distance. The
	 * odometer sent is getOdometer() plus the asset's mileage offset, and the entry type comes
	 * from the trip value again via getEntryType. Exceptions are logged as error 10001 and not
	 * rethrown, so persist still returns true.
	 */
	public void persistTripEvent(long logGpsDataId, GpsElementSection gps, Asset asset) {
		try {
			long ignCounter = this.getIgnitionCounter();
			double tripExtension;
			boolean tripStop = this.getTripType() == Teltonika.TRIP_STOP;
			if (tripStop) {
				tripExtension = this.getTripOdometer();
			} else {
				tripExtension = 0;
			}
			
			TCPServer.persistor.persistTrip(gps, logGpsDataId, asset.getAssetId(), 
					tripExtension, this.getOdometer() + asset.getMileageOffset(), ignCounter, getEntryType());
		}
		catch (Exception generalException) {
			TCPServer.serverLog.logEvent(Level.SEVERE, 
					"Error 10001: No es posible persistir trip event [" + generalException.getMessage() + "]");
		}
	}
	
	
	/**
	 * Persists the ignition counter with a status that compares it with the stored record for the
	 * current hour. With no stored record, the previous counter and timestamp are both 0, so the
	 * first test compares the counter with the whole timestamp. Exceptions are logged as error
	 * 10002.
	 */
	public void persistIgnitionCounterEvent(GpsElementSection gps, Asset asset) {
		try {
			long prvIgnitionCounter;
			long prvTimestamp;
			
			long ignitionCounterOffset;
			
			IgnitionCount prvIgnCount = TCPServer.persistor.getCurrentHourCount(asset.getAssetId());
			if (prvIgnCount != null) {
				ignitionCounterOffset = prvIgnCount.ignitionCountOffset;
				prvIgnitionCounter = prvIgnCount.ignitionCount;
				prvTimestamp = prvIgnCount.timestamp;
			} else {
				ignitionCounterOffset = 0;
				prvIgnitionCounter = 0L;
				prvTimestamp = 0L;
			}
			
			long ignitionCounter = this.getIgnitionCounter();
			int hourCountStatus;
			
			// A rise larger than the elapsed time is an error: previous 1000 at 5000 and new 1700
			// at 5600 gives 700 > 600. A drop is an adjustment: previous 1000 and new 900 adds 100
			// to the offset, so counter plus offset matches the previous total. Anything else is
			// OK.
			if (ignitionCounter - prvIgnitionCounter > gps.utcTimestamp - prvTimestamp) {
				hourCountStatus = Teltonika.HOUR_COUNT_ERROR;
			} else if (prvIgnitionCounter > ignitionCounter) {
				hourCountStatus = Teltonika.HOUR_COUNT_ADJ;
				ignitionCounterOffset += prvIgnitionCounter - ignitionCounter;
			} else {
				hourCountStatus = Teltonika.HOUR_COUNT_OK;
			}
			
			TCPServer.persistor.persistIgnitionCounter(asset.getAssetId(), gps.getUtcTimestamp(), 
					ignitionCounter, ignitionCounterOffset, hourCountStatus);			
		}
		catch (Exception generalException) {
			TCPServer.serverLog.logEvent(Level.SEVERE, 
					"Error 10002: No es posible persistir ignition count [" + generalException.getMessage() + "]");
		} 
	}
	
	/**
	 * Persists an idling record with the idling type and the ignition counter shifted by the
	 * asset's offset. It has no try block, so a failure propagates to persist, which then returns
	 * false.
	 */
	public void persistIddling(GpsElementSection gps, long logGpsDataId, Asset asset) {
		TCPServer.persistor.persistIdling(gps, logGpsDataId, asset.getAssetId(), 
				this.getIdlingType(), this.getIgnitionCounter() + asset.getIgnitionCounterOffset());	
	}

	/**
	 * Writes a plain event row tied to the GPS record. With no try block, failures reach persist
	 * and make it return false.
	 */
	public void persistGeoFenceZone(int zone, GpsElementSection gps, long logGpsDataId, Asset asset) {
		// The zone's element id, 155 + zone - 1, as getGeoEventValue computes it.
		TCPServer.persistor.persistEvent(Teltonika.GEOFENCE_ZONE_01 + zone - 1, logGpsDataId);
	}
	
	/**
	 * Persists an overspeeding record, with the odometer and the mileage offset both taken in
	 * METER units. The flag is 1 only when the speeding value is strictly above the asset's
	 * maximum: 95 against 90 gives 1, and 90 against 90 gives 0. Failures are logged as error
	 * 10007.
	 */
	public void persistSpeedingEvent(GpsElementSection gps, long logGpsDataId, Asset asset) {
		try {
			int avlSpeed = this.getSpeedingValue();
			int maxSpeed = asset.getMaxAllowedSpeed();
			double odometerData = this.getOdometer(TCPServer.METER) + asset.getMileageOffset(TCPServer.METER);
			
			int overSpeedFlag = 0;
			if (avlSpeed > maxSpeed) 
				overSpeedFlag = 1;
			
			TCPServer.persistor.persistOverspeeding(gps, logGpsDataId, asset.getAssetId(), odometerData, overSpeedFlag);
			
		} catch (Exception generalException) {
			TCPServer.serverLog.logEvent(Level.SEVERE, 
					"Error 10007: No es posible persistir speeding Event [" + generalException.getMessage() + "]");
		}
	}
	
	/**
	 * Reads the tag id, event id and driver from the same record and persists them; the event id
	 * is also kept in immobilizerEventId. Failures are logged as error 10009.
	 */
	public void persistImmobilizerEvent(GpsElementSection gps, long logGpsDataId, Asset asset) {
		try {
			String tagId = this.getTagId();
			this.immobilizerEventId = this.getImmobilizerEventId();
			long driverId =  this.getCurrentDriver();
			
			TCPServer.persistor.persistImmobilizerEvent(gps, logGpsDataId, asset.getAssetId(), this.immobilizerEventId, 
					driverId, tagId);

		} catch (Exception generalException) {
			TCPServer.serverLog.logEvent(Level.SEVERE, 
					"Error 10009: No es posible persistir Immobilizer Event [" + generalException.getMessage() + "]");			
		}
	}
	
	/**
	 * Resolves the driver from the iButton tag after Utils.reverseHexPairs, as getCurrentDriver
	 * does, and stores the row through the immobilizer persistence call. Failures are logged as
	 * error 10010.
	 */
	public void persistIbuttonEvent(GpsElementSection gps, long logGpsDataId, Asset asset) {
		try {
			String tagId = this.getTagId();
			
			long driverId =  TCPServer.persistor.getDriverIdFromTagId(Utils.reverseHexPairs(tagId));
			
			// The iButton IO id is used here as the event id.
			TCPServer.persistor.persistImmobilizerEvent(gps, logGpsDataId, asset.getAssetId(), Teltonika.IBUTTON_EVENT, driverId, tagId);
			
		} catch (Exception generalException) {
			TCPServer.serverLog.logEvent(Level.SEVERE, 
					"Error 10010: No es posible persistir Ibutton Event [" + generalException.getMessage() + "]");			
		}
	}
	
	/**
	 * Input, output and analog ids only refresh the cached fields, event ids call their persist
	 * method, and any other id is only logged. Returns false when an exception reaches this
	 * method; handlers with their own catch blocks log their failures and still lead to true.
	 */
	public boolean persist(long logGpsDataId, GpsElementSection gps, Asset asset) {
		try {
			TCPServer.serverLog.logEvent(Level.INFO, 
					"Nuevo IO EVENT: " + this.IO_id + " GpsDataId: " + logGpsDataId);
	
			switch(this.IO_id) {
				case Teltonika.INPUT1:
					this.in1 = this.getIn1();
					break;
				case Teltonika.INPUT2: 
					this.in2 = this.getIn2();
					TCPServer.serverLog.logEvent(Level.FINE, 
							"Input 2 changed value to [" + in2 + "]");
					break;
				case Teltonika.INPUT3:
					this.in3 = this.getIn3();
					break;
				case Teltonika.AD1: 
					this.ad1 = this.getAd1();
					break;
				case Teltonika.GEOFENCE_ZONE_01: 
					this.persistGeoFenceZone(1, gps, logGpsDataId, asset);
					break;
				case Teltonika.OUTPUT1: 
					this.out1 = this.getOut1();
					break;
				case Teltonika.OUTPUT2: 
					this.out2 = this.getOut2();
					break;
				case Teltonika.IDLING_EVENT:
					this.persistIddling(gps, logGpsDataId, asset);
					break;
				case Teltonika.TRIP_EVENT:
					this.persistTripEvent(logGpsDataId, gps, asset);
					break;
				case Teltonika.SPEEDING_EVENT:
					this.persistSpeedingEvent(gps, logGpsDataId, asset);
					break;
				case Teltonika.IMMOBILIZER_EVENT:
					this.persistImmobilizerEvent(gps, logGpsDataId, asset);
					break;
				case Teltonika.IBUTTON_EVENT:
					this.persistIbuttonEvent(gps, logGpsDataId, asset);
					break;
				case Teltonika.IGNITION_COUNTER_EVENT:
					this.persistIgnitionCounterEvent(gps, asset);
					break;
				default:
					break;
			}
			return true;
			
		} catch (Exception e) {
			return false;
		}
		
	} // persist
	
	
	/**
	 * get the entry type of the event; only trip events (250) have one
	 */
	public int getEntryType() {
		// A trip event with no trip element also yields -1, through getTripValue.
		int entryType = -1;
		
		switch(this.IO_id) {
			case Teltonika.TRIP_EVENT:
				entryType = this.getTripValue();
				break;
			
			case Teltonika.SPEEDING_EVENT:
				break;
		}
		
		return entryType;
	}
	
	private int getTripValue() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.TRIP_EVENT) {
				// Values are hex strings, so "01" parses to 1; a non-hex value throws
				// NumberFormatException to the caller.
				return Integer.parseInt(component.IO_value, 16);
			}
		}
		return -1;
	}
	
	protected int getTripType() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.TRIP_EVENT) {
				return Integer.parseInt(component.IO_value, 16);
			}
		}
		return -1;
	}
	
	protected int getIdlingType() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.IDLING_EVENT) {
				return Integer.parseInt(component.IO_value, 16);
			}
		}
		return -1;
	}

	/*
	 * Trip Odometer, IO element 199
	 */
	public double getTripOdometer() {
		return this.getTripOdometer(TCPServer.KILOMETER);
	}
	
	/**
	 * Parses the hex value as an int and divides it by 1000.0: "00002710" is 10000 and gives 10.0.
	 * Returns -1 when the element is absent.
	 */
	public double getTripOdometer(int unit) {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.TRIP_ODOMETER) {
				return Integer.parseInt(component.IO_value, 16)/1000.0;
			}
		}
		return -1;
	}
	
	public double getOdometer() {
		return this.getOdometer(TCPServer.KILOMETER);
	}
	/**
	 * Divides the hex value by unit, e.g. 1000000 with a unit of 1000 gives 1000.0. The division
	 * is in double, so a unit of 0 gives infinity or NaN rather than an exception.
	 */
	public double getOdometer(int unit) {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.TOTAL_ODOMETER) {
				return (double)(Integer.valueOf(component.IO_value, 16))/unit;
			}
		}
		return -1;
	}
	
	public int getExternalPower() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.EXTERNAL_POWER) {
				return Integer.valueOf(component.IO_value, 16); 
			}
		}
		return -1;
	}
	
	/**
	 * Turns any exception from the driver lookup into -1 after printing the stack trace.
	 */
	public long getDriverId() {
		try {
			return this.getCurrentDriver();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1L;
	}
	
	/**
	 * Parsed as a long, so the full unsigned 4-byte range fits; IoElementsSection overrides this
	 * with its cached value.
	 */
	public long getIgnitionCounter() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.IGNITION_COUNTER) {
				return Long.parseLong(component.IO_value, 16);
			}
		}
		return -1;
	}
	
	/**
	 * The loop has no break, so when the id appears more than once the last parsable value wins. A
	 * parse failure is logged and ends the scan with the value found so far, or -1.
	 */
	public int getIgnitionStatus() {
		int ign = -1;
		try {
			for (IO_Component ioComponent : ioComponents) {
				if (ioComponent.getComponentId() == Teltonika.IGNITION_ID) {
					ign = Integer.parseInt(ioComponent.getComponentValue(), 16);	
				}
			}
		} catch (NumberFormatException ex) {
			Logger.getLogger(Persistor.class.getName()).log(Level.SEVERE, null, ex);
		}
		return ign;
	}
	
	/**
	 * Same scan as getIgnitionStatus, applied to the movement element.
	 */
	public int getMovementStatus() {
        int moving = -1;
        try {
            for (IO_Component ioComponent : ioComponents) {
                if (ioComponent.getComponentId() == Teltonika.MOVEMENT_ID) {
                    moving = Integer.parseInt(ioComponent.getComponentValue(), 16);
                }
            }
        } catch (NumberFormatException ex) {
            Logger.getLogger(Persistor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return moving;
	}
	
	public int getSpeedingValue() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.SPEEDING_EVENT) {
				return Integer.parseInt(component.IO_value, 16);
			}
		}
		return -1;
	}
	
	// 155 + zone - 1 = Input ID
	public int getGeoEventValue(int zone) {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == (Teltonika.GEOFENCE_ZONE_01 + zone - 1)) {
				return Integer.parseInt(component.IO_value, 16);
			}
		}
		return -1;
	}
	
	/**
	 * Returns the raw hex string unparsed, or an empty string when no iButton element exists.
	 */
	private String getTagId(){
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.IBUTTON_EVENT) {
				return component.IO_value;
			}
		}
		return "";
	}
	
	private int getImmobilizerEventId() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.IMMOBILIZER_EVENT) {
				return Integer.parseInt(component.IO_value, 16);
			}
		}
		return -1;
	}
	
	/**
	 * Parses the value in base 10, so "01" gives true and "00" gives false. With no input 1
	 * element the result is false, the same as an inactive input.
	 */
	public boolean getIn1() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.INPUT1) {
				if ( Integer.parseInt(component.IO_value) == 1) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	public boolean getIn2() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.INPUT2) {
				if ( Integer.parseInt(component.IO_value) == 1) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	public boolean getIn3() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.INPUT3) {
				if ( Integer.parseInt(component.IO_value) == 1) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Bit 0 is input 1, bit 1 is input 2 and bit 2 is input 3: inputs 1 and 3 set give 1 + 4 = 5.
	 */
	public int getInputMask() {
		return (this.getIn1() ? 1 : 0) +
				(this.getIn2() ? 1 << 1 : 0) +
				(this.getIn3() ? 1 << 2 : 0);
	}
	
	/**
	 * Bit 0 is output 1 and bit 1 is output 2: only output 2 set gives 2.
	 */
	public int getOutputMask() {
		return (this.getOut1() ? 1 : 0) +
				(this.getOut2() ? 1 << 1 : 0);
	}

	
	public boolean getOut1() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.OUTPUT1) {
				if ( Integer.parseInt(component.IO_value) == 1) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	public boolean getOut2() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.OUTPUT2) {
				if ( Integer.parseInt(component.IO_value) == 1) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	public boolean getOut3() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.OUTPUT3) {
				if ( Integer.parseInt(component.IO_value) == 1) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	public int getAd1() {
		for (IO_Component component : ioComponents) {
			if (component.IO_Id == Teltonika.AD1) {
				return Integer.parseInt(component.IO_value, 16);
			}
		}
		return -1;
	}
	
	public int getIoId() {
		return IO_id;
	}
	
	/**
	 * Returns 0, the field's default, until persistImmobilizerEvent has run.
	 */
	public int getLastImmobilizerEventId() {
		return this.immobilizerEventId;
	}
	
	public boolean isIn1() {
		return in1;
	}

	public boolean isIn2() {
		return in2;
	}

	public boolean isIn3() {
		return in3;
	}

	public boolean isOut1() {
		return out1;
	}

	public boolean isOut2() {
		return out2;
	}

	public void setIn1(boolean in1) {
		this.in1 = in1;
	}

	public void setIn2(boolean in2) {
		this.in2 = in2;
	}

	public void setIn3(boolean in3) {
		this.in3 = in3;
	}

	public void setOut1(boolean out1) {
		this.out1 = out1;
	}

	public void setOut2(boolean out2) {
		this.out2 = out2;
	}

	public void setAd(int ad) {
		this.ad = ad;
	}
	
	/**
	 * Looks up the driver by the iButton tag after Utils.reverseHexPairs; lookup failures
	 * propagate, unlike in getDriverId.
	 */
	public long getCurrentDriver() {
		return TCPServer.persistor.getDriverIdFromTagId(Utils.reverseHexPairs(this.getTagId()));
	}
	
	/**
	 * After one successful IoElementsSection.parse, this equals the total element count from the
	 * header.
	 */
	public int getLength() {
		return ioComponents.size();
	}
	
}
