/*
 * Checked exception raised when the IO element group counts do not add up to the header total.
 */
package com.syvoLio.protocol;

public class ParseException extends Exception {

	public ParseException(String mensaje){
		 super(mensaje);
	}
}
