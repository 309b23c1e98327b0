/*
 * Builds and posts the app's notifications: one ongoing weather notification for the first saved
 * location, and up to three warnings per location, for temperature, wind and precipitation. Both
 * paths load ForecastLocation data asynchronously and read the latest forecast points. They turn
 * those points into text and bitmaps through SettingsStore, then hand them to a create/post pair
 * that styles a RemoteViews layout and calls NotificationManager.notify. Each warning ID is a
 * fixed offset plus the location's database id times one million, and every cancel path repeats
 * that formula, so posting and cancelling must keep the same offsets. On Android O and newer, the
 * two channels have to exist before notifications on them are shown.
 */
package app.notify;

import app.ads.SettingsStore;

import app.weather.ForecastLocation;
import app.weather.ForecastPoint;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.quaveren.weather.pocketweather.MainActivity;
import com.quaveren.weather.pocketweather.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * Static holder for the app's notifications: the permanent weather
 * notification for the first saved location, the notification channels,
 * and the per-location weather warnings.
 */
public abstract class WeatherNotifications {

    /** Permanent notification ID. */
    private static final int permanentNotificationId = 31337;

    /**
     * PendingIntent flags shared by both notification builders. Below Android 12 (API S),
     * FLAG_UPDATE_CURRENT makes a repeated getPendingIntent with an equal intent refresh the
     * existing one's extras. From API S the static block replaces it with FLAG_IMMUTABLE alone,
     * because that release requires every PendingIntent to state its mutability.
     */
    public static int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    static {
        // Runs once when the class is loaded, so the value is fixed for the process unless
        // something assigns the public field again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        }
    }

    /**
     * Builds the ongoing notification from the v1 expanded layout. It picks a background and text
     * colours from the stored style, fills the four text views and the main bitmap, and attaches a
     * tap action that opens MainActivity. Only postPermanentNotification calls it. The channel id
     * given to the builder must match the one registered in createPermanentChannel. The day flag
     * matters only for style 2.
     */
    private static Notification createPermanentNotification(Context context, String location, String description,
    		String temp, Bitmap bitmapText, Bitmap bitmapMain, int icon, boolean day) {
        // Get the layouts to use in the custom notification
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_v1);

        // Styles 0 to 4 are handled below. Any other value leaves the layout's own background and
        // colours untouched, while the text views are still filled in.
        int style = SettingsStore.getNotificationStyle(context);
        if (style == 0) {
        	// Style 0 always uses not_back_day, whatever the time of day.
        	notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", R.drawable.not_back_day);
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.notificationText));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.notificationTime));
		    // Styles 0, 1 and 2 clear the background of imageViewFeedback; styles 3 and 4 leave it
		    // as the layout defines it.
		    notificationLayout.setInt(R.id.imageViewFeedback, "setBackgroundResource", 0);
        } else if (style == 1) {
        	// Style 1 always uses not_back_night.
        	notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", R.drawable.not_back_night);
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.notificationText));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.notificationTime));
		    notificationLayout.setInt(R.id.imageViewFeedback, "setBackgroundResource", 0);
        } else if (style == 2) {
        	// Style 2 follows the day flag, which the caller computes from
        	// SettingsStore.isDaytime, so the background switches between the two drawables across
        	// reposts.
        	if (day) {
        		notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", R.drawable.not_back_day);
        	} else {
        		notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", R.drawable.not_back_night);
        	}
        	
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.notificationText));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.notificationTime));
		    notificationLayout.setInt(R.id.imageViewFeedback, "setBackgroundResource", 0);
        } else if (style == 3) {
        	// Style 3 removes the background (resource 0) but keeps the regular notification text
        	// colours.
        	notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", 0);
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.notificationText));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.notificationTime));
        } else if (style == 4) {
        	// Style 4 removes the background and uses black text with the accent colour for the
        	// clock. showInfoNotification also picks the _dark_ night icons for this style.
        	notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", 0);
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.black));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.black));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.black));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.colorAccent));
        }
        

        
        // The condition text goes into the title view and the formatted temperature into the
        // sub-title; the location name has its own view.
        notificationLayout.setTextViewText(R.id.textViewNotTitle,    description);
        notificationLayout.setTextViewText(R.id.textViewSubTitle,    temp);
        notificationLayout.setTextViewText(R.id.textViewNotLocation, location);
        // bitmapMain is the cloud or sun image rendered by the caller, while bitmapText, the
        // temperature text, becomes the large icon instead.
        notificationLayout.setImageViewBitmap(R.id.imageView1, bitmapMain);
        // The clock shows when the notification was posted, formatted per the device's time
        // settings, not the forecast point's timestamp, so it tells when the last refresh
        // happened.
        notificationLayout.setTextViewText(R.id.textViewNotClock,    DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

        
        // Define a pendingintent to open the app when pressing the notification
        Intent resultIntent = new Intent(context, MainActivity.class);
        
        // addParentStack adds MainActivity's declared parent activities ahead of it, so pressing
        // back after opening from the notification follows that hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The request code is permanentNotificationId, which keeps this PendingIntent apart from
        // the warning ones that use request code 0.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(permanentNotificationId, pendingFlags);
        
        // Build the custom notification
        return new NotificationCompat.Builder(context, "notificationIdPermanent")
                .setContent(notificationLayout)
                .setSmallIcon(icon)
                .setContentTitle(location)
                .setTicker(description)
                .setContentText(description)
                .setLargeIcon(bitmapText)
                .setOnlyAlertOnce(true)
			    .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .build();
    }
    
    /**
     * Builds a warning notification from the v2 layout with the same style rules as the permanent
     * one, except that imageViewFeedback is never touched. uniqueTriggerId is the location's
     * database id, recovered by postWarningNotification. It goes into the tap intent so each
     * location's warning carries its own extra and data URI. The notification can be swiped away
     * and cancels itself when tapped.
     */
    private static Notification createWarningNotification(Context context, String location, String description,
    		String temp, Bitmap bitmapText, Bitmap bitmapMain, int icon, boolean day, long uniqueTriggerId) {
        // Get the layouts to use in the custom notification
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_v2);

        // Reads the same stored style as createPermanentNotification; a value outside 0 to 4 keeps
        // the v2 layout's defaults.
        int style = SettingsStore.getNotificationStyle(context);
        if (style == 0) {
        	notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", R.drawable.not_back_day);
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.notificationText));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.notificationTime));
        } else if (style == 1) {
        	notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", R.drawable.not_back_night);
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.notificationText));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.notificationTime));
        } else if (style == 2) {
        	if (day) {
        		notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", R.drawable.not_back_day);
        	} else {
        		notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", R.drawable.not_back_night);
        	}
        	
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.notificationText));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.notificationTime));
        } else if (style == 3) {
        	notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", 0);
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.notificationText));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.notificationText));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.notificationTime));
        } else if (style == 4) {
        	notificationLayout.setInt(R.id.notificationHolder, "setBackgroundResource", 0);
        	notificationLayout.setTextColor(R.id.textViewSubTitle,   context.getResources().getColor(R.color.black));
        	notificationLayout.setTextColor(R.id.textViewNotLocation, context.getResources().getColor(R.color.black));
        	notificationLayout.setTextColor(R.id.textViewNotTitle,   context.getResources().getColor(R.color.black));
            notificationLayout.setTextColor(R.id.textViewNotClock,   context.getResources().getColor(R.color.colorAccent));
        }
        

        
        notificationLayout.setTextViewText(R.id.textViewNotTitle,    description);
        notificationLayout.setTextViewText(R.id.textViewSubTitle,    temp);
        notificationLayout.setTextViewText(R.id.textViewNotLocation, location);
        notificationLayout.setImageViewBitmap(R.id.imageView1, bitmapMain);
        notificationLayout.setTextViewText(R.id.textViewNotClock,    DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
        
        // Define a pendingintent to open the app when pressing the notification
        Intent resultIntent = new Intent(context, MainActivity.class);
		// The extra carries the database id as a string, for example 3 becomes "3".
		resultIntent.putExtra("location", uniqueTriggerId+"");
		// When PendingIntents are matched, intents that differ only in extras count as equal, so a
		// distinct data URI is set. It joins a fixed prefix, the trigger id and a random number
		// from 0 to 29, then appends the id again as a path segment.
		resultIntent.setData(Uri.withAppendedPath(
				Uri.parse("myapp://widget/id/#togetituniqie"+uniqueTriggerId+new Random().nextInt(30)), 
				String.valueOf(uniqueTriggerId)));
        
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // All warnings use request code 0, so telling their PendingIntents apart rests on the data
        // URI above. The builder's setLights only affects devices below Android O; on newer ones
        // the warning channel's light settings apply.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, pendingFlags);
        
        // Build the custom notification
        return new NotificationCompat.Builder(context, "notificationIdWarnings")
                .setContent(notificationLayout)
                .setSmallIcon(icon)
                .setContentTitle(location)
                .setContentText(description)
                .setLargeIcon(bitmapText)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setLights(Color.WHITE,100,5000)
                .setContentIntent(resultPendingIntent)
                .build();
    }
    
    /**
     * Registers the channel that createPermanentNotification posts to, with high importance.
     * Calling createNotificationChannel for an existing id only updates its name and description,
     * so this can run repeatedly. Below Android O nothing happens, since channels do not exist
     * there.
     */
    @TargetApi(Build.VERSION_CODES.O)
	public static void createPermanentChannel(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android O and newer OS
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Check if object is null
            if (notificationManager == null) {
                return;
            }

            // Get info for notification
            CharSequence channelName = context.getString(R.string.notowve);
            // Name and description come from the same string resource.
            String channelDescription = context.getString(R.string.notowve);

            // Build notification channel
            NotificationChannel permanentChannel = 
                    new NotificationChannel("notificationIdPermanent", channelName,
                            NotificationManager.IMPORTANCE_HIGH);
            permanentChannel.setDescription(channelDescription);
            // The launcher badge is disabled for this channel; the warning channel keeps the
            // default.
            permanentChannel.setShowBadge(false);

            // Add channel to notification manager
            notificationManager.createNotificationChannel(permanentChannel);
        }
    }
    
    /**
     * Builds the permanent notification and posts it under the fixed permanentNotificationId. Each
     * call therefore replaces the previous notification instead of adding one, and
     * setOnlyAlertOnce keeps the replacement silent.
     */
    private static void postPermanentNotification(Context context, String location, String description,
    		String temp, Bitmap bitmapText, Bitmap bitmapMain, int icon, boolean day) {
    	
    	// Build notification
        Notification thisNotification = createPermanentNotification(context, location, description,
        		temp, bitmapText, bitmapMain, icon, day);
        
        // Get notification manager
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // If no manager is returned, the built notification is dropped without posting.
        if (manager != null) {
            // Post notification
            manager.notify(permanentNotificationId, thisNotification);
        }
    }
    
    
    /**
     * Registers the warnings channel with high importance and a white light. Unlike
     * createPermanentChannel, any exception is caught and logged, so a failure leaves the channel
     * unregistered without stopping the caller.
     */
    @TargetApi(Build.VERSION_CODES.O)
	public static void createWarningChannel(Context context) {
    	try {
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    			// On Android O and newer OS
    			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    			
    			// Check if object is null
    			if (notificationManager == null) {
    				return;
    			}
    			
    			// Get info for notification
    			CharSequence channelName = context.getString(R.string.weathera);
				String channelDescription = context.getString(R.string.weathera);
    			
    			// Build notification channel
    			NotificationChannel warningChannel =
                        new NotificationChannel("notificationIdWarnings", channelName,
                                NotificationManager.IMPORTANCE_HIGH);
    			warningChannel.setDescription(channelDescription);
    			// Lights are set on the channel because from Android O the channel, not the
    			// builder's setLights, decides the light.
    			warningChannel.enableLights(true);
    	        warningChannel.setLightColor(Color.WHITE);
    			
    			// Add channel to notification manager
    			notificationManager.createNotificationChannel(warningChannel);
    		}
    	} catch (Exception e) {
    		Log.e("quaveRenCodeN", "N326 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
    	}
    }
    
    /**
     * Posts a warning under the given id, which must be an offset plus the database id times
     * 1,000,000. Integer division by 1,000,000 recovers the database id for the tap intent, for
     * example 3131330 / 1000000 = 3. Posting again with the same id replaces the earlier warning
     * of that kind for that location.
     */
    private static void postWarningNotification(Context context, int notificationId, String location, String description, 
			String temp, Bitmap bitmapText, Bitmap bitmapMain, int icon, boolean day) {
    	
    	// Build notification
        Notification thisNotification = createWarningNotification(context, location, description,
        		temp, bitmapText, bitmapMain, icon, day, notificationId/1000000);
        
        // Get notification manager
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            // Post notification
            manager.notify(notificationId, thisNotification);
        }
    }
    
    /**
     * Removes the channel registered by createPermanentChannel; it does nothing below Android O or
     * when no manager is available.
     */
    @TargetApi(Build.VERSION_CODES.O)
	public static void deletePermanentChannel(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android O and newer OS
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Check if object is null
            if (notificationManager == null) {
                return;
            }

            // Delete channel
            notificationManager.deleteNotificationChannel("notificationIdPermanent");
        }
    }
    
    /**
     * Removes the warnings channel on Android O and newer; any exception is caught and logged, so
     * the caller continues.
     */
    @TargetApi(Build.VERSION_CODES.O)
	public static void deleteWarningChannel(Context context) {
    	try {
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    			// On Android O and newer OS
    			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    			
    			// Check if object is null
    			if (notificationManager == null) {
    				return;
    			}
    			
    			// Delete channel
    			notificationManager.deleteNotificationChannel("notificationIdWarnings");
    		}
    	} catch (Exception e) {
    		Log.e("quaveRenCodeN", "N353 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
    	}
    }

	/**
	 * Maps a temperature to one of the numbered status-bar icons. The raw value is converted with
	 * SettingsStore.getTempValue, rounded and range-checked, then used as an array index whose
	 * offset depends on the conversion setting. Setting 1 uses 101 icons for -50 to 50, setting 2
	 * uses 181 icons for -58 to 122, and setting 0 uses 101 icons for 223 to 323. Out-of-range
	 * values and any other setting yield ic_partially_transparent.
	 */
	private static int temperatureIconRes(Context context, float tempK) {
		int conversion = SettingsStore.getTempConversion(context);
		
		// Example: a converted 21.4 rounds to 21 and selects index 21 + 50 = 71, ic_temp_c_21; -50
		// maps to index 0.
		if (conversion == 1) {
			int rounded = Math.round(SettingsStore.getTempValue(context, tempK));
			// The bounds check runs before the array is built, so out-of-range values return
			// without allocating it.
			if (rounded < -50 || rounded > 50) {
				return R.drawable.ic_partially_transparent;
			}
			// The order must match the offset below: entry i is the icon for i - 50.
			int[] notificationArrayCelsius = new int[]{
					R.drawable.ic_temp_c_m50, R.drawable.ic_temp_c_m49, R.drawable.ic_temp_c_m48, R.drawable.ic_temp_c_m47, R.drawable.ic_temp_c_m46,
					R.drawable.ic_temp_c_m45, R.drawable.ic_temp_c_m44, R.drawable.ic_temp_c_m43, R.drawable.ic_temp_c_m42, R.drawable.ic_temp_c_m41,
					R.drawable.ic_temp_c_m40, R.drawable.ic_temp_c_m39, R.drawable.ic_temp_c_m38, R.drawable.ic_temp_c_m37, R.drawable.ic_temp_c_m36,
					R.drawable.ic_temp_c_m35, R.drawable.ic_temp_c_m34, R.drawable.ic_temp_c_m33, R.drawable.ic_temp_c_m32, R.drawable.ic_temp_c_m31,
					R.drawable.ic_temp_c_m30, R.drawable.ic_temp_c_m29, R.drawable.ic_temp_c_m28, R.drawable.ic_temp_c_m27, R.drawable.ic_temp_c_m26,
					R.drawable.ic_temp_c_m25, R.drawable.ic_temp_c_m24, R.drawable.ic_temp_c_m23, R.drawable.ic_temp_c_m22, R.drawable.ic_temp_c_m21,
					R.drawable.ic_temp_c_m20, R.drawable.ic_temp_c_m19, R.drawable.ic_temp_c_m18, R.drawable.ic_temp_c_m17, R.drawable.ic_temp_c_m16,
					R.drawable.ic_temp_c_m15, R.drawable.ic_temp_c_m14, R.drawable.ic_temp_c_m13, R.drawable.ic_temp_c_m12, R.drawable.ic_temp_c_m11,
					R.drawable.ic_temp_c_m10, R.drawable.ic_temp_c_m9, R.drawable.ic_temp_c_m8, R.drawable.ic_temp_c_m7, R.drawable.ic_temp_c_m6,
					R.drawable.ic_temp_c_m5, R.drawable.ic_temp_c_m4, R.drawable.ic_temp_c_m3, R.drawable.ic_temp_c_m2, R.drawable.ic_temp_c_m1,
					R.drawable.ic_temp_c_0, R.drawable.ic_temp_c_1, R.drawable.ic_temp_c_2, R.drawable.ic_temp_c_3, R.drawable.ic_temp_c_4,
					R.drawable.ic_temp_c_5, R.drawable.ic_temp_c_6, R.drawable.ic_temp_c_7, R.drawable.ic_temp_c_8, R.drawable.ic_temp_c_9,
					R.drawable.ic_temp_c_10, R.drawable.ic_temp_c_11, R.drawable.ic_temp_c_12, R.drawable.ic_temp_c_13, R.drawable.ic_temp_c_14,
					R.drawable.ic_temp_c_15, R.drawable.ic_temp_c_16, R.drawable.ic_temp_c_17, R.drawable.ic_temp_c_18, R.drawable.ic_temp_c_19,
					R.drawable.ic_temp_c_20, R.drawable.ic_temp_c_21, R.drawable.ic_temp_c_22, R.drawable.ic_temp_c_23, R.drawable.ic_temp_c_24,
					R.drawable.ic_temp_c_25, R.drawable.ic_temp_c_26, R.drawable.ic_temp_c_27, R.drawable.ic_temp_c_28, R.drawable.ic_temp_c_29,
					R.drawable.ic_temp_c_30, R.drawable.ic_temp_c_31, R.drawable.ic_temp_c_32, R.drawable.ic_temp_c_33, R.drawable.ic_temp_c_34,
					R.drawable.ic_temp_c_35, R.drawable.ic_temp_c_36, R.drawable.ic_temp_c_37, R.drawable.ic_temp_c_38, R.drawable.ic_temp_c_39,
					R.drawable.ic_temp_c_40, R.drawable.ic_temp_c_41, R.drawable.ic_temp_c_42, R.drawable.ic_temp_c_43, R.drawable.ic_temp_c_44,
					R.drawable.ic_temp_c_45, R.drawable.ic_temp_c_46, R.drawable.ic_temp_c_47, R.drawable.ic_temp_c_48, R.drawable.ic_temp_c_49,
					R.drawable.ic_temp_c_50};
			try {
				// The range check keeps the index within 0 to 100; any exception still falls back
				// to ic_partially_transparent.
				return notificationArrayCelsius[rounded + 50];
			} catch (Exception e) {
				e.printStackTrace();
				return R.drawable.ic_partially_transparent;
			}
		} if (conversion == 2) {       		
			// Example: 70.6 rounds to 71, giving index 71 + 58 = 129, ic_temp_f_71; 122 maps to
			// the last index, 180.
			int rounded = Math.round(SettingsStore.getTempValue(context, tempK));
			if (rounded < -58 || rounded > 122) {
				return R.drawable.ic_partially_transparent;
			}
			// Entry i is the icon for i - 58.
			int[] notificationArrayFahrenheit = new int[]{
					R.drawable.ic_temp_f_m58, R.drawable.ic_temp_f_m57, R.drawable.ic_temp_f_m56, R.drawable.ic_temp_f_m55, R.drawable.ic_temp_f_m54,
					R.drawable.ic_temp_f_m53, R.drawable.ic_temp_f_m52, R.drawable.ic_temp_f_m51, R.drawable.ic_temp_f_m50, R.drawable.ic_temp_f_m49,
					R.drawable.ic_temp_f_m48, R.drawable.ic_temp_f_m47, R.drawable.ic_temp_f_m46, R.drawable.ic_temp_f_m45, R.drawable.ic_temp_f_m44,
					R.drawable.ic_temp_f_m43, R.drawable.ic_temp_f_m42, R.drawable.ic_temp_f_m41, R.drawable.ic_temp_f_m40, R.drawable.ic_temp_f_m39,
					R.drawable.ic_temp_f_m38, R.drawable.ic_temp_f_m37, R.drawable.ic_temp_f_m36, R.drawable.ic_temp_f_m35, R.drawable.ic_temp_f_m34,
					R.drawable.ic_temp_f_m33, R.drawable.ic_temp_f_m32, R.drawable.ic_temp_f_m31, R.drawable.ic_temp_f_m30, R.drawable.ic_temp_f_m29,
					R.drawable.ic_temp_f_m28, R.drawable.ic_temp_f_m27, R.drawable.ic_temp_f_m26, R.drawable.ic_temp_f_m25, R.drawable.ic_temp_f_m24,
					R.drawable.ic_temp_f_m23, R.drawable.ic_temp_f_m22, R.drawable.ic_temp_f_m21, R.drawable.ic_temp_f_m20, R.drawable.ic_temp_f_m19,
					R.drawable.ic_temp_f_m18, R.drawable.ic_temp_f_m17, R.drawable.ic_temp_f_m16, R.drawable.ic_temp_f_m15, R.drawable.ic_temp_f_m14,
					R.drawable.ic_temp_f_m13, R.drawable.ic_temp_f_m12, R.drawable.ic_temp_f_m11, R.drawable.ic_temp_f_m10, R.drawable.ic_temp_f_m9,
					R.drawable.ic_temp_f_m8, R.drawable.ic_temp_f_m7, R.drawable.ic_temp_f_m6, R.drawable.ic_temp_f_m5, R.drawable.ic_temp_f_m4,
					R.drawable.ic_temp_f_m3, R.drawable.ic_temp_f_m2, R.drawable.ic_temp_f_m1, R.drawable.ic_temp_f_0, R.drawable.ic_temp_f_1,
					R.drawable.ic_temp_f_2, R.drawable.ic_temp_f_3, R.drawable.ic_temp_f_4, R.drawable.ic_temp_f_5, R.drawable.ic_temp_f_6,
					R.drawable.ic_temp_f_7, R.drawable.ic_temp_f_8, R.drawable.ic_temp_f_9, R.drawable.ic_temp_f_10, R.drawable.ic_temp_f_11,
					R.drawable.ic_temp_f_12, R.drawable.ic_temp_f_13, R.drawable.ic_temp_f_14, R.drawable.ic_temp_f_15, R.drawable.ic_temp_f_16,
					R.drawable.ic_temp_f_17, R.drawable.ic_temp_f_18, R.drawable.ic_temp_f_19, R.drawable.ic_temp_f_20, R.drawable.ic_temp_f_21,
					R.drawable.ic_temp_f_22, R.drawable.ic_temp_f_23, R.drawable.ic_temp_f_24, R.drawable.ic_temp_f_25, R.drawable.ic_temp_f_26,
					R.drawable.ic_temp_f_27, R.drawable.ic_temp_f_28, R.drawable.ic_temp_f_29, R.drawable.ic_temp_f_30, R.drawable.ic_temp_f_31,
					R.drawable.ic_temp_f_32, R.drawable.ic_temp_f_33, R.drawable.ic_temp_f_34, R.drawable.ic_temp_f_35, R.drawable.ic_temp_f_36,
					R.drawable.ic_temp_f_37, R.drawable.ic_temp_f_38, R.drawable.ic_temp_f_39, R.drawable.ic_temp_f_40, R.drawable.ic_temp_f_41,
					R.drawable.ic_temp_f_42, R.drawable.ic_temp_f_43, R.drawable.ic_temp_f_44, R.drawable.ic_temp_f_45, R.drawable.ic_temp_f_46,
					R.drawable.ic_temp_f_47, R.drawable.ic_temp_f_48, R.drawable.ic_temp_f_49, R.drawable.ic_temp_f_50, R.drawable.ic_temp_f_51,
					R.drawable.ic_temp_f_52, R.drawable.ic_temp_f_53, R.drawable.ic_temp_f_54, R.drawable.ic_temp_f_55, R.drawable.ic_temp_f_56,
					R.drawable.ic_temp_f_57, R.drawable.ic_temp_f_58, R.drawable.ic_temp_f_59, R.drawable.ic_temp_f_60, R.drawable.ic_temp_f_61,
					R.drawable.ic_temp_f_62, R.drawable.ic_temp_f_63, R.drawable.ic_temp_f_64, R.drawable.ic_temp_f_65, R.drawable.ic_temp_f_66,
					R.drawable.ic_temp_f_67, R.drawable.ic_temp_f_68, R.drawable.ic_temp_f_69, R.drawable.ic_temp_f_70, R.drawable.ic_temp_f_71,
					R.drawable.ic_temp_f_72, R.drawable.ic_temp_f_73, R.drawable.ic_temp_f_74, R.drawable.ic_temp_f_75, R.drawable.ic_temp_f_76,
					R.drawable.ic_temp_f_77, R.drawable.ic_temp_f_78, R.drawable.ic_temp_f_79, R.drawable.ic_temp_f_80, R.drawable.ic_temp_f_81,
					R.drawable.ic_temp_f_82, R.drawable.ic_temp_f_83, R.drawable.ic_temp_f_84, R.drawable.ic_temp_f_85, R.drawable.ic_temp_f_86,
					R.drawable.ic_temp_f_87, R.drawable.ic_temp_f_88, R.drawable.ic_temp_f_89, R.drawable.ic_temp_f_90, R.drawable.ic_temp_f_91,
					R.drawable.ic_temp_f_92, R.drawable.ic_temp_f_93, R.drawable.ic_temp_f_94, R.drawable.ic_temp_f_95, R.drawable.ic_temp_f_96,
					R.drawable.ic_temp_f_97, R.drawable.ic_temp_f_98, R.drawable.ic_temp_f_99, R.drawable.ic_temp_f_100, R.drawable.ic_temp_f_101,
					R.drawable.ic_temp_f_102, R.drawable.ic_temp_f_103, R.drawable.ic_temp_f_104, R.drawable.ic_temp_f_105, R.drawable.ic_temp_f_106,
					R.drawable.ic_temp_f_107, R.drawable.ic_temp_f_108, R.drawable.ic_temp_f_109, R.drawable.ic_temp_f_110, R.drawable.ic_temp_f_111,
					R.drawable.ic_temp_f_112, R.drawable.ic_temp_f_113, R.drawable.ic_temp_f_114, R.drawable.ic_temp_f_115, R.drawable.ic_temp_f_116,
					R.drawable.ic_temp_f_117, R.drawable.ic_temp_f_118, R.drawable.ic_temp_f_119, R.drawable.ic_temp_f_120, R.drawable.ic_temp_f_121,
					R.drawable.ic_temp_f_122};
			try {
				return notificationArrayFahrenheit[rounded + 58];
			} catch (Exception e) {
				e.printStackTrace();
				return R.drawable.ic_partially_transparent;
			}
		} if (conversion == 0) {
			// Example: 293.15 rounds to 293, giving index 293 - 223 = 70, ic_temp_k_293.
			int rounded = Math.round(SettingsStore.getTempValue(context, tempK));
			if (rounded < 223 || rounded > 323) {
				return R.drawable.ic_partially_transparent;
			}
			// Entry i is the icon for i + 223.
			int[] notificationArrayKelvin = new int[]{
					R.drawable.ic_temp_k_223, R.drawable.ic_temp_k_224, R.drawable.ic_temp_k_225, R.drawable.ic_temp_k_226, R.drawable.ic_temp_k_227,
					R.drawable.ic_temp_k_228, R.drawable.ic_temp_k_229, R.drawable.ic_temp_k_230, R.drawable.ic_temp_k_231, R.drawable.ic_temp_k_232,
					R.drawable.ic_temp_k_233, R.drawable.ic_temp_k_234, R.drawable.ic_temp_k_235, R.drawable.ic_temp_k_236, R.drawable.ic_temp_k_237,
					R.drawable.ic_temp_k_238, R.drawable.ic_temp_k_239, R.drawable.ic_temp_k_240, R.drawable.ic_temp_k_241, R.drawable.ic_temp_k_242,
					R.drawable.ic_temp_k_243, R.drawable.ic_temp_k_244, R.drawable.ic_temp_k_245, R.drawable.ic_temp_k_246, R.drawable.ic_temp_k_247,
					R.drawable.ic_temp_k_248, R.drawable.ic_temp_k_249, R.drawable.ic_temp_k_250, R.drawable.ic_temp_k_251, R.drawable.ic_temp_k_252,
					R.drawable.ic_temp_k_253, R.drawable.ic_temp_k_254, R.drawable.ic_temp_k_255, R.drawable.ic_temp_k_256, R.drawable.ic_temp_k_257,
					R.drawable.ic_temp_k_258, R.drawable.ic_temp_k_259, R.drawable.ic_temp_k_260, R.drawable.ic_temp_k_261, R.drawable.ic_temp_k_262,
					R.drawable.ic_temp_k_263, R.drawable.ic_temp_k_264, R.drawable.ic_temp_k_265, R.drawable.ic_temp_k_266, R.drawable.ic_temp_k_267,
					R.drawable.ic_temp_k_268, R.drawable.ic_temp_k_269, R.drawable.ic_temp_k_270, R.drawable.ic_temp_k_271, R.drawable.ic_temp_k_272,
					R.drawable.ic_temp_k_273, R.drawable.ic_temp_k_274, R.drawable.ic_temp_k_275, R.drawable.ic_temp_k_276, R.drawable.ic_temp_k_277,
					R.drawable.ic_temp_k_278, R.drawable.ic_temp_k_279, R.drawable.ic_temp_k_280, R.drawable.ic_temp_k_281, R.drawable.ic_temp_k_282,
					R.drawable.ic_temp_k_283, R.drawable.ic_temp_k_284, R.drawable.ic_temp_k_285, R.drawable.ic_temp_k_286, R.drawable.ic_temp_k_287,
					R.drawable.ic_temp_k_288, R.drawable.ic_temp_k_289, R.drawable.ic_temp_k_290, R.drawable.ic_temp_k_291, R.drawable.ic_temp_k_292,
					R.drawable.ic_temp_k_293, R.drawable.ic_temp_k_294, R.drawable.ic_temp_k_295, R.drawable.ic_temp_k_296, R.drawable.ic_temp_k_297,
					R.drawable.ic_temp_k_298, R.drawable.ic_temp_k_299, R.drawable.ic_temp_k_300, R.drawable.ic_temp_k_301, R.drawable.ic_temp_k_302,
					R.drawable.ic_temp_k_303, R.drawable.ic_temp_k_304, R.drawable.ic_temp_k_305, R.drawable.ic_temp_k_306, R.drawable.ic_temp_k_307,
					R.drawable.ic_temp_k_308, R.drawable.ic_temp_k_309, R.drawable.ic_temp_k_310, R.drawable.ic_temp_k_311, R.drawable.ic_temp_k_312,
					R.drawable.ic_temp_k_313, R.drawable.ic_temp_k_314, R.drawable.ic_temp_k_315, R.drawable.ic_temp_k_316, R.drawable.ic_temp_k_317,
					R.drawable.ic_temp_k_318, R.drawable.ic_temp_k_319, R.drawable.ic_temp_k_320, R.drawable.ic_temp_k_321, R.drawable.ic_temp_k_322,
					R.drawable.ic_temp_k_323};
			try {
				return notificationArrayKelvin[rounded - 223];
			} catch (Exception e) {
				e.printStackTrace();
				return R.drawable.ic_partially_transparent;
			}
		}
		// Reached for any conversion setting other than 0, 1 or 2.
		return R.drawable.ic_partially_transparent;
	}
	
	/**
	 * Removes the ongoing notification by its fixed id. showInfoNotification calls this when the
	 * temperature point is missing or more than four hours from now. Exceptions are logged and
	 * swallowed.
	 */
	public static void cancelPermanentNotification(Context context) {

		try {
			NotificationManager notificationManager = 
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


			if (notificationManager != null) {
				// Cancel notification
				notificationManager.cancel(permanentNotificationId);
			}
		}catch(Exception e) {
			Log.e("quaveRenCodeN", "Info notification removal error!");
		}

	}
	
	/**
	 * Cancels one warning kind for one location. noID is the offset (131330, 231330 or 331330) and
	 * must match the one used when posting.
	 */
	private static void cancelNotification(Context context, ForecastLocation item, int noID) {
		try {
			// Same id formula as the post methods: offset 231330 and database id 2 give 2,231,330.
			// The cast to int keeps only the low 32 bits, so the formula gives distinct ids only
			// while id × 1,000,000 plus the offset fits in an int, that is for database ids up to
			// 2147.
			int uniqueID = (int) ((noID + item.getDatabaseId()*1000*1000));

			NotificationManager notificationManager = 
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


			if (notificationManager != null) {
				// Cancel notification
				notificationManager.cancel(uniqueID);
			}
		}catch(Exception e) {
			Log.e("quaveRenCodeN", "Info notification removal error!");
		}
	}
	
	/**
	 * Cancels the 331330-offset warning, the one posted by postPrecipitationNotification, for every
	 * saved location.
	 */
	public static void cancelPrecipitationNotifications(Context context) {
		try {
			NotificationManager notificationManager = 
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


			if (notificationManager != null) {
				// Iterates every saved id, not only the locations refreshAllLocations checked, so
				// warnings from any location are removed. Cancelling an id with no notification
				// does nothing.
				for (long item : ForecastLocation.loadIds(context)) {
					int uniqueID = (int) ((331330 + item*1000*1000));
					// Cancel notification
					notificationManager.cancel(uniqueID);
				}
			}
		}catch(Exception e) {
			Log.e("quaveRenCodeN", "Info notification removal error!");
		}
	}
	
	/**
	 * Cancels the 131330-offset warning, the one posted by postTemperatureNotification, for every
	 * saved location.
	 */
	public static void cancelTemperatureNotifications(Context context) {
		try {
			NotificationManager notificationManager = 
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


			if (notificationManager != null) {
				for (long item : ForecastLocation.loadIds(context)) {
					// Same formula with the temperature offset; it has to stay equal to the one in
					// postTemperatureNotification.
					int uniqueID = (int) ((131330 + item*1000*1000));
					// Cancel notification
					notificationManager.cancel(uniqueID);
				}
			}
		}catch(Exception e) {
			Log.e("quaveRenCodeN", "Info notification removal error!");
		}
	}
	
	/**
	 * Cancels the wind warning (offset 231330) of every saved location, matching the ids posted by
	 * postWindNotification. Exceptions are logged and swallowed.
	 */
	public static void cancelWindNotifications(Context context) {
		try {
			NotificationManager notificationManager = 
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


			if (notificationManager != null) {
				for (long item : ForecastLocation.loadIds(context)) {
					int uniqueID = (int) ((231330 + item*1000*1000));
					// Cancel notification
					notificationManager.cancel(uniqueID);
				}
			
			}
		}catch(Exception e) {
			Log.e("quaveRenCodeN", "Info notification removal error!");
		}
	}
	
	/**
	 * Refreshes the ongoing weather notification from the first saved location. The location loads
	 * asynchronously and all notification work happens in onLoaded, so this method returns before
	 * anything is posted.
	 */
	public static void showInfoNotification(final Context context) {
		try {
			final ArrayList<Long> weatherLocations = ForecastLocation.loadIds(context);
			
			// Create the location you want the info returned about
			final ForecastLocation thisLocation = new ForecastLocation();
			
			// An empty list leaves any earlier permanent notification as it is, since nothing on
			// this path cancels it.
			if (weatherLocations.size() == 0) {
					
				return;
					
			} else {
					
				// Load the first location from the database
				thisLocation.loadById(context, weatherLocations.get(0));
					
				// The callback receives the loaded location as item; context is captured from the
				// enclosing call, which is why the parameter is final.
				thisLocation.loadAsync(new ForecastLocation.StructureCallback() {

					@Override
					public void onLoaded(ForecastLocation item) {
						
						try {
							int style = SettingsStore.getNotificationStyle(context);
							int customIconID = 0;							
							
							// Get the temperature data
							ForecastPoint currentTemp = item.getLatestPoint("TMP,2m");

							// Make sure we actually got some recent data
							if (currentTemp == null || Math.abs(currentTemp.timestamp - (System.currentTimeMillis() / 1000)) > 14400) {
								// 14400 seconds is four hours either side of now. A point further
								// in the past or future, or no point at all, removes the ongoing
								// notification instead of showing stale data.
								WeatherNotifications.cancelPermanentNotification(context);
								return;
							} 

							// The small status-bar icon shows the temperature as a number;
							// out-of-range values get ic_partially_transparent.
							customIconID = WeatherNotifications.temperatureIconRes(context, currentTemp.value);
							
							// Get the actual displayed temperature
							String temperature = String.format(
									Locale.getDefault(), 
									"%d%s", 
									Math.round(SettingsStore.getTempValue(context, currentTemp.value)), 
									SettingsStore.getTempUnit(context));

							// The same temperature text is rendered as a bitmap in the accent
							// colour and used as the large icon.
							Bitmap temperatureOnNotificationBitmap = SettingsStore.createTextBitmap(temperature, context.getResources().getDimension(R.dimen.notification_text_size), context.getResources().getColor(R.color.colorAccent));
							
							// Generate the location name / condition for the notification
							String weatherLocationname = item.getName();
							String conditionText;
							
							// These points are read without a null check; if one is missing,
							// reading .value throws, and the outer catch ends the callback without
							// posting, leaving the previous notification unchanged.
							float rawRain = item.getLatestPoint("PRATE,s").value;
							float rawShower = item.getLatestPoint("CPRAT,s").value;
							float rawSnow = item.getLatestPoint("CICEP,s").value;
							float rawFRain = item.getLatestPoint("CFRZR,s").value;
							float rawFrozenPercent = item.getLatestPoint("CPOFP,s").value;
							// Cloud cover is compared with 80, 60, 40 and 20 below to pick the
							// icon and text.
							float rawClouds = item.getLatestPoint("TCDC,ea").value;
							// The lifted index picks the thunder overlay further down: above -2
							// none, above -6 thunder_big tinted white, otherwise tinted red.
							float rawLiftedIndex = item.getLatestPoint("4LFTX,s").value;
							
							int cloudIcon;
							
							boolean day = false;
							
							// isDaytime decides from the location and the current Unix time in
							// seconds; the result picks day or night icons here and the background
							// for style 2.
							if (SettingsStore.isDaytime(item, System.currentTimeMillis() / 1000)) {
								day = true;
							}
							
							// Each rate is scaled by 3600 and counts once either reaches 0.05, for
							// example 0.00002 × 3600 = 0.072 qualifies. This branch takes priority
							// over any cloud cover.
							if (rawShower*3600 >= 0.05 || rawRain*3600 >= 0.05) {
								// cloudssnow_big is the default and is kept when snow is reported
								// or the frozen share is 90 or more.
								cloudIcon = R.drawable.cloudssnow_big;
								// Checks run in order, rawSnow then rawFRain then the frozen
								// share, so a point with both rawSnow and rawFRain above zero gets
								// the snow text.
								if (rawSnow > 0) {
									 conditionText = context.getString(R.string.snow);
								} else if (rawFRain > 0) {
									cloudIcon = R.drawable.cloudsfrain_big;
									
									 conditionText = context.getString(R.string.frain);
								} else {
									// Without rawSnow or rawFRain, the frozen share decides: 90 or
									// more keeps the snow icon, 10 up to 90 uses the frain icon
									// and text, and below 10 is plain rain.
									if (rawFrozenPercent >= 90) {
										 conditionText = context.getString(R.string.images);
									} else if (rawFrozenPercent >= 10) {
										cloudIcon = R.drawable.cloudsfrain_big;
										
										conditionText = context.getString(R.string.frain);
									} else {
										 conditionText = context.getString(R.string.rain);
										
										cloudIcon = R.drawable.cloudsrain_big;
									}
								}
							} else if (rawClouds > 80) {
								// Tiers are tested from the highest down, so 85 lands here and 65
								// in the next branch; both show the ovc text, but with different
								// icons.
								cloudIcon = R.drawable.cloudsov_big;
								conditionText = context.getString(R.string.ovc);
							} else if (rawClouds > 60) {
								if (day) {
									cloudIcon = R.drawable.cloudsbok_big;
								} else {
									// At night style 4 uses the _dark_ icon variants; other styles
									// use the regular night ones.
									if (style == 4) {
										cloudIcon = R.drawable.cloudsbok2_dark_big;
									} else {
										cloudIcon = R.drawable.cloudsbok2_big;
									}
								}
								conditionText = context.getString(R.string.ovc);
							} else if (rawClouds > 40) {
								if (day) {
									cloudIcon = R.drawable.cloudsskc_big;
								} else {
									if (style == 4) {
										cloudIcon = R.drawable.cloudsskc2_dark_big;
									} else {
										cloudIcon = R.drawable.cloudsskc2_big;
									}
								}
								conditionText = context.getString(R.string.bkn);
							} else if (rawClouds > 20) {
								if (day) {
									cloudIcon = R.drawable.cloudsfew_big;
								} else {
									if (style == 4) {
										cloudIcon = R.drawable.cloudsfew2_dark_big;
									} else {
										cloudIcon = R.drawable.cloudsfew2_big;
									}
								}
								
								conditionText = context.getString(R.string.few);
							}
							
							else  {
								// Cover of 20 or less, including exactly 20, falls through to the
								// sun icons.
								if (day) {
									cloudIcon = R.drawable.sun_big;
								} else {
									if (style == 4) {
										cloudIcon = R.drawable.sun2_dark_big;
									} else {
										cloudIcon = R.drawable.sun2_big;
									}
								}
								
								conditionText = context.getString(R.string.sky);
							}
							
							
							// Only the size bits of screenLayout are kept; large and extra-large
							// screens get the wider icon dimension, all others the small one.
							int screenSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
							
							// Dimension resource used for the icon width
							int iconWidthRes;
							switch (screenSize) {
							case Configuration.SCREENLAYOUT_SIZE_LARGE:
								iconWidthRes = R.dimen.notification_width_big;
								break;
							case Configuration.SCREENLAYOUT_SIZE_XLARGE:
								iconWidthRes = R.dimen.notification_width_big;
								break;
							default:
								iconWidthRes = R.dimen.notification_width_small;
								break;
								
							}
							
							Bitmap mainBitmapCloud;
							
							try {
							// A sky with cover above 60 or with precipitation gets thunder_big as
							// an overlay on the cloud icon; other skies use createMixedIcon. The
							// 60 threshold and the scaled 0.05 rate repeat the tests above.
							if (rawClouds > 60 || rawShower*3600 >= 0.05 || rawRain*3600 >= 0.05) {
								// Example: a lifted index of -3 is not above -2 but is above -6,
								// so the white version is used; -7 gives the red one.
								if (rawLiftedIndex > -2) {
									
									mainBitmapCloud = SettingsStore.createTintedIcon(context, cloudIcon, 0, iconWidthRes);
						            
									
								} else if (rawLiftedIndex > -6) {
									
									mainBitmapCloud = SettingsStore.createOverlayIcon(context, cloudIcon, 0, R.drawable.thunder_big, R.color.white, iconWidthRes);
														            						           
								} else {
									
									mainBitmapCloud = SettingsStore.createOverlayIcon(context, cloudIcon, 0, R.drawable.thunder_big, R.color.red, iconWidthRes);
																		
								}
							} else {
								if (rawLiftedIndex > -2) {
									
									mainBitmapCloud = SettingsStore.createTintedIcon(context, cloudIcon, 0, iconWidthRes);										
									
								} else if (rawLiftedIndex > -6) {
									
									mainBitmapCloud = SettingsStore.createMixedIcon(context, cloudIcon, 0, R.drawable.thunder_big, R.color.white, iconWidthRes);
																       
								} else {
									
									mainBitmapCloud = SettingsStore.createMixedIcon(context, cloudIcon, 0, R.drawable.thunder_big, R.color.red, iconWidthRes);
																	            
								
								}
							}
							} catch (Exception ex) {
								// If building the combined icon throws, the plain tinted icon is
								// used so the notification is still posted; a failure there
								// escapes to the outer catch.
								ex.printStackTrace();
								mainBitmapCloud = SettingsStore.createTintedIcon(context, cloudIcon, 0, iconWidthRes);
							}

				            
				            
				            // Call the notification
				            postPermanentNotification(context, weatherLocationname, 
				            		conditionText,	
				            		temperature, 
				            		temperatureOnNotificationBitmap, mainBitmapCloud,
				            		customIconID, day);

						} catch (Exception ex) {
							// Any failure while reading data or building bitmaps is only printed;
							// no notification is posted and the previous one stays.
							ex.printStackTrace();
						}
					}

					// A timeout does nothing, so the previous notification stays until the next
					// successful refresh.
					@Override
					public void onTimeout() {
						
					}
					
				});
			}
		} catch (Exception ex) {
			// Failures before the asynchronous load starts, such as reading the saved ids, are
			// logged and ignored.
			Log.e("quaveRenCodeN", "Info notification error!" + ex.getMessage());
		}

	}
	
	/**
	 * Checks three warning kinds for one location, each under its own ID offset, and cancels any
	 * kind that is turned off. The order is temperature, then wind, then precipitation. A missing
	 * point returns inside its step and ends the whole call, so the later kinds are not checked.
	 */
	private static void updateAlerts(Context context, ForecastLocation item) {
		// Fetched once for the cancel branches used when a warning kind is turned off; the enabled
		// branches cancel through cancelNotification, which fetches its own manager.
		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
		// Temperature warnings
		if (SettingsStore.getTempWarnings(context)) {
			
			// Both thresholds are compared directly with the raw point value below.
			final float highlightTemperature = SettingsStore.getTempHighWarnings(context);
			final float lowlightTemperature = SettingsStore.getTempLowWarnings(context);
			
			ForecastPoint tempPoint = item.getLatestPoint("TMP,2m");
			
			if (tempPoint == null) {				
				return;
			}
			
			// The new timestamp is stored before the thresholds are checked, so each forecast
			// timestamp is evaluated only once per location. A timestamp equal to or older than
			// the stored one skips the temperature check and leaves its warning as it is.
			long latestAlert = SettingsStore.getLastWarningAt(context, item.getDatabaseId());
			
			if (tempPoint.timestamp > latestAlert) {
				SettingsStore.setLastWarningAt(context, item.getDatabaseId(), tempPoint.timestamp);
			
				float temperature = tempPoint.value;		
			
				// seconds is the point's distance from now; only points within 14400 seconds
				// either way can raise a warning.
				long seconds = tempPoint.timestamp - (System.currentTimeMillis() / 1000);
				// The high test comes first. With thresholds 30 and -5, a value of 32 posts the
				// high warning, -8 the low one, and 10 cancels any earlier one.
				if (temperature > highlightTemperature && Math.abs(seconds) < 14400) {
				
					postTemperatureNotification(context, item, R.drawable.cloudsrain_warning, context.getString(R.string.highRain));
				
				} else if (temperature < lowlightTemperature && Math.abs(seconds) < 14400) {
				
					postTemperatureNotification(context, item, R.drawable.cloudssnow_warning, context.getString(R.string.highSnow));
				
				} else {
				
					// Between the thresholds, or outside the four-hour window, the temperature
					// warning for this location is cancelled.
					cancelNotification(context, item, 131330);
				
				}
			}
			
		} else {
			// Cancel the notification
			if (notificationManager != null) {
				// With temperature warnings turned off, this cancel runs on every call, not just
				// once.
				int uniqueID = (int) ((131330 + item.getDatabaseId()*1000*1000));
				notificationManager.cancel(uniqueID);
			}
		}
		
		// Wind warnings
		if (SettingsStore.getWindWarnings(context)) {
			
			// Unlike the temperature check, wind keeps no last-checked timestamp, so the same
			// point is evaluated and reposted on each call; setOnlyAlertOnce keeps reposts quiet.
			double windHightlight = SettingsStore.getWindHighWarnings(context);
			
			ForecastPoint windPoint = item.getLatestPoint("UGRD,10m");
			ForecastPoint windPointTwo = item.getLatestPoint("VGRD,10m");
					
			if (windPoint == null) {				
				return;
			}
			
			// Speed is the length of the vector made of the two components: 3 and 4 give sqrt(9 +
			// 16) = 5.
			double speed = Math.sqrt(Math.pow(windPoint.value, 2) + Math.pow(windPointTwo.value, 2));

			// The four-hour window uses windPoint's timestamp.
			long seconds = windPoint.timestamp - (System.currentTimeMillis() / 1000);
			
			if (speed > windHightlight && Math.abs(seconds) < 14400) {

				// The unconverted speed is passed on; postWindNotification converts it for
				// display.
				postWindNotification(context, item, context.getString(R.string.highWinds), speed);

			} else {
				
				cancelNotification(context, item, 231330);
				
			}
			
		} else {
			// Cancel the notification
			if (notificationManager != null) {
				int uniqueID = (int) ((231330 + item.getDatabaseId()*1000*1000));
				notificationManager.cancel(uniqueID);
			}
		}
		
		// Heavy precipitation warnings
		if (SettingsStore.isPrecipitationWarnings(context)) {
			
			ForecastPoint rainPoint = item.getLatestPoint("PRATE,s");

            float rain = 0;
			float showery = 0;
			
			// A missing rain point ends the call here, after temperature and wind were already
			// handled.
			if (rainPoint == null) {				
				return;
			}
			
			rain = rainPoint.value;
			showery = item.getLatestPoint("CPRAT,s").value;
			
			// The stored threshold is compared with this unscaled sum, while the 0.05 test applies
			// to each rate scaled by 3600.
			float total = rain + showery;
			
			float rawSnow = item.getLatestPoint("CICEP,s").value;
			float rawFRain = item.getLatestPoint("CFRZR,s").value;
			float rawFrozenPercent = item.getLatestPoint("CPOFP,s").value;

			long seconds = rainPoint.timestamp - (System.currentTimeMillis() / 1000);
			// All three must hold: one scaled rate reaches 0.05, the unscaled sum exceeds the
			// stored threshold, and the point is within four hours of now.
			if ((showery*3600 >= 0.05 || rain*3600 >= 0.05) && total > SettingsStore.getPrecipitationHighWarnings(context) && Math.abs(seconds) < 14400) {
				
				String weatherCondition;
				
				// The snow icon is the default; only plain rain, with a frozen share below 10,
				// switches to the rain icon. The condition order matches showInfoNotification.
				int cloudIcon = R.drawable.cloudssnow_icon;
				
				if (rawSnow > 0) {
					weatherCondition = context.getString(R.string.snow
    						);
				} else if (rawFRain > 0) {
					weatherCondition = context.getString(R.string.frain
    						);
				} else {
					if (rawFrozenPercent >= 90) {
						weatherCondition = context.getString(R.string.images
								);
					} else if (rawFrozenPercent >= 10) {
						weatherCondition = context.getString(R.string.frain
	    						);
					} else {
						cloudIcon = R.drawable.cloudsrain_icon;
						weatherCondition = context.getString(R.string.rain);
					}
				}

				String heavyPrecip;
				
				// The amount total × 3600 is converted to the display unit; setting 1 shows three
				// decimals, any other value one. Example: total 0.0005 gives 0.0005 × 3600 = 1.8
				// before getPrecipitationValue converts it.
				if (SettingsStore.getPrecipitationConversion(context) == 1) {
					float amount = total*3600;
    				amount = SettingsStore.getPrecipitationValue(context, amount);
    				heavyPrecip = String.format(
							Locale.getDefault(), 
							"%.3f%s", 
							amount, 
							SettingsStore.getPrecipitationUnit(context));
    			} else {
    				float amount = total*3600;
    				amount = SettingsStore.getPrecipitationValue(context, amount);
    				heavyPrecip = String.format(
							Locale.getDefault(), 
							"%.1f%s", 
							amount, 
							SettingsStore.getPrecipitationUnit(context));
    			}
				
				postPrecipitationNotification(context, item, cloudIcon, weatherCondition, heavyPrecip);
				
			} else {
				
				// Cancels when any condition fails, so the warning disappears once the latest
				// point no longer meets the limits.
				cancelNotification(context, item, 331330);
				
			}
			
		} else {
			// Cancel the notification
			if (notificationManager != null) {
				int uniqueID = (int) ((331330 + item.getDatabaseId()*1000*1000));	    					
				notificationManager.cancel(uniqueID);
			}
		}
	}
	
	/**
	 * Posts the precipitation warning. The formatted amount serves as both the sub-title and the
	 * large-icon text.
	 */
	private static void postPrecipitationNotification(Context context, ForecastLocation item, int icon, String condition, String amount) {
		// Offset 331330 is matched by cancelPrecipitationNotifications and by the cancel calls in
		// updateAlerts; the same icon serves as the small icon and as the tinted main image.
		postWarningNotification(context, (int) ((331330 + item.getDatabaseId()*1000*1000)), item.getName(), condition, amount, 
				SettingsStore.createTextBitmap(amount, context.getResources().getDimension(R.dimen.notification_text_size), context.getResources().getColor(R.color.colorAccent)), 
				SettingsStore.createTintedIcon(context, icon, 0, R.dimen.notification_icon_both), icon, SettingsStore.isDaytime(item, System.currentTimeMillis() / 1000));

	}
	
	/**
	 * Posts the high or low temperature warning under offset 131330. It reads the TMP,2m point
	 * again rather than taking the value from updateAlerts, converts it, and rounds it to a whole
	 * number for both the sub-title and the large-icon bitmap.
	 */
	private static void postTemperatureNotification(Context context, ForecastLocation item, int icon, String condition) {
		int uniqueID = (int) ((131330 + item.getDatabaseId()*1000*1000));
		
		String weatherLocationname = item.getName();
		
		// Example: a converted 31.6 becomes "32" followed by the unit.
		String temperature = String.format(
				Locale.getDefault(), 
				"%d%s", 
				Math.round(SettingsStore.getTempValue(context, item.getLatestPoint("TMP,2m").value)), 
				SettingsStore.getTempUnit(context));
		
		postWarningNotification(context, uniqueID, weatherLocationname, condition, temperature, 
				SettingsStore.createTextBitmap(temperature, context.getResources().getDimension(R.dimen.notification_text_size), context.getResources().getColor(R.color.colorAccent)), 
				SettingsStore.createTintedIcon(context, icon, 0, R.dimen.notification_icon_both), icon, SettingsStore.isDaytime(item, System.currentTimeMillis() / 1000));
		
	}
	
	/**
	 * Starts an asynchronous load for saved locations and runs updateAlerts on each as it arrives,
	 * in whatever order the loads finish. With the warning-location setting at 0 only the first
	 * saved id is loaded; any other value covers all of them. Returns at once for a null context.
	 */
	public static void refreshAllLocations(Context context) {

		if (context == null) return;

		try {
			for (long item : ForecastLocation.loadIds(context)) {
				ForecastLocation thisLocation = new ForecastLocation();
				thisLocation.loadById(context, item);
				// The callback's item is the loaded ForecastLocation and shadows the loop's id
				// variable of the same name.
				thisLocation.loadAsync(new ForecastLocation.StructureCallback() {

					@Override
					public void onLoaded(ForecastLocation item) {

						updateAlerts(context, item);

					}

					// A timeout skips that location; its existing warnings stay until the next
					// run.
					@Override
					public void onTimeout() {

					}

				});

				// Only the first location is checked in this mode
				if (SettingsStore.getWarningLocation(context) == 0) {
					// The check follows the first loadAsync call, so the first location is always
					// started before this return.
					return;
				}
			}
		}catch(Exception e) {
			// Exceptions while loading ids or starting loads are logged; loads already started
			// continue.
			Log.e("quaveRenCodeN", "Info notification error!" + e.getMessage());
		}

	}
	
	/**
	 * Posts the wind warning under offset 231330. The raw speed is converted with getWindValue and
	 * rounded, so 12.4 becomes "12" plus the unit. wind_warning serves as both the small icon and
	 * the tinted main image.
	 */
	private static void postWindNotification(Context context, ForecastLocation location, String description, double wind) {
		int uniqueID = (int) ((231330 + location.getDatabaseId()*1000*1000));    					
			
		String weatherLocationname = location.getName();
		
		String windSpeed = String.format(
				Locale.getDefault(), 
				"%d%s", 
				Math.round(SettingsStore.getWindValue(context, (float) wind)), 
				SettingsStore.getWindUnit(context));

				
		postWarningNotification(context, uniqueID, weatherLocationname, description, windSpeed,
				SettingsStore.createTextBitmap(windSpeed, context.getResources().getDimension(R.dimen.notification_text_size), context.getResources().getColor(R.color.colorAccent)), 
				SettingsStore.createTintedIcon(context, R.drawable.wind_warning, 0, R.dimen.notification_icon_both), R.drawable.wind_warning, SettingsStore.isDaytime(location, System.currentTimeMillis() / 1000));
				    			
	}
	
	/**
	 * Opens the system settings screen for the permanent channel on Android O and newer, and does
	 * nothing below O. Unlike the warning variant, nothing is caught, so an exception from
	 * startActivity reaches the caller.
	 */
	public static void openPermanentChannelSettings(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            // The channel id must match the one registered in createPermanentChannel.
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notificationIdPermanent");
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

            context.startActivity(intent);
        }
    }
	
	/**
	 * Opens the settings screen for the warnings channel; failures, including those from
	 * startActivity, are logged instead of thrown.
	 */
	public static void openWarningChannelSettings(Context context) {
    	try {
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    			Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
    			intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notificationIdWarnings");
    			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    			
    			context.startActivity(intent);
    		}
    	} catch (Exception e) {
    		Log.e("quaveRenCodeN", "N341 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
    	}
    }

}
