/*
 * Stored ignition counter, its offset and its timestamp for one asset.
 */
package com.syvoLio.protocol;

public class IgnitionCount {
	public long timestamp;
	public long ignitionCount;
	public long ignitionCountOffset;
}
