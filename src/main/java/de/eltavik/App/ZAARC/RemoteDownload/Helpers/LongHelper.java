package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

/**
 * Helper class for long operations.
 *
 */
public class LongHelper {
	
	/**
	 * Returns an signed byte representation of an unsigned long.
	 * 
	 * @param value - the long representation of an unsigned long
	 * @return signed byte representation
	 */
	public static final byte toByte(long value) {
		return (byte) (value & 0xff);
	}
	
	/**
	 * Return the unsigned int array representation of a long value containing 4 unsigned int values.
	 * 
	 * @param value - the long value
	 * @return the unsigned int array representation of a long value
	 */
	public static final int[] toIntArray(long value) {
		int[] buffer = new int[4];
		
		// most significant byte first
		for (int i = 0, j = buffer.length - 1; i < buffer.length; i++, j--) {
			buffer[i] = (int) ((value >> (8 * j)) & 0xffL);  
		}

		return buffer;
	}
}
