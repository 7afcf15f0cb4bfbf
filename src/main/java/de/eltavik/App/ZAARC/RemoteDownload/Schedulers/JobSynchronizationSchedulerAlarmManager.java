/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts to
 * JobSynchronizationSchedulerStartReceiver roughly every fifteen minutes. Both methods build the
 * same Intent with request code 0, so unset finds the PendingIntent that set registered.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Schedulers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class JobSynchronizationSchedulerAlarmManager {
	public static final String TAG	= JobSynchronizationSchedulerAlarmManager.class.getName();
	public static final boolean D	= true;

	/*
	 * public methods
	 */
	public static void set(Context context, boolean isBoot) {
		if (D) Log.d(TAG, "set");

		final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(context, JobSynchronizationSchedulerStartReceiver.class);
		// FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so calling set again replaces the
		// existing alarm instead of adding a second one.
		final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		if (isBoot) {
			// After boot the first trigger is 30 seconds from now; otherwise it is the current
			// time.
			calendar.add(Calendar.SECOND, 30);
		}

		// every 15 minutes
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
	}

	public static void unset(Context context) {
		if (D) Log.d(TAG, "unset");
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, JobSynchronizationSchedulerStartReceiver.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		// no pending intent means no alarm is set
		if (alarmIntent != null) {
			alarmMgr.cancel(alarmIntent);
		}
	}
}
