/*
 * Decodes the IO part of a record into the inherited ioComponents list. The layout is a 2-byte
 * event id and a 2-byte total, then five groups. Each group is a 2-byte count followed by entries
 * made of a 2-byte id and a value of 1, 2, 4, 8 or a length-prefixed number of bytes. While
 * reading, parse also caches input and output bitmasks, analog input 1 and the ignition counter,
 * and getIgnitionCounter and getAd1 return those cached fields instead of scanning.
 */
package com.syvoLio.protocol;

import com.syvoLio.lib.Utils;
import com.syvoLio.network.TCPServer;

import java.util.logging.Level;

public class IoElementsSection extends CodecIoSection {
	
	/**
	 * After parse, the number of bytes consumed, read through getOffset.
	 */
	private int offset;

	/**
	 * Stays -1 when the record has no ignition counter element.
	 */
	protected long ignitionCounter = -1;
	
	protected int inputs = 0;
	
	protected int outputs = 0;
	
	public IoElementsSection() {
		super();
	}

	
	public int getOffset() {
		return offset;
	}

		
	/**
	 * Each call appends to ioComponents and ORs into the masks, so reusing an instance keeps
	 * earlier elements. The count check runs only after every group is read, so a mismatch throws
	 * ParseException with the list already filled.
	 */
	public boolean parse(byte[] ioElementArray) throws ParseException {
		// IO_id 2 bytes
		IO_id = (int) Utils.getLongFromMessageArray(ioElementArray, 0, 2);

		int totalElements = (int) Utils.getLongFromMessageArray(ioElementArray, 2, 2);
		int oneByteElementsCount = (int) Utils.getLongFromMessageArray(ioElementArray, 4, 2);

		// Entries start after the three header fields. With two one-byte elements the first loop
		// moves offset from 6 to 12, since each entry is a 2-byte id plus a 1-byte value.
		offset = 6;

		for (int i = 0; i < oneByteElementsCount; i++) {
			int id = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
			offset += 2;

			String value = Utils.getHexString(Utils.getSubArray(ioElementArray, offset, 1));
			offset += 1;

			ioComponents.add(new IO_Component(id, value));
			
			// The one-byte value is parsed in base 10, so "01" sets the bit and "00" leaves it
			// clear.
			if ((id == Teltonika.INPUT1) && (Integer.parseInt(value) == 1)) {
				
				this.inputs |= 0x01;
			}
			if ((id == Teltonika.INPUT2) && (Integer.parseInt(value) == 1)) {
				
				this.inputs |= 0x02;
			}
			if ((id == Teltonika.INPUT3) && (Integer.parseInt(value) == 1)) {
				
				this.inputs |= 0x04;
			}
			if ((id == Teltonika.OUTPUT1) && (Integer.parseInt(value) == 1)) {
				
				this.outputs |= 0x01;
			}
			if ((id == Teltonika.OUTPUT2) && (Integer.parseInt(value) == 1)) {
				
				this.outputs |= 0x02;
			}
			if ((id == Teltonika.OUTPUT3) && (Integer.parseInt(value) == 1)) {
				
				this.outputs |= 0x04;
			}
		}

		int twoByteElementsCount = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
		offset += 2;
		

		for (int i = 0; i < twoByteElementsCount; i++) {
			int id = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
			offset += 2;

			String value = Utils.getHexString(Utils.getSubArray(ioElementArray, offset, 2));
			offset += 2;

			ioComponents.add(new IO_Component(id, value));
			
			// analog input 1
			if (id == Teltonika.AD1) {
				ad1 = Integer.parseInt(value, 16);
			}
		}

		int fourByteElementsCount = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
		offset += 2;
		

		for (int i = 0; i < fourByteElementsCount; i++) {

			int id = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
			offset += 2;

			String value = Utils.getHexString(Utils.getSubArray(ioElementArray, offset, 4));
			offset += 4;

			ioComponents.add(new IO_Component(id, value));
			
			if (id == Teltonika.IGNITION_COUNTER) {
				this.ignitionCounter = Long.valueOf(value, 16);		
			}
		
		}

		int eightByteElementsCount = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
		offset += 2;

		

		for (int i = 0; i < eightByteElementsCount; i++) {

			int id = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
			offset += 2;

			String value = Utils.getHexString(Utils.getSubArray(ioElementArray, offset, 8));
			offset += 8;

			ioComponents.add(new IO_Component(id, value));
			
		}
		
		int varLenElementsCount = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
		offset += 2;
		

		// Each variable-length entry carries its own 2-byte length: a length of 5 moves offset by
		// 2 + 2 + 5 = 9.
		for (int i = 0; i < varLenElementsCount; i++) {

			int id = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
			offset += 2;

			int valueLength = (int) Utils.getLongFromMessageArray(ioElementArray, offset, 2);
			offset += 2;

			String value = Utils.getHexString(Utils.getSubArray(ioElementArray, offset, valueLength));
			offset += valueLength;

			ioComponents.add(new IO_Component(id, value));
		}

		if (oneByteElementsCount+twoByteElementsCount+fourByteElementsCount+eightByteElementsCount+varLenElementsCount != totalElements) {
			throw new ParseException("Error de parsing en IO Elements");
		}

		if ((TCPServer.VERBOSITY & TCPServer.VERB_FINE) > 0) {
			for (IO_Component c : ioComponents) {
				TCPServer.serverLog.logEvent(Level.FINE, 
						" IO " + c.getComponentId()					
						+ ", val " + c.getComponentValue());
			}
		}
		
		return true;
	}

	/**
	 * Returns null instead of throwing when the iterator is exhausted or was never set.
	 */
	public IO_Component getNextComponent() {
		try {
			return componentsIterator.next();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getIgnitionCounter() {
		return ignitionCounter;
	}

	public int getInputs() {
		return inputs;
	}

	public int getOutputs() {
		return outputs;
	}

	@Override
	public int getAd1() {
		return ad1;
	}
	
	
}
