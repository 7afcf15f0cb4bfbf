package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

import android.os.Environment;

import java.io.File;

/**
 * Helper class for accessing external storage.
 *
 */
public class ExternalStorageHelper {

	/**
	 * Returns true if external storage is available and writable.
	 * 
	 * @return true if external storage is available and writable, otherwise false
	 */
	public static final boolean getExternalStorageAvailableAndWriteable() {
		String state = Environment.getExternalStorageState();
		boolean externalStorageAvailable;
		boolean externalStorageWriteable;
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalStorageAvailable = externalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			externalStorageAvailable = true;
			externalStorageWriteable = false;
		} else {
			externalStorageAvailable = externalStorageWriteable = false;
		}
		
		return externalStorageAvailable && externalStorageWriteable;
	}
	
	/**
	 * Gets the working directory and returns it as a File.
	 * 
	 * @return the working directory and returns it as a File
	 */
	public static final File getWorkingDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "ZA-ARC Remote Download");
	}
}
