/*
 * An Android Service whose onBind returns null, so clients cannot bind to it; it declares nothing
 * else.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Schedulers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JobExecutionScheduler extends Service {
	public static final String TAG					= JobExecutionScheduler.class.getName();
	public static final boolean D					= true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
