/*
 * Shows the app's own promotions in place of network ads. One path is a banner placed in the host
 * view, and the other is a dialog used for both interstitial and rewarded requests. initialize
 * keeps weak references to the view and context. After a short background pause it loads PromoData
 * and calls startAds, which either attaches the banner and schedules retry polling or starts a
 * watchdog thread that waits for the gates to open. Eligibility rests on two timestamps in
 * SettingsStore (a first-seen time that must be three days old, and a daily stamp) plus
 * SettingsStore.isLocationActive. The static lastDialogTime keeps non-forced dialogs at least ten
 * minutes apart, and PromoData's shared index picks the promo that each banner or dialog shows.
 */
package app.ads;

import com.quaveren.weather.pocketweather.R;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Implements the AdProvider callbacks with promotions from PromoData. The context passed to
 * initialize must be an Activity that also implements AdManager.AdManagerCallback, because it is
 * cast to both.
 */
public class OfflineAdController extends AdProvider {
	
    /**
     * Set in initialize and passed to AppUtils.runBackgroundThenUi as the owner of the UI step.
     */
    private Activity activity;

    /**
     * Starts 590000 ms in the past, so the first non-forced dialog passes the 600000 ms check once
     * 10 seconds have passed since class load. For example, loaded at T gives T-590000 <
     * now-600000, which holds only when now > T+10000. Being static, it is shared by every
     * instance.
     */
    private static long            lastDialogTime = System.currentTimeMillis() - (600000L - 10000L);
    /**
     * Stops initialize from running twice. destroy clears it so the provider can be set up again.
     */
    private boolean                initialized    = false;
    /**
     * Created at most once by startAds and never reset here, so later startAds calls do not start
     * a second watchdog.
     */
    private Thread                 watchdogThread = null;
    /**
     * The initializing context, cast. The watchdog loops while its isAvailable holds, and it is
     * told onRewardEarned.
     */
    private AdManager.AdManagerCallback hostListener;

    /**
     * Both references start empty, so methods called before initialize find null and return early.
     */
    private WeakReference<View>    viewRef                  = new WeakReference<View>(null);
    private WeakReference<Context> contextRef               = new WeakReference<>(null);

    /**
     * Raised by every bindPromo. Rotation timers keep the value they started with and act only if
     * it is still current.
     */
    int adCount = 0;
    /**
     * Set while a delayed retry is queued, so scheduleRetry never stacks a second chain.
     */
    private boolean retryPending = false;
    private boolean rewardPending = false;

    /**
     * Gate for the first three days. The first call with a live context stores the current time
     * under "afterFewDaysDelay" and returns false, since a stored 0 counts as unset. Later calls
     * return true once 3*24*60*60*1000 = 259200000 ms have passed since that time.
     */
    public boolean isInitialDelayOver() {
        
        Context context = null;

        if(contextRef == null) return false;
        if((context = (Context) contextRef.get()) == null)return false;

        long newTime = SettingsStore.getLong(context, "afterFewDaysDelay");
        if (0 == newTime) {
            SettingsStore.putLong(context, "afterFewDaysDelay", System.currentTimeMillis());
            return false;
        }

        return newTime + ((long) 3 * 24 * 60 * 60 * 1000) <= System.currentTimeMillis();

    }

    /**
     * True once 86400000 ms have passed since "afterDelay2"; a stored 0 counts as long past and
     * gives true. Errors also give true, while a lost context gives false.
     */
    public boolean isDailyDelayOver() {

        try {

            Context context = null;

            if(contextRef == null) return false;
            if((context = (Context) contextRef.get()) == null) return false;

            long newTime = SettingsStore.getLong(context, "afterDelay2");
		
		// A stored time that lies in the future is reset
            if (System.currentTimeMillis() < newTime)
                    SettingsStore.putLong(context, "afterDelay2", 0);

            // Uses the value read before any reset. A future stamp yields false on this call and
            // true on the next, once it reads 0.
            return newTime + ((long) 1 * 24 * 60 * 60 * 1000) <= System.currentTimeMillis();

        } catch(Exception e) {
            Log.e("sampleStudioCodeMOA", "MAd623: " + e.getMessage());
        }
        return true;
    }

    /**
     * Builds a dialog from offline_ad_dialog filled with the promo at the current PromoData index,
     * so callers advance the index first. Each field is set in its own try, so a bad image, text
     * or background leaves the other fields shown. Both the confirm view and the positive button
     * open the promo link.
     */
    public static void showPromoDialog(Context context, DialogListener listener) {

        try {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater == null) return;

            View layout = inflater.inflate(R.layout.offline_ad_dialog, null);

            JSONObject promo = PromoData.getItem(PromoData.getIndex());

            ImageView imageView = layout.findViewById(R.id.imageView);
            TextView line1 = layout.findViewById(R.id.line1);
            TextView line2 = layout.findViewById(R.id.line2);
            View confirm = layout.findViewById(R.id.confirm);

            String link = "https://play.google.com/store/apps/developer?id=SampleStudio";

            try {

                String imageName = PromoData.getImage(promo);
                // The image field holds a drawable resource id written as a number, which
                // getString returns as a decimal string and Integer.decode turns back into an int.
                imageView.setImageResource(Integer.decode(imageName));

            } catch (Exception e) {

                AppUtils.logError(e, "sampleStudioCodeMOA", "229");
            }

            try {

                line1.setText(PromoData.getLine1(promo));
                line2.setText(PromoData.getLine2(promo));

            } catch (Exception e) {

                AppUtils.logError(e, "sampleStudioCodeMOA", "233");
            }

            try {

                String backgroundValue = PromoData.getBackground(promo);
                Drawable background = AppCompatResources.getDrawable(context, Integer.decode(backgroundValue));
                layout.setBackground(background);

            } catch (Exception e) {

                AppUtils.logError(e, "sampleStudioCodeMOA", "236");
            }

            try {

                link = PromoData.getLink(promo);

            } catch (Exception e) {

                AppUtils.logError(e, "sampleStudioCodeMOA", "375");
            }

            String finalLink = link;
            // A one-element array lets the confirm lambda reach the dialog, which is only created
            // further down before it is shown.
            final AlertDialog[] dialog = new AlertDialog[1];

            confirm.setOnClickListener(i -> {

                try {

                    AppUtils.openUrl(context, finalLink);
                    dialog[0].dismiss();

                } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "385"); }

            });

            // Colons are removed from the moreInfo text before it is used as the button label.
            String buttonText = context.getString(R.string.moreInfo)
                    .replace(":", "");

            builder.setView(layout)
                    .setPositiveButton(buttonText, (dialog1, which) -> {
                        try {

                            dialog1.dismiss();

                            try {
                                AppUtils.openUrl(context, finalLink);
                            } catch (Exception eDlg) { AppUtils.logError(eDlg, "sampleStudioCodeMOA", "398"); }

                        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "400"); }
                    });

            builder.setNegativeButton(R.string.cancel, (dialog12, which) -> {
                try {
                    dialog12.dismiss();
                } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "400"); }
            });

            dialog[0] = builder.create();

            dialog[0].show();

            // The listener runs after show on the calling thread; the interstitial and reward
            // paths rely on this.
            listener.onDialogShown(dialog[0]);

        } catch (Exception e) {

            Log.e("sampleStudioCodeMOA", "MDLA1374" + e.getMessage());
        }
    }

    /**
     * Flips the daily gate. A stored time in the past (or 0) becomes now, so isDailyDelayOver is
     * false for the next 24 hours. A time at or after now is reset to 0, which reopens the gate at
     * once.
     */
    private void toggleDailyDelay() {

        try {

            long newTime1 = System.currentTimeMillis();
            Context context = null;

            if(contextRef == null) return;
            if((context = (Context) contextRef.get()) == null)return;

            long newTime2 = SettingsStore.getLong(context, "afterDelay2");

            if (newTime2 < newTime1)
                SettingsStore.putLong(context, "afterDelay2", newTime1);
            else
                SettingsStore.putLong(context, "afterDelay2", 0);

        } catch(Exception e){
            Log.e("sampleStudioCodeMOA", "MAd644: " + e.getMessage());
        }
    }

    public interface DialogListener {
        void onDialogShown(AlertDialog dialog);
    }

    /**
     * Reports success to the listener after a 300 ms background pause. The listener is only
     * reached when the view and context are alive and the three-day delay is over; otherwise it is
     * never called.
     */
    private void notifyIfAvailable(AdLoadListener listener) {

        if(viewRef == null) return;

        View view = viewRef.get();

        if(view == null) return;
        if(!isInitialDelayOver()) return;

        Context context = null;

        if(contextRef == null) return;
        if((context = contextRef.get()) == null)return;

        Runnable runnable =  () -> {
            try {

                listener.onLoadResult(true);

            } catch (Exception e) { e.printStackTrace(); }
        };


        // The UI step always reports true, so onRetryResult only reschedules if the call itself
        // fails.
        AppUtils.runBackgroundThenUi(activity,
                        () -> SystemClock.sleep(300),
                        runnable);
    }

    private static void initDelay() {

        SystemClock.sleep(100);
    }

    /**
     * PromoData must be loaded here before startAds binds any promo, since getItem reads the
     * filtered list.
     */
    private void loadPromos(Context context) {
        PromoData.load(context);
        startAds(context);
    }

    private static void sleepFor(long millis) {
        SystemClock.sleep(millis);
    }

    /**
     * Clears the pending flag first so the failure branch can queue a new retry 60 seconds out.
     */
    private void onRetryResult(boolean success) {
        retryPending = false;
        if (!success) scheduleRetry(60000);
    }

    private void retry() {
        try {

            notifyIfAvailable(success -> onRetryResult(success));

        } catch (Exception ignored) {
            // If notifyIfAvailable throws, the flag is cleared so a later scheduleRetry can start
            // again.
            retryPending = false;
        }
    }

    private static void bannerDelay() {
        SystemClock.sleep(1000);
    }

    private static void clickDelay() {
        SystemClock.sleep(1000);
    }

    /**
     * setIndex wraps the index, so stepping past the last promo returns to the first.
     */
    private void showNextPromo(View view) {
        PromoData.setIndex(PromoData.getIndex() + 1);
        bindPromo(view);
    }

    /**
     * Opens the promo currently at the shared index, then shows the next one after a one-second
     * background pause.
     */
    private void onPromoClick(Context context, View view) {
        try {

            AppUtils.openUrl(context, PromoData.getLink(PromoData.getItem(PromoData.getIndex())));
            AppUtils.runBackgroundThenUiForView(view, () -> clickDelay(), () -> showNextPromo(view));

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "188"); }
    }

    private boolean onPromoLongClick(View ignored) {
        // The long press is not consumed.
        return false;
    }

    /**
     * Needs adContainer and promoBox inside the view. It does nothing if promoBox already holds a
     * child, so repeated showBanner calls never stack banners. It also requires the daily gate and
     * active location but not the three-day delay.
     */
    private void attachPromoBanner(View view) {
        try {

            LinearLayout adContainer = view.findViewById(R.id.adContainer);
            LinearLayout promoBox = view.findViewById(R.id.promoBox);

            if(contextRef == null) return;
            Context context = contextRef.get();
            if(context == null) return;

            if (adContainer == null || promoBox == null) return;
            if (promoBox.getChildCount() != 0) return;

            if (!isDailyDelayOver() || !SettingsStore.isLocationActive(context)) return;

            // The parent is passed for layout params only; the view is attached to promoBox below.
            View promotionView = LayoutInflater.from(context).inflate(R.layout.offline_ad_item_promo, (ViewGroup) view, false);
            bindPromo(promotionView);

            promotionView.setOnClickListener(i -> {
                onPromoClick(context, promotionView);
            });

            promotionView.setOnLongClickListener(i -> {
                return onPromoLongClick(promotionView);
            });

            promoBox.removeAllViews();
            promoBox.addView(promotionView);
            promoBox.setVisibility(View.VISIBLE);
            // INVISIBLE keeps adContainer's space in the layout while the promo is shown; pause
            // and destroy make it visible again.
            adContainer.setVisibility(View.INVISIBLE);

        } catch(Exception e){
            Log.e("sampleStudioCodeMOA", "MAd226: " + e.getMessage());
            AppUtils.logError(e, "sampleStudioCodeMOA", "189");
        }
    }

    private static void onInterstitialShown(AlertDialog dialog) {}

    /**
     * Shows the dialog when the gates allow it or when force is set. The ten-minute spacing
     * applies only to non-forced calls.
     */
    private void showInterstitialNow(boolean force) {
        try {

            Context context = null;

            if(contextRef == null) return;
            if((context = contextRef.get()) == null) return;

            // Read as (initial && daily && location) || force, so force skips every gate.
            if (isInitialDelayOver() && isDailyDelayOver() && SettingsStore.isLocationActive(context) || force) {

                long currentTime = System.currentTimeMillis();

                // Queued whenever the gate passes, even when the spacing check below then skips
                // the dialog.
                scheduleRetry(1000);

                // 600000 ms is ten minutes since the last dialog shown by any instance.
                if (lastDialogTime < currentTime - (600000L) || force) {

                    lastDialogTime = currentTime;

                    PromoData.setIndex(PromoData.getIndex() + 1);
                    showPromoDialog(context, dialog -> { onInterstitialShown(dialog); });

                } else {
                    Log.d("sampleStudioCodeMOA", "Ad not loaded!");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs as soon as the dialog is visible, not on dismissal. It toggles the daily gate, takes
     * the banner down through pause, and grants the reward.
     */
    private void onRewardDialogShown(AlertDialog dialog) {
        try {

            toggleDailyDelay();
            pause();

            hostListener.onRewardEarned();

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "586"); }
    }

    private void showRewardDialog() {
        try {

            PromoData.setIndex(PromoData.getIndex() + 1);
            showPromoDialog(contextRef.get(), dialog -> { onRewardDialogShown(dialog); });

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "588"); }
    }

    private static void rewardDelay() {
        SystemClock.sleep(500);
    }

    /**
     * Runs on its own thread while the host reports running, checking every 30 seconds. Once ads
     * are eligible, it starts the ads if the view is alive and exits after that one attempt.
     * Exceptions are logged and the loop continues.
     */
    private void watchdogLoop(Context context) {
        while (hostListener.isAvailable()) {
            try {
                SystemClock.sleep(30000);
                Log.d("sampleStudioCodeMOA", "Watchdog check!");

                // Only the daily gate and location are checked here. startAds still checks the
                // three-day delay before scheduling retries.
                if (isDailyDelayOver() && SettingsStore.isLocationActive(context)) {

                    if (viewRef == null) continue;

                    View view = viewRef.get();

                    if (view != null) startAds(context);

                    // One attempt to start the ads ends the watchdog
                    break;
                }
            } catch (Exception e) {
                Log.d("sampleStudioCodeMOA", "Watchdog fail!");
            }
        }
    }

    /**
     * Sleeps 30 seconds only while this timer's binding is still the newest. A stale timer returns
     * at once.
     */
    private void rotationDelay(int targetAdCount) {
        if (targetAdCount == adCount) SystemClock.sleep(30000);
    }

    /**
     * Rebinding raises adCount and starts a fresh timer, giving a 30-second rotation while the
     * view lives. For example, a bind makes adCount 1 and starts timer 1; if a click's
     * showNextPromo binds first, adCount becomes 2 and timer 1 does nothing.
     */
    private void rotatePromo(int targetAdCount, View promotionView) {
        if (targetAdCount == adCount) {
            PromoData.setIndex(PromoData.getIndex() + 1);
            bindPromo(promotionView);
        }
    }

    private void scheduleRetry(long delayMs) {
        if (retryPending) return;
        retryPending = true;
        // The retry runs on the UI thread after the background sleep, and onRetryResult clears the
        // flag.
        AppUtils.runBackgroundThenUi(activity, () -> sleepFor(delayMs), () -> retry());
    }

    /**
     * With the gate open, it shows the banner if the view lives and, after the three-day delay,
     * queues a retry in 10 seconds. Otherwise it starts the watchdog once.
     */
    private void startAds(Context context) {
        try {

            if (isDailyDelayOver() && SettingsStore.isLocationActive(context)) {

                if (viewRef == null) return;

                View view = viewRef.get();

                if (view != null) showBanner(view);

                if (isInitialDelayOver()) scheduleRetry(10000);

            } else if (watchdogThread == null) {

                watchdogThread = new Thread(() -> watchdogLoop(context));
                watchdogThread.start();

            }
        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "115"); }
    }

    /**
     * Fills the promo row from the item at the shared index, reusing the view IDs of the dialog
     * layout. It then starts a rotation timer tied to this binding.
     */
    private void bindPromo(View promo) {

        Context context = null;

        if(contextRef == null) return;
        if((context = contextRef.get()) == null)return;

        JSONObject promoObject = PromoData.getItem(PromoData.getIndex());

        ImageView imageView = promo.findViewById(R.id.imageView);
        TextView line1 = promo.findViewById(R.id.line1);
        TextView line2 = promo.findViewById(R.id.line2);

        try {

            String imageName = PromoData.getImage(promoObject);
            imageView.setImageResource(Integer.decode(imageName));

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "229"); }

        try {

            line1.setText(PromoData.getLine1(promoObject));
            line2.setText(PromoData.getLine2(promoObject));

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "233"); }

        try {

            String backgroundValue = PromoData.getBackground(promoObject);
            Drawable background = AppCompatResources.getDrawable(context, Integer.decode(backgroundValue));
            promo.setBackground(background);

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "236"); }

        adCount++;

        // Captured by value so the timer can later tell whether a newer binding has replaced it.
        int targetAdCount = adCount;

        AppUtils.runBackgroundThenUiForView(promo, () -> rotationDelay(targetAdCount), () -> rotatePromo(targetAdCount, promo));
    }

    /**
     * A second call while initialized is ignored. The context must be both an Activity and an
     * AdManager.AdManagerCallback.
     */
    @Override
    public void initialize(Context context, View view) {
        
        try {

            if (initialized) return;

            activity = (Activity) context;

            initialized = true;

            Log.d("sampleStudioCodeMOA", "offlineAdInitialize()");

            hostListener = (AdManager.AdManagerCallback) context;
            viewRef = new WeakReference<>(view);
            contextRef = new WeakReference<>(context);

            // The 100 ms pause runs in the background, then promos load and ads start on the UI
            // side for this view.
            AppUtils.runBackgroundThenUiForView(view, () -> initDelay(), () -> loadPromos(context));

        } catch (Exception e) {
            Log.e("sampleStudioCodeMOA", "Ads init error: " + e.getMessage());
            AppUtils.logError(e, "sampleStudioCodeMOA", "106");
        }
    }

    @Override
    public void showBanner(View view) {

        // The banner is attached one second later, on the UI thread.
        Runnable runnable = () -> attachPromoBanner(view);
        AppUtils.runBackgroundThenUi(activity,
                () -> bannerDelay(),
                runnable);
    }

    /**
     * Reports a load at once, with nothing to fetch, if the context is still alive. A null
     * listener is skipped.
     */
    @Override
    public void loadRewarded(AdLoadListener listener) {
        try {

            if (rewardPending) return;

            Context context = null;

            if(contextRef == null) return;
            if((context = contextRef.get()) == null)return;

            rewardPending = true;

            try {

                    rewardPending = false;

                    Log.d("sampleStudioCodeMOA", "onRewardAdLoaded");

                    if (listener != null)
                            listener.onLoadResult(true);

            } catch (Exception e) {
                Log.e("sampleStudioCodeMOA", "MAd527: " + e.getMessage());
            }
        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOA", "459"); }
    }

    /**
     * Restores the plain layout and clears initialized so initialize may run again. It returns
     * early if the view or its containers are gone.
     */
    @Override
    public void destroy()
    {
        try {

            if(viewRef == null) return;

            View view = viewRef.get();

            if(view == null) return;

            LinearLayout adContainer = view.findViewById(R.id.adContainer);
            LinearLayout promoBox = view.findViewById(R.id.promoBox);

            if (adContainer == null || promoBox == null) return;

            adContainer.setVisibility(View.VISIBLE);

            promoBox.removeAllViews();

            initialized = false;

        } catch (Exception e) {
            Log.e("sampleStudioCodeMOA", "MAd296 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * The rewarded dialog needs nothing loaded in advance.
     */
    @Override
    public boolean isRewardedLoaded() {
        return true;
    }

    /**
     * Unlike the interstitial path, this does not include the three-day delay.
     */
    @Override
    public boolean areAdsAllowed() {
        try {

            Context context = null;

            if(contextRef == null) return false;
            if((context = (Context) contextRef.get()) == null) return false;

            return isDailyDelayOver() && SettingsStore.isLocationActive(context);

        } catch (Exception e) {
            Log.e("sampleStudioCodeMOA", "MAd623: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns before initialize, and, unless force is set, during the first three days. It posts
     * showInterstitialNow through runBackgroundThenUi with no background step.
     */
    @Override
    public void showInterstitial(boolean force) {

        if (viewRef == null) return;

        if (!isInitialDelayOver() && !force) return;

        Runnable runnable = () -> showInterstitialNow(force);
        AppUtils.runBackgroundThenUi(activity,
                        null,
                        runnable);
    }

    /**
     * The reward dialog opens after a 500 ms background pause.
     */
    @Override
    public void showRewarded() {

        Runnable runnable = () -> showRewardDialog();

        try {

            AppUtils.runBackgroundThenUi(activity,
                            () -> rewardDelay(),
                            runnable);

        } catch (Exception e) { Log.e("sampleStudioCodeMOA", "Error: " + e.getMessage()); }
    }

    @Override
    public void pause()
    {
        try {

            if(viewRef == null) return;

            View view = viewRef.get();

            if(view == null) return;

            LinearLayout adContainer = view.findViewById(R.id.adContainer);
            LinearLayout promoBox = view.findViewById(R.id.promoBox);

            if (adContainer == null || promoBox == null) return;

            // Already in the plain state with no promo and a visible container, so there is
            // nothing to undo.
            if (promoBox.getChildCount() == 0 && adContainer.getVisibility() == View.VISIBLE)
                return;

            adContainer.setVisibility(View.VISIBLE);

            promoBox.removeAllViews();

        } catch (Exception e) { e.printStackTrace(); }
    }
}
