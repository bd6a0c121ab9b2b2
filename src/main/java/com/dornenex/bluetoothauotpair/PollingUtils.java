package com.dornenex.bluetoothauotpair;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts a service again and again through a repeating alarm.
 */
public class PollingUtils {

	/** Starts the service with the action now and then every given number of seconds. */
	public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first start is now, then every interval. The long multiply keeps large counts from
		// overflowing: 10 seconds gives 10000 ms.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
				seconds * 1000L, getPendingIntent(context, cls, action));
	}

	/** Cancels the alarm set for the same service and action. */
	public static void stopPollingService(Context context, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(getPendingIntent(context, cls, action));
	}

	private static PendingIntent getPendingIntent(Context context, Class<?> cls, String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// The same class, action and request code 0 give an equal PendingIntent, which is how stop
		// finds the alarm that start set.
		return PendingIntent.getService(context, 0, intent, 0);
	}
}
