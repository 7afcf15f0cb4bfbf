package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Helper class to access to external and dynamic resource strings.
 *
 */
public class ResourcesHelper {

	/**
	 * Returns the resource string associated with a particular resource ID.
	 * 
	 * @param activity - the activity used to get the resource string
	 * @param id - the resource ID
	 * @return the string data associated with the resource, stripped of styled text information
	 */
	public static String getString(Activity activity, int id) {
		Resources resources = activity.getResources();
		String string = null;
		
		try {
			string = resources.getString(id);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		
		return string;
	}
}
