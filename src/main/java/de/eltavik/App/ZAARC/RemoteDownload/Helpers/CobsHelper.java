package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

/**
 * Helper class for COBS Encode and Decode.
 *
 */
public class CobsHelper {

	/**
	 * Performs a COBS Encode operation on the specified buffer.
	 * 
	 * @param inputBuffer - the buffer to encode
	 * @return the COBS encoded buffer
	 */
	public static byte[] encode(byte[] inputBuffer) {
		return encode(inputBuffer, false);
	}

	/**
	 * Performs a COBS Encode operation on the specified buffer.
	 * 
	 * @param inputBuffer - the buffer to encode
	 * @param klineWakeUp - indicates if the the COBS buffer is encoded for a K-Line wake up buffer
	 * @return the COBS encoded buffer
	 */
	public static byte[] encode(byte[] inputBuffer, boolean klineWakeUp) {
		int inputBufferLength = inputBuffer.length;
		int outputBufferLength = inputBufferLength + 4;
		byte[] outputBuffer = new byte[outputBufferLength];
		
		int index = -1;	// last zero character index, -1 while none was found

		// first position is always a zero
		outputBuffer[0] = IntHelper.toByte(0);
		// third is 0x02 for a K Line wake up message, 0x03 otherwise
		outputBuffer[2] = klineWakeUp ? IntHelper.toByte(2) : IntHelper.toByte(3);
		
		// cycle through all input characters
		for (int i = 0; i < inputBufferLength; i++) {
	
			if (inputBuffer[i] == IntHelper.toByte(0)) {
	
				if (index == -1) {
					// first zero: no last index yet
					outputBuffer[1] = IntHelper.toByte(i + 2);
				} else {
					// all other zero characters get length index
					outputBuffer[index + 3] = IntHelper.toByte(i - index);
				}
				index = i;
			}
			else
			{
				// any non-zero gets sent as are without changes
				outputBuffer[i + 3] = inputBuffer[i];
			}
		}
	
		if (index == -1)
		{
			// overwrite length index for the first zero if no zeros were found
			outputBuffer[1] = IntHelper.toByte(outputBufferLength - 2);
		}
		else
		{
			// set length index for the last zero character
			outputBuffer[index + 3] = IntHelper.toByte(outputBufferLength - 1 - (index + 3));
		}
	
		// done with COBS/Beta encoding; finally set terminating zero
		outputBuffer[outputBufferLength - 1] = IntHelper.toByte(0);
	
		return outputBuffer;
	}

	/**
	 * Performs a COBS Decode operation on the specified buffer.
	 * 
	 * @param inputBuffer - the buffer to decode
	 * @return the COBS decoded buffer
	 */
	public static byte[] decode(byte[] inputBuffer) {
		return decode(inputBuffer, 0, inputBuffer.length);
	}

	/**
	 * Performs a COBS Decode operation on the specified buffer.
	 * 
	 * @param inputBuffer - the buffer to decode
	 * @param inputBufferPosition - the starting position of the buffer
	 * @param inputBufferLength - the length of the input buffer
	 * @return the COBS decoded buffer
	 */
	public static byte[] decode(byte[] inputBuffer, int inputBufferPosition, int inputBufferLength) {
		byte[] decodeBufferTemp;
		
		// we don't expect any buffers of 4 bytes or less
		if (inputBufferLength > 4) {
			byte[] decodeBuffer = new byte[Math.max(1024, inputBufferLength)];
			int decodeBufferLength = 0;
			int decodeBufferPosition = 0;
			int nextZeroPos = 1;
			int lastZeroPos = 0;
			
			for ( ; inputBufferPosition < inputBufferLength; inputBufferPosition++) {
				
				if (inputBufferPosition != 0 &&
						inputBufferPosition != 2 &&
						inputBufferPosition != inputBufferLength - 1 &&
						inputBufferPosition != lastZeroPos) {
					
					if (inputBufferPosition == nextZeroPos) {
						
						// this is a length index, calc new next zero length
						if (inputBuffer[inputBufferPosition] == IntHelper.toByte(0xff)) {
							// 0xFF is a special marker and this is a not a zero, but plain 255 bytes copied
							lastZeroPos = inputBufferPosition + 0xff;
							if (lastZeroPos < inputBufferLength && lastZeroPos < inputBuffer.length) {
								nextZeroPos = lastZeroPos + ByteHelper.toInt(inputBuffer[lastZeroPos]);
							} else {
								nextZeroPos = lastZeroPos;
							}
						} else {
							// this is a length index pointing to the next zero
							nextZeroPos = inputBufferPosition + ByteHelper.toInt(inputBuffer[inputBufferPosition]);
						}
						// put a regular (non-length-index) zero into the output buffer
						if (inputBufferPosition != 1) {
							// but not for the first length index
							decodeBuffer[decodeBufferPosition] = 0;
							decodeBufferLength++;
							decodeBufferPosition++;
						}
					} else {
						// plain old non-zero byte
						decodeBuffer[decodeBufferPosition] = inputBuffer[inputBufferPosition];
						decodeBufferLength++;
						decodeBufferPosition++;
					}
				}
			}
			
			decodeBufferTemp = new byte[decodeBufferLength];
			System.arraycopy(decodeBuffer, 0, decodeBufferTemp, 0, decodeBufferLength);
		} else {
			decodeBufferTemp = new byte[0];
		}
		
		return decodeBufferTemp;
	}

	/**
	 * Tests if the specified buffer is a valid COBS/Ω buffer.
	 * 
	 * @param inputBuffer - the buffer to test
	 * @return true if the buffer is a valid COBS/Ω buffer, false otherwise
	 */
	public static boolean isValid(byte[] inputBuffer) {
		int inputBufferSize = inputBuffer.length;
		
		return inputBufferSize >= 4 &&
				inputBuffer[0] == 0 &&
				inputBuffer[2] == 3 &&
				inputBuffer[inputBufferSize - 1] == 0;
	}

	/**
	 * Compares the specified K-Line buffers.
	 * 
	 * @param klineSendBuffer - the K-Line send buffer to test
	 * @param klineReceiveBuffer - the K-Line receive buffer to test
	 * @return true if the data in both K-Line buffers are equal, false otherwise
	 */
	public static boolean equals(byte[] klineSendBuffer, byte[] klineReceiveBuffer) {
		boolean result = false;
		
		if (klineSendBuffer.length == klineReceiveBuffer.length) {
			result = true;
			for (int i = 0; i < klineSendBuffer.length; i++) {
				
				if (klineSendBuffer[i] == klineReceiveBuffer[i] || 
						(i == 2 && klineSendBuffer[i] == IntHelper.toByte(2) && klineReceiveBuffer[i] == IntHelper.toByte(3)))
				{
					result = true;
				} else {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
}
