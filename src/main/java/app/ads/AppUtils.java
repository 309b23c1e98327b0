/*
 * Static helpers: a rate-the-app prompt driven by a use counter and timer in private preferences,
 * runners that do work off the UI thread and then hand a second step to it, a circular reveal for
 * views, store, mail and web launchers that fall back from one intent to the next, and a builder
 * that turns forecast values at one time into an icon and description. The rate prompt and the
 * reveal both go through the runners, and most failures are logged rather than thrown.
 */
package app.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.appcompat.app.AlertDialog;

import app.weather.ForecastLocation;

import com.quaveren.weather.pocketweather.MainActivity;
import com.quaveren.weather.pocketweather.R;

@SuppressWarnings("SpellCheckingInspection")
public abstract class AppUtils {
    /**
     * Preference file holding the rate prompt's counter, timer and done flag; every prefs access
     * in this class uses this name.
     */
    private static final String prefsName = MainActivity.class.getSimpleName() + "Data";

    /**
     * With an Activity the three-second sleep runs on a new thread and the dialog goes to the UI
     * thread; any other context runs both inline on the calling thread.
     */
    public static void waitThenShowRateDialog(final Context c) {
        runBackgroundThenUiForContext(c,
            () -> AppUtils.waitBriefly(),
            () -> AppUtils.showRateDialogIfDue(c));
    }

    @SuppressWarnings({"EmptyMethod","UnusedDeclaration"})
    private static void onMarketFailedDismiss(DialogInterface dialog, int whichButton) {

    }

    @SuppressWarnings({"EmptyMethod","UnusedDeclaration"})
    private static void onDeveloperFailedDismiss(DialogInterface dialog, int whichButton) {

    }

    private static void waitBriefly() {
        SystemClock.sleep(3_000L);
    }

    /**
     * Opens the store first, then sets rateDone, so the dialog never returns once RATE was
     * pressed, even if the store could not be opened.
     */
    private static void onRateConfirmed(Context context, DialogInterface dialog, int whichButton) {
        openPlayStore(context);
        SharedPreferences.Editor edit = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        edit.putBoolean("rateDone", true);
        edit.apply();
    }

    @SuppressWarnings({"EmptyMethod","UnusedDeclaration"})
    private static void onRateLater(DialogInterface dialog, int which) {

    }

    /**
     * The count is read before it is incremented. On a fresh install the first call stores 1, and
     * the eleventh call is the first to read 10 and pass the count test. rateTimer defaults to
     * now, so the first call also starts the ten-day clock.
     */
    private static void showRateDialogIfDue(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        int rateNumber = prefs.getInt("rateNumber", 0);
        long rateTimer = prefs.getLong("rateTimer", System.currentTimeMillis());
        boolean rateDone = prefs.getBoolean("rateDone", false);

        // A stored 0 is treated like a missing timer and restarted at the current time.
        if (rateTimer == 0) rateTimer = System.currentTimeMillis();

        // The incremented values are written even when the dialog is about to show; the reset
        // below overwrites them through the same editor.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("rateNumber", rateNumber + 1);
        edit.putLong("rateTimer", rateTimer);
        edit.putBoolean("rateDone", rateDone);
        edit.apply();

        // once RATE was clicked the dialog is never shown again;
        // otherwise it is shown after 10 uses and 10 days (864,000,000 ms), and the count and timer are reset
        if (!rateDone && rateNumber >= 10 && System.currentTimeMillis() >= rateTimer + 864_000_000L) {
            // After a reset the count reads 0 again, so the dialog can return no sooner than 11
            // calls and 10 days later.
            edit.putInt("rateNumber", 0);
            edit.putLong("rateTimer", System.currentTimeMillis());
            edit.putBoolean("rateDone", false);
            edit.apply();

            AlertDialog.Builder rateDialog = new AlertDialog.Builder(context);
            // The rate_now listener opens the store and sets rateDone. The rate_later listener
            // does nothing, so the dialog can return after another 10 calls and 10 days.
            rateDialog.setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now,
                    (dialog, whichButton) -> AppUtils.onRateConfirmed(context, dialog, whichButton))
                .setNegativeButton(R.string.rate_later,
                    AppUtils::onRateLater);
            rateDialog.create();
            rateDialog.show();
        }
    }

    /**
     * An Activity sends both runnables to a new thread, and uiRun then returns to the UI thread.
     * Any other context, including null, runs them in order on the caller's thread. Either
     * runnable may be null, and an exception from the inline path is logged, not thrown.
     */
    public static void runBackgroundThenUiForContext(Context c, Runnable backgroundRun, Runnable uiRun) {
        try {
            if (c instanceof Activity) {
                runBackgroundThenUi((Activity)c, backgroundRun, uiRun);
            } else {
                if (backgroundRun != null) backgroundRun.run();
                if (uiRun != null) uiRun.run();
            }
        } catch (Exception ex) {
            logError(ex, "AppCodeMC", "379");
        }
    }

    /**
     * Works the same way, keyed by a view. A view whose context is an Activity uses the activity
     * path. Otherwise a new thread runs backgroundRun and posts uiRun to the view. A null view
     * runs both inline.
     */
    @SuppressWarnings("unused")
    public static void runBackgroundThenUiForView(View v, Runnable backgroundRun, Runnable uiRun) {
        if (v != null) {
            try {
                Context c = v.getContext();
                if (c instanceof Activity) {
                    runBackgroundThenUi((Activity)c, backgroundRun, uiRun);
                } else {
                    new Thread(() -> runOnView(backgroundRun, uiRun, v)).start();
                }
            } catch (Exception ignored) {
                // If the first attempt throws, the work is retried through the context path, which
                // may run it inline.
                try {
                    runBackgroundThenUiForContext(v.getContext(), backgroundRun, uiRun);
                } catch (Exception x2) {
                    x2.printStackTrace();
                }
            }
        } else {
            try {
                if (backgroundRun != null) backgroundRun.run();
                if (uiRun != null) uiRun.run();
            } catch (Exception x2) {
                x2.printStackTrace();
            }
        }
    }

    public static void runBackgroundThenUi(Activity a, Runnable backgroundRun, Runnable uiRun) {
        try {
            if (a == null) {
                if (backgroundRun != null) backgroundRun.run();
                if (uiRun != null) uiRun.run();
            } else {
                // Returns at once after starting the thread; uiRun's effects are not visible when
                // this call returns.
                new Thread(() -> AppUtils.runOnActivity(backgroundRun, uiRun, a)).start();
            }
        } catch (Exception ex) {
            logError(ex, "AppCodeMC", "397");
        }
    }

    private static void runOnView(Runnable backgroundRun, Runnable uiRun, View v) {
        try {
            if (backgroundRun != null) backgroundRun.run();
            // View.post returns false when the message cannot be queued; uiRun then runs here on
            // the worker thread.
            if (uiRun != null) if (!v.post(uiRun)) uiRun.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void runOnActivity(Runnable backgroundRun, Runnable uiRun, Activity a) {
        try {
            if (backgroundRun != null) backgroundRun.run();
            // backgroundRun has finished before uiRun is handed to runOnUiThread, which queues it
            // for the UI thread.
            if (uiRun != null) a.runOnUiThread(uiRun);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void animateCircularReveal(final View view, final boolean expandNotCollapse) {
        // A view left behind by a screen change can no longer be animated.
        if (!view.isAttachedToWindow()) return;
        // The radius is half the diagonal, so a circle centred on the view just reaches its
        // corners. Example: a 200×100 view gives cx 100, cy 50 and a radius of about 111.8.
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        float viewSize = (float) Math.hypot(cx, cy);
        final Animator a;
        if (expandNotCollapse) {
            a = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, viewSize);
        } else {
            a = ViewAnimationUtils.createCircularReveal(view, cx, cy, viewSize, 0);
        }
        // The animator is built on the calling thread but started on the UI thread, with no
        // background step.
        runBackgroundThenUiForView(view, null, () -> startRevealAnimation(expandNotCollapse, view, a));
    }

    /**
     * Expanding shows the view before the animator starts; collapsing hides it when the animator
     * ends. A view already VISIBLE when expanding, or not VISIBLE when collapsing, gets no
     * animation, so repeated calls don't replay it. Collapse ends INVISIBLE, not GONE.
     */
    private static void startRevealAnimation(boolean expandNotCollapse, View view, Animator a) {
        if (expandNotCollapse) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            else return;
        } else {
            if (view.getVisibility() == View.VISIBLE) {
                a.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.INVISIBLE);
                    }
                });
            }
            else return;
        }
        a.start();
    }

    /**
     * The line argument is a prefix and the message follows a space, so a null message prints as
     * the word null.
     */
    @SuppressWarnings("SameParameterValue")
    public static void logError(Exception ex, String activity, String line) {
        String msg = " " + ex.getMessage();
        Log.e(activity, line + msg);
    }

    /**
     * Tries the market URI first and then the web page for the same package. An alert is shown
     * only when both intents fail, and its button just closes it.
     */
    @SuppressWarnings("unused")
    public static void openPlayStore(Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + c.getPackageName())));
        } catch (Exception ex) {
            try {
                c.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                        + c.getPackageName())));
            } catch (Exception ex2) {
                AlertDialog.Builder alert = new AlertDialog.Builder(c);
                alert.setMessage(c.getString(R.string.rate_store_error) + " ;(")
                    .setPositiveButton(R.string.ok,
                        AppUtils::onMarketFailedDismiss);
                alert.create();
                alert.show();
            }
        }
    }

    /**
     * Builds a mailto URI with an encoded address, a subject from resources and a fixed body, then
     * lets the user pick a mail app through a chooser; any failure is logged.
     */
    @SuppressWarnings("unused")
    public static void sendFeedbackEmail(Context c) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            String action = "mailto:";
            StringBuilder builder = new StringBuilder().append(action);
            String address = Uri.encode("feedback@mail.example");
            String subjectParam = "?subject=";
            // Each query value is URI-encoded first, so spaces and symbols in the translated
            // subject survive parsing.
            String uri = builder.append(address).append(subjectParam).toString();
            String emailSubject = Uri.encode(c.getString(R.string.feedback_subject));
            String bodyParam = "&body=";
            String body = Uri.encode("...");
            uri = uri + emailSubject + bodyParam + body;
            emailIntent.setData(Uri.parse(uri));
            String intentTitle = String.format("%s...", c.getString(R.string.send_feedback));
            c.startActivity(Intent.createChooser(emailIntent, intentTitle));
        } catch (Exception email) {
            Log.e("AppCodeMC", "MA146: " + email.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    public static void openDeveloperPage(Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://developer?id=ExampleDeveloper")));
        } catch (Exception ex) {
            try {
                c.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(
                        "http://play.google.com/store/apps/developer?id=ExampleDeveloper")));
            } catch (Exception ex2) {
                AlertDialog.Builder alert = new AlertDialog.Builder(c);
                alert.setMessage(c.getString(R.string.market_not_found) + " :(")
                    .setPositiveButton(R.string.ok,
                        AppUtils::onDeveloperFailedDismiss);
                alert.create();
                alert.show();
            }
        }
    }

    @SuppressWarnings({"unused","SpellCheckingInspection"})
    public static void openWebsite(Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.website.example/android/weather/app/")));
        } catch (Exception ex) {
            logError(ex, "AppCodeMC", "138");
        }
    }

    /**
     * Uri.parse here is given the caller's string unchanged, and a URI that no app can open is
     * logged rather than thrown.
     */
    @SuppressWarnings("SameParameterValue")
    public static void openUrl(Context c, String uri) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri)));
        } catch (Exception ex) {
            logError(ex, "AppCodeMC", "266");
        }
    }

    /**
     * Results come back through the arrays: iconStorage[0] gets the bitmap and stringStorage[0]
     * the description, and a null or empty array is skipped. If reading the first forecast values
     * throws, nothing is written and the arrays keep their old contents.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public static void buildWeatherIcon(Context c, ForecastLocation f, String[] stringStorage, Bitmap[] iconStorage, long pUTCTime) {
        int icon;
        String weatherDescription;
        try {
            float phlPRATE = f.getPointNear("PRATE,s", pUTCTime).value; // precipitation rate [kg/m²/s]
            float phlCPRAT = f.getPointNear("CPRAT,s", pUTCTime).value; // convective precipitation rate, [kg/m²/s] e.g. Tstorms
            float phlCICEP = f.getPointNear("CICEP,s", pUTCTime).value; // rain -> ice pellet [percent]
            float phlCFRZR = f.getPointNear("CFRZR,s", pUTCTime).value; // rain -> freezing rain [percent]
            float phlCPOFP = f.getPointNear("CPOFP,s", pUTCTime).value; // rain -> snow/sleet [percent]
            float phlTCDC = f.getPointNear("TCDC,ea", pUTCTime).value; // total cloud coverage [percent]
            float phlLFTX = f.getPointNear("4LFTX,s", pUTCTime).value; // surface lifted index (stability)
            float phlUGRD = f.getPointNear("UGRD,10m", pUTCTime).value; // wind (u) component [m/s]
            float phlVGRD = f.getPointNear("VGRD,10m", pUTCTime).value; // wind (v) component [m/s]
            // Wind speed is the length of the (u, v) vector. Example: u 1.5 and v 2.0 m/s give 2.5
            // m/s, which is not below the fog limit of 2.5.
            double phlWSPD = Math.sqrt(Math.pow(phlUGRD, 2) + Math.pow(phlVGRD, 2));

            // Chooses between the day and night variants of the cloud icons.
            boolean day = SettingsStore.isDaytime(f, pUTCTime);

            // rates are per second; times 3600 gives the amount per hour
            if (!((phlCPRAT * 3_600) >= 0.05) && !(phlPRATE * 3_600 >= 0.05)) {

                // The precipitation test is negated, so a NaN rate also lands in this dry branch.
                // The cloud bands are checked from the top down, each 20 points wide. Example: 65
                // percent fails > 80, passes > 60 and gets the mostly-cloudy icon with the
                // overcast text.
                if (phlTCDC > 80) { // OVERCAST - based on cloud cover
                    icon = R.drawable.icon_overcast;
                    weatherDescription = c.getString(R.string.cloudy_overcast);
                } else if (phlTCDC > 60) { // OVERCAST
                    if (day) {
                        icon = R.drawable.icon_mostly_cloudy_day;
                    } else {
                        icon = R.drawable.icon_mostly_cloudy_night;
                    }
                    weatherDescription = c.getString(R.string.cloudy_overcast);
                } else if (phlTCDC > 40) { // CLOUDY
                    if (day) {
                        icon = R.drawable.icon_cloudy_day;
                    } else {
                        icon = R.drawable.icon_cloudy_night;
                    }
                    weatherDescription = c.getString(R.string.sky_cloudy);
                } else if (phlTCDC > 20) { // Few Clouds
                    if (day) {
                        icon = R.drawable.icon_few_clouds_day;
                    } else {
                        icon = R.drawable.icon_few_clouds_night;
                    }
                    weatherDescription = c.getString(R.string.few_clouds);
                } else { // Fair/Clear
                    if (day) {
                        icon = R.drawable.icon_clear_day;
                    } else {
                        icon = R.drawable.icon_clear_night;
                    }
                    weatherDescription = c.getString(R.string.clear_sky);
                }

            } else { // precipitation
                // Example: a PRATE of 0.00002 kg/m²/s gives 0.072 per hour and reaches this
                // branch. The negated tests make a NaN ice-pellet or freezing-rain value count as
                // absent.
                if (!(phlCICEP > 0)) { // not ICE PELLETS/Hail
                    if (!(phlCFRZR > 0)) { // NON-FREEZING RAIN
                        // 90 or more gives snow, below 10 or NaN gives rain, and 10 up to 90 is
                        // shown as freezing rain. Example: 50 percent takes the last branch.
                        if ((phlCPOFP) >= 90) {
                            icon = R.drawable.icon_snow;
                            weatherDescription = c.getString(R.string.snowfall);
                        } else if (!(phlCPOFP >= 10)) { // rain
                            icon = R.drawable.icon_rain;
                            weatherDescription = c.getString(R.string.rain);
                        } else {
                            icon = R.drawable.icon_freezing_rain;
                            weatherDescription = c.getString(R.string.frain);
                        }
                    } else { // FREEZING RAIN/DRIZZLE
                        icon = R.drawable.icon_freezing_rain;
                        weatherDescription = c.getString(R.string.frain);
                    }
                } else { // ICE PELLETS/HAIL
                    icon = R.drawable.icon_snow;
                    weatherDescription = c.getString(R.string.ice_pellets);
                }
            }

            // dimension resource chosen by screen size
            int sizePixels;
            // Only the size bits of screenLayout are compared; large and extra-large screens get
            // the large icon dimension.
            int sl = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (sl == Configuration.SCREENLAYOUT_SIZE_LARGE || sl == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                // sizePixels holds a dimen resource id, not a pixel count, and is passed unchanged
                // to each icon builder.
                sizePixels = R.dimen.weather_icon_size_large;
            } else {
                sizePixels = R.dimen.weather_icon_size_small;
            }

            Bitmap ico;
            try {
                // This test repeats the cloud (> 60) and rain tests above: those cases use
                // createMixedIcon for the thunder badge, all others use createOverlayIcon.
                if (phlTCDC > 60 || (phlCPRAT * 3_600) >= 0.05 || (phlPRATE * 3_600) >= 0.05) {
                    // The lifted index picks the badge: above -2 none, from -2 down to just above
                    // -6 color_special_icon2, and -6 or below color_special_icon1. Example: -4
                    // gets icon2 and -7 gets icon1.
                    if (phlLFTX > -2) {
                        ico = SettingsStore.createTintedIcon(c, icon, 0, sizePixels);
                    } else if (phlLFTX > -6) {
                        ico = SettingsStore.createMixedIcon(c, icon, 0, R.drawable.icon_thunder_badge, R.color.color_special_icon2, sizePixels);
                    } else {
                        ico = SettingsStore.createMixedIcon(c, icon, 0, R.drawable.icon_thunder_badge, R.color.color_special_icon1, sizePixels);
                    }
                } else {
                    if (phlLFTX > -2) {
                        ico = SettingsStore.createTintedIcon(c, icon, 0, sizePixels);
                    } else if (phlLFTX > -6) {
                        ico = SettingsStore.createOverlayIcon(c, icon, 0, R.drawable.icon_thunder_badge, R.color.color_special_icon2, sizePixels);
                    } else {
                        ico = SettingsStore.createOverlayIcon(c, icon, 0, R.drawable.icon_thunder_badge, R.color.color_special_icon1, sizePixels);
                    }
                }

                // These reads sit inside the inner try, so a missing temperature, humidity or
                // visibility value only loses the badges.
                float phlTMIN = f.getPointNear("TMIN,2m", pUTCTime).value; // minimum [K]
                float phlTMP = f.getPointNear("TMP,2m", pUTCTime).value; // current [K]
                float phlDPT = f.getPointNear("DPT,2m", pUTCTime).value; // current [K]
                float phlRH = f.getPointNear("RH,2m", pUTCTime).value; // current [%]
                float phlVIS = f.getPointNear("VIS,s", pUTCTime).value;
                // lowest of current and minimum temperature
                phlTMP = Math.min(phlTMP, phlTMIN);
                // foggy?
                if ((phlWSPD < 2.5 && phlRH > 94 && phlTMP <= (phlDPT + 1.5)) || phlVIS < 300) {
                    // Fog needs wind below 2.5, humidity over 94 and a temperature within 1.5 K of
                    // the dew point, or a VIS below 300 on its own. Example: TMP 283.0, TMIN 282.5
                    // and DPT 281.2 compare 282.5 with 282.7, so with RH 96 and wind 1.0 the fog
                    // badge is added.
                    ico = SettingsStore.overlayBadge(c, ico, 0, R.drawable.icon_fog, 0, sizePixels);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure while adding badges falls back to the plain tinted icon, and the
                // icon and description are still stored.
                ico = SettingsStore.createTintedIcon(c, icon, 0, sizePixels);
            }

            if ((iconStorage != null) && (iconStorage.length > 0)) iconStorage[0] = ico;
            if ((stringStorage != null) && (stringStorage.length > 0)) stringStorage[0] = weatherDescription;
        } catch (Exception ex) {
            logError(ex, "AppCodeMC", "535");
        }
    }
}
