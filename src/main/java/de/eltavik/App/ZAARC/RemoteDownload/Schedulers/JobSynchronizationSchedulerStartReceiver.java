package de.eltavik.App.ZAARC.RemoteDownload.Schedulers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the JobSynchronizationScheduler when its alarm fires, and arms the alarm again after
 * the phone has booted.
 */
public class JobSynchronizationSchedulerStartReceiver extends BroadcastReceiver {
	public static final String TAG	= JobSynchronizationSchedulerStartReceiver.class.getName();
	public static final boolean D	= true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (D) Log.d(TAG, "onReceive: " + intent.getAction());

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			JobSynchronizationSchedulerAlarmManager.set(context, true);
		} else {
			context.startService(new Intent(context, JobSynchronizationScheduler.class));
		}
	}
}
