/*
 * Static helpers for a byte-framed device protocol. They convert between bytes, hex text and
 * numbers, add DLE stuffing and a DLE-EOT trailer to frames, compute checksums and distances, and
 * turn several timestamp layouts into epoch seconds. They also list folder contents and append
 * lines to a log file. Most byte decoders rely on getUnsignedbyte, and the hex formatters rely on
 * leftPad through getHexByte. The only shared state is the two framing constants.
 */
package com.syvoLio.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Utils {
	/**
	 * Frame trailer byte; DLEPadding writes it right after a DLE to close a frame.
	 */
	public final static int EOT = 0x03; //(3)
	/**
	 * Escape byte; DLEPadding doubles it inside the body so that only the trailer DLE is followed
	 * by EOT.
	 */
	public final static int DLE = 0x10; //(16)

	/**
	 * When b1 is null, b2 itself is returned rather than a copy, so the caller shares that array.
	 */
	public static byte [] bufferConcat(byte [] b1, byte [] b2) {
		byte [] buffer = null;
		if(b1!=null) {
			buffer = new byte[b1.length+b2.length];
			System.arraycopy(b1, 0, buffer, 0, b1.length);
			System.arraycopy(b2, 0, buffer, b1.length, b2.length);
		}else buffer = b2;
		return buffer;
	}
	/**
	 * Reads seven bytes: a big-endian two-byte year (high byte times 256 plus low byte), then
	 * month 1–12, day, hour, minute and second.
	 */
	public static long getTimeStamp(byte [] message) {
		int year=(getUnsignedbyte(message[0])*256)+(getUnsignedbyte(message[1]));
		int month=getUnsignedbyte(message[2]);
		int day=getUnsignedbyte(message[3]);
		int hour=getUnsignedbyte(message[4]);
		int minute=getUnsignedbyte(message[5]);
		int second=getUnsignedbyte(message[6]);
		TimeZone utc = TimeZone.getTimeZone("Zulu"); 
		// Month is reduced by one because the calendar months run from 0. The fields are only
		// turned into a time at getTimeInMillis, so the later setTimeZone makes them count as UTC.
		GregorianCalendar cal = new GregorianCalendar(year, month-1, day, hour, minute, second); 
		cal.setTimeZone(utc);
		return cal.getTimeInMillis()/1000;
	}
	
	/**
	 * Turns "H:M:S" text into fractional hours. For example, "10:30:36" gives 10 + 30/60 + 36/3600
	 * = 10.51. A non-numeric field gives -1.
	 */
	public static double getQueclinkHourCount(String queclinkHours) {
		double hours = -1;
		try {
			String [] hParts = queclinkHours.split(":");
			hours = Integer.valueOf(hParts[0]).intValue();
			hours += Integer.valueOf(hParts[1]).intValue()/60.0;
			hours += Integer.valueOf(hParts[2]).intValue()/3600.0;	
		}catch(NumberFormatException e) {
			hours = -1;
		}
		return hours;
	}
	public static long getTimestamp(String aDate) {
		try {
			// The text must be exactly 14 digits with no separators. It is read as GMT, and any
			// parse failure returns -1.
			LocalDateTime formatted = LocalDateTime.parse(aDate, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
			return formatted.atZone(ZoneId.of("GMT")).toInstant().getEpochSecond();
		}catch(Exception e) {
			return -1;
		}
	}
	/**
	 * Keeps byte 0 and stuffs bytes 1 through length-3. The last two input bytes are dropped and
	 * replaced by DLE, EOT. For example, {02,10,41,x,y} becomes {02,10,10,41,10,03}. Output is
	 * bounded by the 2048-byte work buffer.
	 */
	public static byte [] DLEPadding(byte [] message) {
		byte [] aux = new byte [2048];
		aux[0]=message[0];
		int j=0;
		int i;
		for(i=1; i<message.length-2; i++){
			aux[i+j]=message[i];
			if(message[i]==DLE) {
				aux[i+j+1]=DLE;
				j++;
			}
		}
		aux[i+j]=DLE;
		aux[i+j+1]=EOT;
		byte[] finalArray = new byte[i+j+3];
		// The copy ends at index i+j+1, the EOT, so the result is i+j+2 bytes. The array allocated
		// on the line above is replaced.
		finalArray = Arrays.copyOfRange(aux, 0, finalArray.length-1);
		return finalArray;
	}
	/**
	 * Strings already at or beyond len are only uppercased, never cut.
	 */
	public static String zeroPad(String anHexNumber, int len) {
		String paddedString = anHexNumber;
		
		while(paddedString.length() < len) {
			paddedString = "0"+paddedString;
		}
		
		return paddedString.toUpperCase();
	}
	
	/**
	 * Produces big-endian text of 2*bytes digits. For example, 255 with 2 bytes gives "00FF".
	 */
	public static String LongToHex(Long l, int bytes) {
		String hex = Long.toHexString(l).toUpperCase();
		return zeroPad(hex, 2*bytes);
	}
	
	/**
	 * The text is read as little-endian. "3412" is reversed to "1234" and parsed as 0x1234 = 4660.
	 */
	public static long HexToLong(String aString) {
		return Long.valueOf(endianReverse(aString), 16);
	}
	
	public static String endianReverse(String aString) {
		String inLittleEndian = "";
		
		// Moves two characters at a time. With odd length the final lone character is dropped, so
		// "ABC" gives "AB".
		for(int i=0;i<aString.length()-1;i=i+2) {
			String byteEntry = aString.substring(i, i+2);
			inLittleEndian = byteEntry + inLittleEndian;
		}
		
		return inLittleEndian;
	}
	
	/**
	 * Writes least significant byte first. For 0x1234 with 2 bytes, the first pass puts 0x12 in
	 * index 1 and leaves 0x34, which goes to index 0.
	 */
	public static byte [] getBytesFromLong(long aLong, int bytes) {
		
		byte [] byteArray = new byte[bytes];
		
		long resto = aLong;
		for(int i=0;i<bytes;i++) {
			int divisor = (int)Math.pow(256,bytes-i-1);
			byteArray[(bytes-i-1)] = (byte)(resto/divisor);
			resto = resto%divisor;
		}
		
		return byteArray;
	}
	/**
	 * Each byte becomes two uppercase hex digits, so the text is twice the array length.
	 */
	public static String getHexString(byte [] message) {
		String hex = "";
		for(int i=0; i< message.length; i++) {
			hex = hex + getHexByte(getUnsignedbyte(message[i]));
		}
		return hex.toUpperCase();
	}
	public static void debugByteArray(byte [] message) {
		for(int i=0; i< message.length; i++) {
			// Starts a new line before byte 0 and every 18th byte after it.
			if(i%18 == 0) {
				System.out.println("");
			}
			System.out.print(getHexByte(getUnsignedbyte(message[i])) + " ");
		}
	}
	
	/**
	 * Maps each byte to one char, which keeps ASCII bytes 0–127 unchanged.
	 */
	public static String getString(byte [] message, int offset, int length) {
		String str = "";
		for(int i=offset; i< offset+length; i++) {
			str=str+ ((char)message[i]);
		}
		return str;
	}
	
	public static byte [] getSubArray(byte [] message, int start) {
		return getSubArray(message, start, message.length - start);
	}
	public static byte [] getSubArray(byte [] message, int start, int length) {
		byte [] subArray = new byte [length] ;
		for(int i=start; i<(start+length); i++) {
			subArray[i-start] = message[i];
		}
		return subArray;
	}
	/**
	 * Returns the index of the offsetCount-th occurrence of aChar, or -1 if there are fewer. For
	 * "a,b,c" with ',' and 2, the second comma is at index 3.
	 */
	public static int getCharOffset(byte [] message, char aChar, byte offsetCount) {
		byte instanceCount=0;
		int i;
		for(i=0; i< message.length; i++) {
			if(((char) message[i]) == aChar) {
				instanceCount++;
			}
			if(instanceCount == offsetCount) {
				break;
			}
		}
		
		return (instanceCount == offsetCount)?i:-1;
	}
	/**
	 * Gives the char code in lowercase hex with no padding, so 'A' gives "41".
	 */
	public static String hex2String(char c) {
		return Integer.toHexString(c);
	}
	/**
	 * Adds one copy of paddingChar per pass, so the exact length is reached only with a
	 * one-character pad.
	 */
	public static String leftPad(String aString, String paddingChar, int finalLen) {
		String finalString=aString;
		while(finalString.length()<finalLen) {
			finalString=paddingChar+finalString;
		}
		return finalString;
	}
	
	/**
	 * For negative bytes, bit 7 (128) is added to the low seven bits, which equals aByte + 256. So
	 * -1 gives 128 + 127 = 255.
	 */
	public static int getUnsignedbyte (byte aByte) {
		int anInt = aByte;
		
		if(aByte<0) {
			anInt = (aByte&128); //128
			anInt = anInt + (aByte&127); //127
		}
		
		return anInt;
	}
	
	/**
	 * Haversine great-circle distance on a sphere of radius 6371. Inputs are degrees and the
	 * result is in kilometres.
	 */
	public static float calculateDistance(double lat1, double lng1, double lat2, double lng2)
	{
	    int R = 6371; // km
	    double dLat = (float) Math.toRadians(lat1-lat2);
	    double dLon = (float) Math.toRadians(lng1-lng2);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	            Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1)) *
	            Math.sin(dLon/2) * Math.sin(dLon/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    return (float) Math.abs(R * c);
	}
	/**
	 * Uses the local clock and default zone. addLogEntry uses this dash-separated form as its line
	 * prefix.
	 */
	public static String getCurrentDateAndTime() {
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return dateFormat.format(date);
		
	}
	/**
	 * Splits a 16-bit value into high and low chars. For 0x1234, index 1 gets 0x34 and index 0
	 * gets (0x1234-0x34)/256 = 0x12.
	 */
	public static char[] getBytes(int anInt) {
		
		char [] crcArray = new char [2];
		
		crcArray[1] = (char) (anInt%256);
		crcArray[0] = (char) ((anInt - crcArray[1])/256);
		
		return crcArray;
	}	
	/**
	 * Lowercase, padded to at least two digits; values above 255 give more digits.
	 */
	public static String getHexByte(int anInt) {
		return leftPad(Integer.toHexString(anInt),"0",2);
	}
	
	public static long getLongFromMessageArray(byte[] message) {
		return getLongFromMessageArray(message, 0, message.length);
	}
	
	/**
	 * Decodes big-endian unsigned bytes. For {01,00}, 1*256 + 0 gives 256. copyOfRange pads with
	 * zeros if the range runs past the array.
	 */
	public static long getLongFromMessageArray(byte [] message, int from, int bytes) {
		byte [] auxArray = Arrays.copyOfRange(message, from, from+bytes);
		long result = 0;
		for(int i = 0;i < auxArray.length;i++) {
			result+=getUnsignedbyte(auxArray[i])*Math.pow(256, bytes-i-1);
		}
		return result;
	}
	public static String getTextFromMessageArray(byte [] message, int from, int bytes) {
		// Uses the platform default charset.
		return new String(Arrays.copyOfRange(message, from, from+bytes));
	}
	
	/**
	 * Each hex pair becomes one byte, and an odd trailing character is ignored. Pairs above 7F
	 * wrap to negative bytes, so "FF" stores -1.
	 */
	public static byte [] getByteArrayFromDefinitionString(String aDefinitionString) {
		byte [] byteArray = new byte[aDefinitionString.length()/2];
		
		String c;
		for(int i = 0; i < aDefinitionString.length() - 1; i+=2){
		    c = aDefinitionString.substring(i, i+2);
		    byteArray[i/2] = (byte) Integer.parseInt(c, 16);
		}
		
		return byteArray;
	}
	
	/**
	 * Sums the unsigned bytes, keeps the low 8 bits, then returns 0x100 minus them. Adding the
	 * result to the sum gives 0 modulo 256. For {01,02} the sum is 3 and the result is 0xFD. A low
	 * byte of 0 yields 0x100.
	 */
	public static int getChecksum(byte [] aByteArray) {
		int checksum = 0;
		for(int i=0;i<aByteArray.length;i++) {
			checksum = checksum + getUnsignedbyte(aByteArray[i]); 
		}
		checksum = 0xFF & checksum; //Método AND de Java
		checksum = 0xFF - checksum + 0x01;
		return checksum;
	}
	
	public static long getTimeStampFromISO(String anIsoDateTime) {
		// Instant.from needs an offset or zone in the text, such as a trailing "Z"; without one it
		// throws.
		TemporalAccessor ta = DateTimeFormatter.ISO_DATE_TIME.parse(anIsoDateTime);
		Instant i = Instant.from(ta);
		return i.getEpochSecond();
	}
	/**
	 * Appends a zero terminator after the encoded text.
	 */
	public static byte [] getNullStringBytes(String text) {
		byte [] nullString = new byte[text.length()+1];
		System.arraycopy(text.getBytes(), 0, nullString, 0, text.length());
		nullString[text.length()] = 0;
		return nullString;
	}
	public static String getUniqueId(byte [] anId, boolean asDeviceName) {
		String uniqueId = "";
		try {
			if(!asDeviceName) {
				int i=0;
				System.out.print("ID: ");
				for(byte c: anId) {
					int anInt = Utils.getUnsignedbyte(c);
					System.out.print(anInt +"-");
					// Each byte becomes its decimal value, padded to two digits except the last
					// byte. For example, {1,23,5} gives "01235". Each value is also printed to
					// standard output.
					uniqueId = uniqueId + Utils.leftPad(String.valueOf(anInt), "0", (++i==anId.length)?1:2);
				}
			} else {
				// In device-name mode the bytes are read as text in the default charset. Any
				// exception in either mode yields an empty string.
				uniqueId = new String(anId); 				
			}
		} catch (Exception e) {
			uniqueId = "";
		}
		return uniqueId;
	}	
	public static ArrayList<File> getFiles(File folder) {
		ArrayList<File> list = new ArrayList<File>();

		// Not recursive. listFiles returns null when folder is not a readable directory, so the
		// caller must pass one.
		for (final File fileEntry : folder.listFiles()) {
		    if (!fileEntry.isDirectory()) {
		        list.add(fileEntry);
		    }
		}
		
		return list;
	}
	public static ArrayList<String> getFileNames(File folder) {
		ArrayList<String> list = new ArrayList<String>();

		for (final File fileEntry : folder.listFiles()) {
		    if (!fileEntry.isDirectory()) {
		        list.add(fileEntry.getName());
		    }
		}
		
		return list;
	}	
	public static ArrayList<File> getDirectories(File folder) {
		ArrayList<File> list = new ArrayList<File>();

		for (final File fileEntry : folder.listFiles()) {
		    if (fileEntry.isDirectory()) {
		        list.add(fileEntry);
		    }
		}
		
		return list;
	}	
	/**
	 * Same idea as the no-argument form but with slashes. The array argument is not read.
	 */
	public static String getCurrentDateAndTime(String[] args)
	{
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		LocalDateTime now = LocalDateTime.now();
		return  dtf.format(now);
	}

	public static void addLogEntry(String logFile, String logEntry) {
		FileOutputStream os;
		try {
			File errorLog = new File(logFile);
			// Opens in append mode and closes after each call, so each entry is one
			// "time,entry\r\n" line. Errors are printed, not thrown.
			os = new FileOutputStream(errorLog, true);	
			logEntry = Utils.getCurrentDateAndTime()+","+logEntry;
			logEntry+="\r\n";
			os.write(logEntry.getBytes());
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Like getInt and getLong, a parse failure returns -1, which a caller cannot tell from a
	 * parsed -1.
	 */
	public static double getDouble(String doubleString) {
		double aDouble;
		try {
			aDouble = Double.valueOf(doubleString).doubleValue();

		} catch (NumberFormatException e) {
			aDouble = -1;
		}	
		return aDouble;
	}
	public static int getInt(String intString) {
		int anInt;
		try {
			anInt = Integer.valueOf(intString).intValue();

		} catch (NumberFormatException e) {
			anInt = -1;
		}	
		return anInt;
	}

	public static long getLong(String longString) {
		long aLong;
		try {
			aLong = Long.valueOf(longString).longValue();
		} catch (NumberFormatException e) {
			aLong = -1;
		}	
		return aLong;
	}
	/**
	 * Parses hexVal as hex. Any bit set above the low 31 marks the value negative, and only then
	 * are the low 31 bits negated within 31 bits. The result is divided by 1e7. For example,
	 * "0F0EA850" gives 25.2618832, and "FFFFFFFF" gives low bits 0x7FFFFFFF, then 0, then 1, then
	 * -1, so -0.0000001. Non-hex text, or more than 63 significant bits, returns -180.
	 */
	public static double calculateTwosComplement(String hexVal) {
		long cpm2;
		try {
			cpm2 = Long.valueOf(hexVal, 16).longValue();
			//Leer si hay algún bit activo por encima de los 31 bits inferiores
			boolean southern = (cpm2&0xFFFFFFFF80000000L) != 0;
			//Solo necesito 31 bits
			cpm2&=0x7FFFFFFFL;
			//Si era un número con signo, calcular el complemento de Dos sobre 31 bits y aplicarlo
			if(southern) { 
				cpm2=~(cpm2) & 0x7FFFFFFFL;
				cpm2+=1;
				cpm2*=-1;
			}
		} catch (NumberFormatException anyException){
			return -180; 
		}
		return cpm2/10000000.0;
	}
	
	/**
	 * Unlike bufferConcat, always builds a new array and needs both arguments non-null.
	 */
	public static byte[] concatenateByteArrays(byte[] array1, byte[] array2) {
        // Crear un nuevo array con la longitud combinada de los dos arrays
        byte[] result = new byte[array1.length + array2.length];

        // Copiar los elementos del primer array en el nuevo array
        System.arraycopy(array1, 0, result, 0, array1.length);

        // Copiar los elementos del segundo array en el nuevo array, empezando desde la posición después del primer array
        System.arraycopy(array2, 0, result, array1.length, array2.length);

        return result;
    }
	/**
	 * Unlike endianReverse, rejects odd lengths. "0A0B0C" becomes "0C0B0A".
	 */
	public static String reverseHexPairs(String hex) {
        StringBuilder reversed = new StringBuilder();

        // Asegurar que la longitud de la cadena sea par
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("La longitud de la cadena debe ser par.");
        }

        // Iterar sobre la cadena hexadecimal desde el último par hasta el primero
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            reversed.append(hex.substring(i, i + 2));
        }

        return reversed.toString();
    }
	
}
