/*
 * Pairs an IO element id with its value, kept as an unparsed hex string.
 */
package com.syvoLio.protocol;

public class IO_Component {

	protected int IO_Id;
	
	protected String IO_value;
	
	public IO_Component(int id, String value) {
		this.IO_Id = id;
		this.IO_value = value;
	}
	
	public int getComponentId() {
		return this.IO_Id;
	}
	
	public String getComponentValue() {
		return this.IO_value;
	}

}
