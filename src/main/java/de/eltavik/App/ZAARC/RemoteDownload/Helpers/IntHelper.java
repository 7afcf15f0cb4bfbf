package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

/**
 * Helper class for integer operations.
 *
 */
public class IntHelper {
	
	/**
	 * Returns an signed byte representation of the unsigned integer.
	 * 
	 * @param value - the integer representation of an unsigned integer
	 * @return signed byte representation of the unsigned integer
	 */
	public static final byte toByte(int value) {
		return (byte) (value & 0xff);
	}
}
