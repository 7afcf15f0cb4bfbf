package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class for AES encrypting and decrypting buffers.
 *
 */
public class AesHelper {

	private static final String TAG = "AesHelper";
	private static final boolean D = false;

	/**
	 * Internal array of integers variable to represent the encryption key.
	 */
	private static final int[] mKeyArray = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};	// placeholder key

	/**
	 * Returns the secret key according to the internal array of integers variable.
	 * 
	 * @return the SecretKeySpec
	 */
	private static final SecretKeySpec getSecretKeySpec() {
		byte[] keyByteArray = new byte[mKeyArray.length];
		
		for (int i = 0; i < mKeyArray.length; i++) {
			keyByteArray[i] = IntHelper.toByte(mKeyArray[i]); 
		}
		
		return new SecretKeySpec(keyByteArray, "AES");
	}
	
	/**
	 * Performs an AES encryption on the specified buffer.
	 * 
	 * @param buffer - the buffer to encrypt
	 * @return the resulting buffer of the encryption
	 */
    public static byte[] cipher(byte[] buffer) {
    	byte[] encryptedBuffer = new byte[16];
    	SecretKeySpec secretKeySpec = getSecretKeySpec();

		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			encryptedBuffer = cipher.doFinal(buffer);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
    	
    	return encryptedBuffer;
    }
	    	
	/**
	 * Performs an AES decryption on the specified buffer.
	 * 
	 * @param buffer - the buffer to decrypt
	 * @return the resulting buffer of the decryption
	 */
    public static byte[] invCipher(byte[] buffer) {
    	byte[] decryptedBuffer = new byte[16];
    	SecretKeySpec secretKeySpec = getSecretKeySpec();
    	
    	try {
    		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
    		decryptedBuffer = cipher.doFinal(buffer);
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} catch (NoSuchPaddingException e) {
    		e.printStackTrace();
    	} catch (InvalidKeyException e) {
    		e.printStackTrace();
    	} catch (IllegalBlockSizeException e) {
    		e.printStackTrace();
    	} catch (BadPaddingException e) {
    		e.printStackTrace();
    	}

		return decryptedBuffer;
    }
}
