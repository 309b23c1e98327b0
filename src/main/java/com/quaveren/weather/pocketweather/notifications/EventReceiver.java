/*
 * Handles boot, screen, alarm and other broadcasts to keep forecasts, notifications and widgets
 * refreshed. onReceive drops repeats within 5 seconds (screen on and off excepted) and takes a
 * 10-second wake lock. For the download action it refreshes forecasts directly. Otherwise
 * handleIntent runs on a new thread, picks steps per action and ends with a refresh that releases
 * the lock. The static helpers each run at most once per second, and scheduleAlarms sets or
 * cancels the minute alarm and the download schedule from the settings.
 */
package com.quaveren.weather.pocketweather.notifications;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import app.weather.ForecastLocation;

import app.notify.WeatherNotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.quaveren.weather.pocketweather.widgets.AppWidget;

import java.util.Arrays;

public class EventReceiver extends BroadcastReceiver {


	/**
	 * On S and later FLAG_MUTABLE replaces FLAG_UPDATE_CURRENT rather than joining it, since apps
	 * targeting S must give a mutability flag when creating a PendingIntent.
	 */
	private static int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntentFlags = PendingIntent.FLAG_MUTABLE;
		}
	}

	/**
	 * Kept so a later registration or stopScreenReceiver can unregister it first.
	 */
	private static BroadcastReceiver screenReceiver;
	/**
	 * Millisecond times of the last accepted call, shared by every instance in the process:
	 * onReceive's 5-second window here, then scheduleAlarms, runSyncIfEnabled, runSync
	 * (lastNotifyTime) and runWidgetUpdate.
	 */
	private static long lastReceiveTime = 0;
	private static long lastAlarmTime = 0;
	private static long lastSyncTime = 0;
	private static long lastNotifyTime = 0;
	private static long lastWidgetTime = 0;



	private void handleIntent(Intent intent, Context context, PowerManager.WakeLock wakeLock) {
		try {
			String action = null;
			if (intent != null) {
				Log.e("quaveRenCodeBR", "action: " + intent.getAction());
				action = intent.getAction();
			}
			// A null action comes from registerScreenReceiverTask's onReceive(context, null) and
			// is handled like boot or screen on.
			if (action == null || (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_SCREEN_ON))) {
				scheduleAlarms(context);
				runSync(context);
				runSyncIfEnabled(context);
				runWidgetUpdate(context);
			} else if (action.equals("com.quaveren.weather.pocketweather.notifications.EventReceiver.NOTIFICATION")) {
				runSync(context);
				runSyncIfEnabled(context);
				runWidgetUpdate(context);
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				// screenOff true makes cancelAlarms cancel the minute alarm regardless of
				// settings.
				cancelAlarms(context, true);
			} else {
				scheduleAlarms(context);
				runSync(context);
				runSyncIfEnabled(context);
				runWidgetUpdate(context);
			}

			// Runs for every action, screen off included. The callback releases the wake lock, and
			// its 10-second timeout covers a refresh that never reports back.
			ForecastLocation.refreshAll(context, new WakeLockReleaseCallback(this, wakeLock));
		} catch (Exception e) {
			Log.e("quaveRenCodeBR", "ER85 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
		}
	}

	private static void syncDataIfEnabled(Context context) {
		// The info notification is shown only when isInfoNotification returns true.
		if (!SettingsStore.isInfoNotification(context)) {
			return;
		}
		WeatherNotifications.showInfoNotification(context);
	}

	private static void syncData(Context context) {
		WeatherNotifications.refreshAllLocations(context);
	}

	/**
	 * Runs one full handling pass on a fresh instance, then wraps that instance in a new
	 * ScreenStateReceiver, unregistering any old one so only one stays registered. Screen on and
	 * off broadcasts reach only receivers registered at runtime.
	 */
	private static void registerScreenReceiverTask(Context context) {
		try {
			EventReceiver eventReceiver = new EventReceiver();
			eventReceiver.onReceive(context, null);
			if (screenReceiver != null) {
				context.unregisterReceiver(screenReceiver);
				screenReceiver = null;
			}
			screenReceiver = new ScreenStateReceiver(eventReceiver);
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			context.registerReceiver(screenReceiver, intentFilter);
		} catch (Exception e) {
			Log.e("quaveRenCodeBR", "ER110 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
		}
	}

	private static void updateWidgets(Context context) {
		AppWidget.refreshAllWidgets(context);
	}

	/**
	 * Example: a call accepted at t = 10,000 ms makes a call at 10,800 return early (11,000 >
	 * 10,800), while one at 11,000 runs.
	 */
	public static void runSyncIfEnabled(Context context) {
		if (lastSyncTime + 1000 > System.currentTimeMillis()) {
			return;
		}

		lastSyncTime = System.currentTimeMillis();

		Runnable sync = () -> {
			syncDataIfEnabled(context);
		};

		AppUtils.runBackgroundThenUiForContext(context, sync, null);

	}

	public static void runSync(Context context) {
		if (lastNotifyTime + 1000 > System.currentTimeMillis()) {
			return;
		}

		lastNotifyTime = System.currentTimeMillis();

		Runnable sync = () -> {
			syncData(context);
		};

		AppUtils.runBackgroundThenUiForContext(context, sync, null);

	}

	public static void startScreenReceiver(Context context) {
		try {
			Runnable r = () -> {
				registerScreenReceiverTask(context);
			};

			AppUtils.runBackgroundThenUiForContext(context, null, r);
			scheduleAlarms(context);

		} catch (Exception e) {
			Log.e("quaveRenCodeBR", "ER100 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
		}
	}

	public static void scheduleAlarms(Context context) {
		if (lastAlarmTime + 1000 > System.currentTimeMillis()) {
			return;
		}

		lastAlarmTime = System.currentTimeMillis();

		// Any warning or info setting, or at least one widget, keeps the minute alarm. Otherwise
		// cancelAlarms(false) repeats the same check and removes it.
		if (SettingsStore.isInfoNotification(context) || SettingsStore.getTempWarnings(context) || SettingsStore.getWindWarnings(context)
				|| SettingsStore.isPrecipitationWarnings(context) || AppWidget.hasAnyWidgets(context)) {

			Intent i = new Intent("com.quaveren.weather.pocketweather.notifications.EventReceiver.NOTIFICATION");
			i.setClass(context, EventReceiver.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 121 with this action and class identifies the alarm. cancelAlarms
			// builds it without FLAG_ACTIVITY_NEW_TASK and still matches, because intent flags are
			// ignored in that comparison.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 121, i, pendingIntentFlags);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			long minutes = (System.currentTimeMillis() / 1000L) / 60L;
			if (alarms != null) {
				// Starts at the current minute rounded down. At 125,000 ms, minutes is 2, so the
				// first trigger is 120,000 ms, already past, and fires at once. RTC alarms do not
				// wake a sleeping device.
				alarms.setRepeating(AlarmManager.RTC, minutes * 60 * 1000, 60 * 1000, pendingIntent);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				JobSchedulerService.scheduleJob(context);
			}
		} else {
			cancelAlarms(context, false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// An auto-update value of 0 keeps the download schedule; any other value cancels it.
			// Below API 23 a 180-minute repeating DOWNLOAD alarm with request code 789 takes the
			// job's place.
			if (SettingsStore.getAutoUpdate(context) == 0) {
				DownloadService.scheduleJob(context);
			} else {
				DownloadService.cancelJob(context);
			}
		} else {
			if (SettingsStore.getAutoUpdate(context) == 0) {
				Intent i = new Intent("com.quaveren.weather.pocketweather.notifications.EventReceiver.DOWNLOAD");
				i.setClass(context, EventReceiver.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 789, i, pendingIntentFlags);
				AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				long minutes = (System.currentTimeMillis() / 1000L) / 60L;
				if (alarms != null) {
					alarms.setRepeating(AlarmManager.RTC, minutes * 60 * 1000, 180 * 60 * 1000, pendingIntent);
				}
			} else {
				Intent i = new Intent("com.quaveren.weather.pocketweather.notifications.EventReceiver.DOWNLOAD");
				i.setClass(context, EventReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 789, i, pendingIntentFlags);
				AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				if (alarms != null) {
					alarms.cancel(pendingIntent);
				}
			}
		}
	}

	public static void stopScreenReceiver(Context context) {
		try {
			if (screenReceiver != null) {
				context.unregisterReceiver(screenReceiver);
				screenReceiver = null;
			}

			scheduleAlarms(context);

		} catch (Exception e) {
			Log.e("quaveRenCodeBR", "ER107 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
		}
	}

	/**
	 * With screenOff false it returns without cancelling while any feature or widget still needs
	 * the alarm. It never touches the download job or the DOWNLOAD alarm.
	 */
	public static void cancelAlarms(Context context, boolean screenOff) {
		if (!screenOff && (SettingsStore.isInfoNotification(context)
				|| SettingsStore.getTempWarnings(context)
				|| SettingsStore.getWindWarnings(context)
				|| SettingsStore.isPrecipitationWarnings(context)
				|| AppWidget.hasAnyWidgets(context))) {
			return;
		}

		Intent i = new Intent("com.quaveren.weather.pocketweather.notifications.EventReceiver.NOTIFICATION");
		i.setClass(context, EventReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 121, i, pendingIntentFlags);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarms != null) {
			alarms.cancel(pendingIntent);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			JobSchedulerService.cancelJob(context);
		}
	}

	public static void runWidgetUpdate(Context context) {
		if (lastWidgetTime + 1000 > System.currentTimeMillis()) {
			return;
		}

		lastWidgetTime = System.currentTimeMillis();

		Runnable sync = () -> {
			updateWidgets(context);
		};

		AppUtils.runBackgroundThenUiForContext(context, sync, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			long currentTime = System.currentTimeMillis();
			String action = "";
			if (intent != null) {
				action = intent.getAction();
			}
			// Within 5 s of the last accepted broadcast, anything but screen on or off is dropped.
			// A null intent counts as a non-screen action and is dropped, while an intent with a
			// null action passes.
			if (lastReceiveTime + 5000 > currentTime && action != null
					&& (!action.equals(Intent.ACTION_SCREEN_ON))
					&& (!action.equals(Intent.ACTION_SCREEN_OFF))) {
				return;
			}
			lastReceiveTime = currentTime;
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = null;
			if (powerManager != null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EventReceiver.class.getSimpleName() + ".PARTIAL_WAKE_LOCK");
			}

			if (wakeLock != null) {
				// The 10-second cap frees the lock even if no callback releases it.
				wakeLock.acquire(10000);
			}

			if (intent != null && intent.getAction() != null && intent.getAction().equals("com.quaveren.weather.pocketweather.notifications.EventReceiver.DOWNLOAD")) {
				final PowerManager.WakeLock finalWakeLock = wakeLock;
				ForecastLocation.refreshAll(context, new ForecastLocation.LoadListener() {
                    @Override
                    public void onError() {
                        if (finalWakeLock != null && finalWakeLock.isHeld()) {
                            finalWakeLock.release();
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (finalWakeLock != null && finalWakeLock.isHeld()) {
                            finalWakeLock.release();
                        }
                    }
                });
				return;
			}

			PowerManager.WakeLock finalWakeLock = wakeLock;
			// Other actions run on a new thread so onReceive returns quickly; the wake lock keeps
			// the CPU awake meanwhile.
			new Thread(() -> {
				handleIntent(intent, context, finalWakeLock);
			}).start();
		} catch (Exception e) {
			Log.e("quaveRenCodeBR", "ER89: " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
		}
	}
}
