/*
 * Drives banner, interstitial and rewarded ads through the Google Mobile Ads SDK for one activity.
 * initialize stores the activity, its callback host and weak references to the view and context,
 * then starts SDK setup on a new thread. The init callback leads to loadAds, which shows a banner
 * and schedules an interstitial when the gates pass, or else starts a watchdog that polls every 30
 * seconds until they do. Ads are gated by isDelayPassed (one day after the stored afterDelay2
 * time) and SettingsStore.isLocationActive, and unforced interstitials also by isAfterFewDays.
 * Waits go through AppUtils.runBackgroundThenUi, with a sleep as the first task and the follow-up
 * as the second.
 */
package app.ads;

import com.quaveren.weather.pocketweather.R;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.consent.ConsentManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AdMobController extends AdProvider {
	private static final String TAG = "sampleStudioCodeMAD";
	/**
	 * Starts 570000 ms (9.5 minutes) in the past. With the ten-minute gap in tryShowInterstitial,
	 * the first unforced interstitial can show about 30 seconds after the class loads. It is
	 * static, so the gap holds across controller instances.
	 */
	private static long lastShowTime = System.currentTimeMillis() - 570000;
	private Activity activity;
	/**
	 * Cast from the context in initialize, so the activity must implement
	 * AdManager.AdManagerCallback. Its isAvailable keeps the watchdog loop alive, and
	 * onRewardEarned is called after a reward.
	 */
	private AdManager.AdManagerCallback host;
	private InterstitialAd interstitialAd;
	private RewardedAd rewardedAd;
	private boolean initialized = false;
	private Thread watchdogThread = null;
	/**
	 * Weak references, so the controller does not keep the view or context alive. They stay empty
	 * until initialize, so the methods below do nothing before it. Each user calls get() and stops
	 * on null.
	 */
	private WeakReference<View> viewRef = new WeakReference<>(null);
	private WeakReference<Context> contextRef = new WeakReference<>(null);
	/**
	 * Set by scheduleInterstitial and cleared only by the listener in loadInterstitialScheduled or
	 * by its catch. While set, no second delayed load is queued.
	 */
	private boolean interstitialScheduled = false;
	/**
	 * Set while a rewarded load is in flight so that loadRewarded does not start a second one.
	 * Both load callbacks clear it.
	 */
	private boolean rewardLoading = false;

	@Override
	public void initialize(Context context, View view) {
		try {
			// Only the first call takes effect; later calls with another context or view are
			// ignored.
			if (initialized)
				return;
			// If this cast throws, initialized is still false and a later call can retry. If the
			// host cast below throws instead, initialized is already true.
			activity = (Activity) context;
			initialized = true;
			Log.d(TAG, "adInitialize()");
			host = (AdManager.AdManagerCallback) context;
			viewRef = new WeakReference<>(view);
			contextRef = new WeakReference<>(context);
			// SDK setup runs on its own thread, and its completion callback continues in
			// onInitStatus.
			new Thread(() -> initMobileAds(context)).start();
		} catch (Exception e) {
			Log.e(TAG, "Ads init error: " + e.getMessage());
			AppUtils.logError(e, TAG, "104");
		}
	}

	@Override
	public void loadRewarded(AdLoadListener listener) {
		try {
			// A load already in flight, or a rewarded ad already held, makes this call a no-op,
			// and the listener is then never called.
			if (rewardLoading)
				return;
			if (null == contextRef) return;
			Context context = contextRef.get();
			if (null == context) return;
			if (null == rewardedAd) {
				rewardLoading = true;
				RewardedAd.load(context,
						"ca-app-pub-0000000000000000/0000000003",
						buildAdRequest(context),
						new RewardedAdLoadCallback() {
							@Override
							public void onAdFailedToLoad(LoadAdError adError) {
								try {
									super.onAdFailedToLoad(adError);
									// Clearing the flag lets a later loadRewarded try again; the
									// listener, if any, gets false.
									rewardLoading = false;
									Log.d(TAG, "onAdFailedToLoad" + adError.getDomain());
									rewardedAd = null;
									if (null != listener)
										listener.onLoadResult(false);
								} catch (Exception e) {
									Log.e(TAG, "MAd516: " + e.getMessage());
								}
							}

							@Override
							public void onAdLoaded(RewardedAd ad) {
								try {
									super.onAdLoaded(ad);
									rewardLoading = false;
									Log.d(TAG, "onRewardAdLoaded");
									rewardedAd = ad;
									if (null != listener)
										listener.onLoadResult(true);
								} catch (Exception e) {
									Log.e(TAG, "MAd527: " + e.getMessage());
								}
							}
						});
			}
		} catch (Exception e) {
			Log.e(TAG, "MAd536: " + e.getMessage());
		}
	}

	@Override
	public boolean areAdsAllowed() {
		try {
			if (contextRef == null) return false;
			Context context = (Context) contextRef.get();
			if (context == null)
				return false;
			// This is the same gate that showBanner, reloadBanner and loadAds apply.
			return isDelayPassed() && SettingsStore.isLocationActive(context);
		} catch (Exception e) {
			Log.e(TAG, "MAd623: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The first call with no stored time records the current time and returns false. After that it
	 * returns true once three days (259200000 ms) have passed since that first call. Example:
	 * first seen at T, it is true from T + 259200000 onward.
	 */
	public boolean isAfterFewDays() {
		if (contextRef == null) return false;
		Context context = (Context) contextRef.get();
		if (context == null) return false;
		long afterFewDaysDelay = SettingsStore.getLong(context, "afterFewDaysDelay");
		if (0 == afterFewDaysDelay) {
			SettingsStore.putLong(context, "afterFewDaysDelay", System.currentTimeMillis());
			return false;
		} else
			return (afterFewDaysDelay + 3 * 24 * 3600000) <= System.currentTimeMillis();
	}

	/**
	 * Returns true once 24 hours (86400000 ms) have passed since afterDelay2, so a stored 0 passes
	 * at once. An exception also counts as passed.
	 */
	public boolean isDelayPassed() {
		try {
			if (contextRef == null) return false;
			Context context = (Context) contextRef.get();
			if (context == null) return false;
			long afterDelay2 = SettingsStore.getLong(context, "afterDelay2");
			// A stored time in the future is reset for the next check
			if (System.currentTimeMillis() < afterDelay2)
				SettingsStore.putLong(context, "afterDelay2", 0);
			// Compares against the value read before the reset, so a future time still gives false
			// on this call and only later calls see 0.
			return (afterDelay2 + 24 * 3600000) <= System.currentTimeMillis();
		} catch (Exception e) {
			Log.e(TAG, "MAd623: " + e.getMessage());
			return true;
		}
	}

	@Override
	public boolean isRewardedLoaded() {
		return null != rewardedAd;
	}

	@Override
	public void showRewarded() {
		try {
			// Waits half a second, then tries to show. showRewardedNow does nothing if no ad is
			// held by then.
			AppUtils.runBackgroundThenUi(activity, AdMobController::pauseHalfSecond, this::showRewardedNow);
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	@Override
	public void showBanner(View parent) {
		// Runs after the three-second pause below. It needs both R.id.ad_placeholder and
		// R.id.adContainer in the parent, and an empty container, so a banner already attached is
		// never replaced.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					LinearLayout placeholder = parent.findViewById(R.id.ad_placeholder);
					LinearLayout adContainer = parent.findViewById(R.id.adContainer);
					if (null == contextRef) return;
					Context context = contextRef.get();
					if (context == null) return;
					if (null == placeholder || null == adContainer)
						return;
					if (adContainer.getChildCount() != 0)
						return;
					if (isDelayPassed() && SettingsStore.isLocationActive(context)) {
						final AdView adView = new AdView(context);
						adView.setAdUnitId(BANNER_AD_UNIT_ID);
						adView.setAdListener(new AdListener() {
							// Records that this AdView has shown an ad once. A later failed
							// refresh then keeps the old banner instead of bringing the
							// placeholder back.
							private boolean bannerLoaded;

							@Override
							public void onAdOpened() {
								super.onAdOpened();
							}

							@Override
							public void onAdLoaded() {
								try {
									super.onAdLoaded();
									// INVISIBLE hides the placeholder but keeps its space in the
									// layout.
									placeholder.setVisibility(View.INVISIBLE);
									adContainer.setVisibility(View.VISIBLE);
									adView.setVisibility(View.VISIBLE);
									bannerLoaded = true;
								} catch (Exception e) {
									Log.e(TAG, "MAd221: " + e.getMessage());
								}
							}

							@Override
							public void onAdClosed() {
								try {
									super.onAdClosed();
									// After an opened banner closes, a fresh request is made two
									// minutes later if the daily delay has passed. The location
									// check is not repeated on this path.
									if (isDelayPassed()) {
										if (null == contextRef) return;
										Context context = contextRef.get();
										if (context == null) return;
										AppUtils.runBackgroundThenUi(activity,
												() -> pauseBeforeBannerRetry(), () -> loadBannerRequest(adView, context));
									}
								} catch (Exception e) {
									Log.e(TAG, "MAd230: " + e.getMessage());
									AppUtils.logError(e, TAG, "MAd230");
								}
							}

							private static void pauseBeforeBannerRetry() {
								SystemClock.sleep(120000);
							}

							private static void loadBannerRequest(AdView adView, Context context) {
								adView.loadAd(buildAdRequest(context));
							}

							@Override
							public void onAdFailedToLoad(LoadAdError loadAdError) {
								super.onAdFailedToLoad(loadAdError);
								try {
									if (!bannerLoaded) {
										placeholder.setVisibility(View.VISIBLE);
										adContainer.setVisibility(View.VISIBLE);
									}
									// Each failure retries after two minutes (120000 ms).
									// reloadBanner checks the gate again, so the retry chain stops
									// once ads are no longer allowed.
									AppUtils.runBackgroundThenUi(activity,
											() -> pauseBeforeBannerReload(), () -> reloadBanner(adView));
									Log.d(TAG, "" + loadAdError);
								} catch (Exception e) {
									Log.e(TAG, "MAd255: " + e.getMessage());
									AppUtils.logError(e, TAG, "MAd255");
								}
							}

							private static void pauseBeforeBannerReload() {
								SystemClock.sleep(120000);
							}

							private void reloadBanner(AdView adView) {
								if (null == contextRef) return;
								Context context = contextRef.get();
								if (context == null) return;
								if (isDelayPassed() && SettingsStore.isLocationActive(context))
									adView.loadAd(buildAdRequest(context));
							}
						});
						adContainer.removeAllViews();
						adContainer.addView(adView);
						adContainer.setVisibility(View.VISIBLE);
						AdRequest adRequest = buildAdRequest(context);
						// The SDK accepts an ad size only once per AdView, and it must be set
						// before loadAd.
						adView.setAdSize(getAdSize());
						adView.loadAd(adRequest);
					}
				} catch (Exception e) {
					Log.e(TAG, "MAd226: " + e.getMessage());
				}
			}
		};
		// The runnable starts after three seconds. If the view or context was cleared meanwhile,
		// it stops at its checks.
		AppUtils.runBackgroundThenUi(activity, AdMobController::pauseThreeSeconds, runnable);
	}

	private static void pauseThreeSeconds() {
		SystemClock.sleep(3000);
	}

	@Override
	public void showInterstitial(boolean force) {
		if (viewRef == null) return;
		View parent = viewRef.get();
		if (null == parent) return;
		// Without force, nothing is posted until three days after the first isAfterFewDays call.
		// The call passes no background task, only the UI step.
		if (isAfterFewDays() || force)
			AppUtils.runBackgroundThenUi(activity, null,
					() -> tryShowInterstitial(force));
	}

	private void tryShowInterstitial(boolean force) {
		try {
			if (null == contextRef) return;
			Context context = contextRef.get();
			if (context == null) return;
			// force bypasses all three gates; otherwise all three must hold.
			if ((isAfterFewDays() && isDelayPassed() && SettingsStore.isLocationActive(context)) || force) {
				long now = System.currentTimeMillis();
				// With no ad held, a load is scheduled one second out and this call only logs. The
				// ad can be shown on a later call.
				if (interstitialAd == null) {
					scheduleInterstitial(1000);
				}
				// An unforced show needs more than ten minutes (600000 ms) since the last one. A
				// forced show also updates lastShowTime, so it pushes back the next unforced show.
				if (null != interstitialAd && ((lastShowTime < now - (10 * 60000)) || force)) {
					lastShowTime = now;
					interstitialAd.show(activity);
				} else
					Log.d(TAG, "Ad not loaded!");
			}
		} catch (Exception e) {
			AppUtils.logError(e, TAG, "MAd378");
		}
	}

	/**
	 * Drops the banner and shows the placeholder. Because the container is empty again, showBanner
	 * can attach a new AdView later.
	 */
	@Override
	public void pause() {
		try {
			if (null == viewRef) return;
			View parent = viewRef.get();
			if (null == parent) return;
			LinearLayout placeholder = parent.findViewById(R.id.ad_placeholder);
			LinearLayout adView = parent.findViewById(R.id.adContainer);
			if (null == placeholder || null == adView)
				return;
			placeholder.setVisibility(View.VISIBLE);
			adView.removeAllViews();
		} catch (Exception e) {
			Log.e(TAG, "MAd296 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
		}
	}

	@Override
	public void destroy() {
		try {
			if (viewRef == null) return;
			View parent = viewRef.get();
			if (null == parent) return;
			LinearLayout placeholder = parent.findViewById(R.id.ad_placeholder);
			LinearLayout adView = parent.findViewById(R.id.adContainer);
			if (null == placeholder || null == adView)
				return;
			// Nothing to undo when no banner is attached and the placeholder already shows.
			if (0 == adView.getChildCount()
					&& placeholder.getVisibility() == View.VISIBLE)
				return;
			placeholder.setVisibility(View.VISIBLE);
			adView.removeAllViews();
		} catch (Exception e) {
			AppUtils.logError(e, TAG, "MAd324");
		}
	}

	private void showRewardedNow() {
		try {
			if (null == rewardedAd || null==activity)
				return;
			// A new callback is set for each show. It clears rewardedAd on show, failure or
			// dismissal, and after a failure or dismissal it reloads two minutes later.
			rewardedAd.setFullScreenContentCallback(new FullScreenAdCallback(this));
			rewardedAd.show(activity, this::onUserEarnedReward);
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	private void onUserEarnedReward(RewardItem rewardItem) {
		// Waits 300 ms, then onRewardFinished applies the reward.
		AppUtils.runBackgroundThenUi(activity,
				AdMobController::pauseBeforeReward, this::onRewardFinished);
	}

	private static void pauseBeforeReward() {
		SystemClock.sleep(300);
	}

	private void onRewardFinished() {
		try {
			// updateDelayPref normally starts a new one-day pause and destroy removes the banner,
			// so the reward hides ads right away.
			updateDelayPref();
			destroy();
			host.onRewardEarned();
			rewardedAd = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the current time when the saved time is in the past, which makes isDelayPassed false
	 * for the next 24 hours. A saved time at or after now is set to 0 instead. Example: a saved 0
	 * at time T becomes T, and ads return at T + 86400000.
	 */
	private void updateDelayPref() {
		try {
			long time = System.currentTimeMillis();
			if (contextRef == null)
				return;
			Context context = (Context) contextRef.get();
			if (context == null)
				return;
			long afterDelay2 = SettingsStore.getLong(context, "afterDelay2");
			if (afterDelay2 < time)
				SettingsStore.putLong(context, "afterDelay2", time);
			else
				SettingsStore.putLong(context, "afterDelay2", 0);
		} catch (Exception e) {
			Log.e(TAG, "MAd644: " + e.getMessage());
		}
	}

	/**
	 * Adds the npa=1 extra only when consent is non-personalized and GDPR applies. In every other
	 * case, including a consent lookup that throws, a plain request is built.
	 */
	public static AdRequest buildAdRequest(Context context) {
		try {
			if (ConsentManager.isNonPersonalized(context)
					&& ConsentManager.isGdprApplicable(context)) {
				// Non-personalized ads
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				return (new AdRequest.Builder()).addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			}
		} catch (Exception e) {
			Log.e(TAG, "Consent EEA request error: " + e.getMessage());
		}
		return (new AdRequest.Builder()).build();
	}

	private static void pauseHalfSecond() {
		SystemClock.sleep(500);
	}

	private void initMobileAds(Context context) {
		// The lambda runs when the SDK reports that setup is done.
		MobileAds.initialize(context, status -> onInitStatus(context, status));
	}

	private void onInitStatus(Context context, InitializationStatus initializationStatus) {
		try {
			Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
			for (String adapterClass : statusMap.keySet()) {
				AdapterStatus status = statusMap.get(adapterClass);
				if (null != status) {
					Log.d(TAG, String.format("Name: %s, description: %s, latency: %d", adapterClass, status.getDescription(), status.getLatency()));
				}
			}
			// With an activity held, loadAds is passed as the UI step with no background task.
			// Otherwise it runs directly on the callback's thread.
			if (null != activity)
				AppUtils.runBackgroundThenUi(activity, null,
						() -> onInitComplete(context));
			else
				loadAds(context);
		} catch (Exception e) {
			Log.e(TAG, "Ads init callback error: " + e.getMessage());
		}
	}

	private void onInitComplete(Context context) {
		loadAds(context);
	}

	/**
	 * If the gate passes, it shows the banner and, after the three-day mark, schedules an
	 * interstitial ten seconds out. Otherwise it starts the watchdog. The field is never cleared,
	 * so at most one watchdog is ever started per controller.
	 */
	private void loadAds(Context context) {
		try {
			if (isDelayPassed() && SettingsStore.isLocationActive(context)) {
				if (null == viewRef) return;
				View parent = viewRef.get();
				// A cleared view skips only the banner; the interstitial is still scheduled.
				if (null != parent)
					showBanner(parent);
				if (isAfterFewDays())
					scheduleInterstitial(10000);
			} else {
				if (null == watchdogThread) {
					watchdogThread = new Thread(() -> watchdogLoop(context));
					watchdogThread.start();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "MAd150: " + e.getMessage());
		}
	}

	/**
	 * Checks every 30 seconds while the host is available. Once the gate passes it calls loadAds
	 * and exits, even when the view is gone and nothing loads. Exceptions are logged and the loop
	 * goes on.
	 */
	private void watchdogLoop(Context context) {
		while (host.isAvailable()) {
			try {
				SystemClock.sleep(30000);
				Log.d(TAG, "Watchdog check!");
				if (isDelayPassed()
						&& SettingsStore.isLocationActive(context)) {
					if (null == viewRef) continue;
					View parent = viewRef.get();
					if (null != parent)
						loadAds(context);
					break;
				}
			} catch (Exception e) {
				Log.d(TAG, "Watchdog fail!");
			}
		}
	}

	private static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
	private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";

	private static void pauseShort() {
		SystemClock.sleep(300);
	}

	/**
	 * Returns without calling the listener when the view or context is gone or the three-day mark
	 * has not been reached. Otherwise it loads after a 300 ms pause and reports true or false
	 * through the listener.
	 */
	private void loadInterstitial(AdLoadListener listener) {
		if ( viewRef == null) return ;
		View parent = viewRef.get();
		if (null == parent) return;
		if (!isAfterFewDays()) return;
		if (contextRef == null) return ;
		Context context = contextRef.get();
		if (context == null) return;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					AdRequest adRequest = buildAdRequest(context);
					// Loads against the held activity, while the request is built from the weakly
					// held context.
					InterstitialAd.load(getActivity(AdMobController.this), INTERSTITIAL_AD_UNIT_ID,
							adRequest, new InterstitialAdLoadCallback() {
								@Override
								public void onAdFailedToLoad(LoadAdError loadAdError) {
									try {
										super.onAdFailedToLoad(loadAdError);
										interstitialAd = null;
										ResponseInfo responseInfo = loadAdError.getResponseInfo();
										String ids = null == responseInfo ? "<null>" : responseInfo.toString();
										Log.d(TAG, String.format("onAdFailedToLoad: (%s)", loadAdError + " \n " + ids));
										listener.onLoadResult(false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onAdLoaded(InterstitialAd ad) {
									try {
										super.onAdLoaded(ad);
										interstitialAd = ad;

										ResponseInfo responseInfo = interstitialAd.getResponseInfo();
										try {
											Log.d(TAG, "RespId: " + responseInfo.getResponseId() + "; mediation:" + responseInfo.getMediationAdapterClassName());
											List<AdapterResponseInfo> responseInfoList = responseInfo.getAdapterResponses();
											for (AdapterResponseInfo info : responseInfoList) {
												Log.d(TAG, " " + info.toString());
											}
										} catch (Exception e) {
											AppUtils.logError(e, TAG, "415");
										}

										// An InterstitialAd can be shown only once, so the
										// callback drops it as soon as it shows.
										interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
											@Override
											public void onAdShowedFullScreenContent() {
												// Cleared before delayLoad, because
												// scheduleInterstitial skips scheduling while an ad
												// is held. The next load comes three minutes (180000
												// ms) later.
												interstitialAd = null;
												delayLoad(AdMobController.this, 180000);
												Log.d(TAG, "The ad was shown.");
											}

											@Override
											public void onAdFailedToShowFullScreenContent(AdError adError) {
												Log.d(TAG, "The ad failed to show.");
											}

											@Override
											public void onAdDismissedFullScreenContent() {
												Log.d(TAG, "The ad was dismissed.");
											}
										});
										interstitialAd.setOnPaidEventListener(value -> logValue(value));
										listener.onLoadResult(true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								private static void logValue(AdValue value) {
									Log.d(TAG, "value: " + value);
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		AppUtils.runBackgroundThenUi(activity, AdMobController::pauseShort, runnable);
	}

	/**
	 * The width in dp is pixels divided by density, truncated. Example: 1080 px at density 2.75
	 * gives 392 dp, which is passed to the SDK for an anchored adaptive banner in the current
	 * orientation.
	 */
	private AdSize getAdSize() {
		// Determine the screen width to use for the ad width.
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}

	/**
	 * Package-level static accessors to the private fields. FullScreenAdCallback uses setRewarded
	 * and getActivity.
	 */
	static InterstitialAd getInterstitial(AdMobController ads) {
		return ads.interstitialAd;
	}

	static void setRewardLoading(AdMobController ads, boolean loading) {
		ads.rewardLoading = loading;
	}

	static void setInterstitial(AdMobController ads, InterstitialAd ad) {
		ads.interstitialAd = ad;
	}

	/**
	 * Does nothing when an ad is held or a load is already pending; otherwise it sleeps delay ms,
	 * then loads. The delays used are 1000 from tryShowInterstitial, 10000 from loadAds, 60000
	 * after a failed load and 180000 after a show.
	 */
	private void scheduleInterstitial(long delay) {
		if (null == interstitialAd && !interstitialScheduled) {
			interstitialScheduled = true;
			AppUtils.runBackgroundThenUi(activity, () -> AdMobController.sleepFor(delay), this::loadInterstitialScheduled);
		}
	}

	private static void sleepFor(long delay) {
		SystemClock.sleep(delay);
	}

	/**
	 * A failed load clears the pending flag and schedules another try in a minute, so failures
	 * keep retrying each minute.
	 */
	private void loadInterstitialScheduled() {
		try {
			loadInterstitial(success -> {
				interstitialScheduled = false;
				if (!success)
					scheduleInterstitial(60000);
			});
		} catch (Exception e) {
			interstitialScheduled = false;
		}
	}

	static void setRewarded(AdMobController ads, RewardedAd ad) {
		ads.rewardedAd = ad;
	}

	static Activity getActivity(AdMobController ads) {
		return ads.activity;
	}

	static WeakReference getContextRef(AdMobController ads) {
		return ads.contextRef;
	}

	static AdSize adSizeOf(AdMobController ads) {
		return ads.getAdSize();
	}

	static void delayLoad(AdMobController ads, long l) {
		ads.scheduleInterstitial(l);
	}
}
