package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

/**
 * Helper class for DTCO operations .
 *
 */
public class DtcoHelper {
	
	// the last byte of the buffer is excluded from the checksum
	public static final byte calculateCheckSum(final byte[] buffer) {
		return calculateCheckSum(buffer, 0, buffer.length - 1);
	}
	
	public static final byte calculateCheckSum(final byte[] buffer, final int position, final int length) {
		int result = 0;
		
		for (int i = position; i < length; i++) {
			result = (buffer[i] + result) % 256;
		}
		
		return IntHelper.toByte(result);
	}
}
