package com.syvoLio.lib;

import java.nio.ByteBuffer;

/**
 * Frames that the server sends to a tracker.
 */
public class Protocol {
	private final static byte CODEC_12 = 0x0C;
	private final static byte COMMAND_TYPE = 0x05;

	/**
	 * Codec 12 command frame: 4 zero bytes, the 4-byte data size, codec id, quantity 1, type 5,
	 * the 4-byte command length, the command, quantity 1, then a 4-byte CRC-16/IBM over the data
	 * (codec id through the second quantity). "getinfo" gives
	 * 000000000000000F0C010500000007676574696E666F0100004312.
	 */
	public static byte [] getCommand(String commandBody) {
		byte [] command = commandBody.getBytes();
		int dataSize = command.length + 8;
		ByteBuffer frame = ByteBuffer.allocate(dataSize + 12);
		frame.putInt(0).putInt(dataSize);
		frame.put(CODEC_12).put((byte)1).put(COMMAND_TYPE).putInt(command.length).put(command).put((byte)1);
		frame.putInt(getCrc16(frame.array(), 8, dataSize));
		return frame.array();
	}

	/**
	 * CRC-16/IBM: reflected polynomial 0xA001, initial value 0.
	 */
	private static int getCrc16(byte [] data, int from, int length) {
		int crc = 0;
		for(int i=from; i<from+length; i++) {
			crc ^= Utils.getUnsignedbyte(data[i]);
			for(int bit=0; bit<8; bit++) {
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}
}
