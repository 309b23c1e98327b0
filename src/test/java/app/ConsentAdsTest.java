/*
 * Robolectric tests that launch MainActivity through the package's launch intent and check several
 * flows: consent prompting, which ad source fills the screen, the timed ad-free window,
 * interstitial pacing, the one-time tutorial, the rate dialog and the drawer links. Each test
 * seeds the default shared preferences or the locale before launching. It then reads back
 * preferences, the texts shown in the ad container, the dialogs Robolectric has recorded and the
 * intents the activity started. setUp pins the default locale to US and starts AppHost's server,
 * and tearDown restores the locale captured before the test.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;
import com.quaveren.weather.pocketweather.AppHost;
import com.quaveren.weather.pocketweather.MainActivity;
import com.quaveren.weather.pocketweather.R;
import com.quaveren.weather.pocketweather.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ads.AdMobController;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/** J13-J17: consent, ads, the 24 h ad-free reward, tutorial, rate dialog and drawer links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.DeviceClock.class)
public class ConsentAdsTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), used to back-date stored
     * timestamps.
     */
    private static final long DAY = 86400000L;
    /**
     * Captured in setUp so tearDown can put it back, because several tests switch the default
     * locale to pick a consent region.
     */
    private Locale saved;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // The default shared preferences hold the consent flags, the consent re-prompt counters
        // and the ad timestamps that the tests seed and read.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    /**
     * Starts the activity from the package's launch intent, runs it through setup, then lets
     * AppHost run for 5000 before returning. Each call creates a new instance alongside any
     * earlier one, and heldBackAdsStartWhenTheAdFreeDayEnds relies on that to keep two activities
     * alive.
     */
    private MainActivity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AppHost.run(5000);
        return a;
    }

    /**
     * Fires a drawer menu item by id, as a tap would, then runs the app for 2500 so the resulting
     * screen change, dialog or started intent is in place before the caller checks it.
     */
    private static void drawer(MainActivity a, int id) throws Exception {
        ((NavigationView) a.findViewById(R.id.nav_view_main)).getMenu().performIdentifierAction(id, 0);
        AppHost.run(2500);
    }

    /**
     * In these tests "[Ad]" means one banner, "[]" means nothing shown, and the promo case yields
     * two texts.
     */
    private static List<String> adTexts(MainActivity a) {
        return AppHost.shownTexts(a.findViewById(R.id.ad_container));
    }

    /**
     * An older dialog that has already been dismissed reads as null, so tests can assert that no
     * dialog is currently up.
     */
    private static Dialog shownAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Handles both the framework and the androidx AlertDialog. Any other dialog type fails with
     * ClassCastException.
     */
    private static void click(Dialog d, int which) {
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
    }

    /** What the activity started since the last call: component class names and data URIs. */
    private static List<String> started(MainActivity a) {
        // Drains Robolectric's queue of started intents, so each call returns only the starts made
        // since the previous call.
        List<String> out = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null)
            out.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString());
        return out;
    }

    /** Full-screen ads (interstitial or rewarded stand-in) shown so far. */
    private static int fullScreenAds() {
        // Counts dialogs that are not framework AlertDialogs and show a "Close" text. ShadowDialog
        // keeps every dialog shown in the test, so the count is cumulative and only ever grows.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (!(d instanceof AlertDialog) && AppHost.shownTexts(d.getWindow().getDecorView()).contains("Close")) n++;
        return n;
    }

    /** J13 + J14: where GDPR applies the form asks; a refusal gives the own promos, consent real ads. */
    @Test
    public void consentChoiceSelectsAdProvider() throws Exception {
        // Under the German locale the launch is expected to open the consent form. A refusal
        // through the negative button must set NonPersonalizedKey, fill promoBox and give two
        // texts in the ad container.
        Locale.setDefault(Locale.GERMANY);
        MainActivity a = launch();
        Dialog form = shownAlert();
        assertNotNull(form);
        click(form, Dialog.BUTTON_NEGATIVE);
        AppHost.run(3000);
        assertTrue(prefs.getBoolean("NonPersonalizedKey", false));
        assertTrue(((ViewGroup) a.findViewById(R.id.promoBox)).getChildCount() > 0);
        assertEquals(adTexts(a).toString(), 2, adTexts(a).size());
        // Moves to another drawer screen first, then checks that the consent entry stays visible
        // in the menu so the choice can be changed later.
        drawer(a, R.id.nav_redeem);
        NavigationView nav = a.findViewById(R.id.nav_view_main);
        assertTrue(nav.getMenu().findItem(R.id.nav_consent_menu).isVisible());

        drawer(a, R.id.nav_consent_menu);
        form = shownAlert();
        assertNotNull(form);
        // Accepting through the positive button must flip NonPersonalizedKey to false and swap the
        // promos for a single banner.
        click(form, Dialog.BUTTON_POSITIVE);
        AppHost.run(5000);
        assertFalse(prefs.getBoolean("NonPersonalizedKey", true));
        assertEquals("[Ad]", adTexts(a).toString());
    }

    /** Re-prompt rule: without consent the form returns only after more than 5 checks and a week. */
    @Test
    public void refusedConsentIsAskedAgainAfterAWeekAndFiveChecks() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        String none = "0000000000";
        // Seeds a stored refusal: the region flag is set to 1, the value in none is stored for
        // both purpose fields, and the check count is at 5.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", none)
                .putString("IABTCF_PurposeLegitimateInterests", none)
                .putLong("ConfCountLastConsent", 5)
                .putLong("ConfEpochLastConsent", System.currentTimeMillis() - 6 * DAY).apply();
        // With the last prompt 6 days back, the launch shows no form but still raises the count
        // from 5 to 6, so each launch counts as one check.
        launch();
        assertNull("within the week", shownAlert());
        assertEquals(6, prefs.getLong("ConfCountLastConsent", 0));

        // Same count of 5 but 8 days back: the form is expected to return, and the count to be
        // reset to 0.
        prefs.edit().putLong("ConfCountLastConsent", 5)
                .putLong("ConfEpochLastConsent", System.currentTimeMillis() - 8 * DAY).apply();
        launch();
        assertNotNull("after a week", shownAlert());
        assertEquals(0, prefs.getLong("ConfCountLastConsent", -1));
    }

    /** A consent form that fails to load still ends the flow: the flags follow the stored consent and ads start. */
    @Test
    @Config(instrumentedPackages = "com.google.android.ump", shadows = FormFails.class)
    public void consentFormLoadFailureStillStartsAds() throws Exception {
        // With FormFails active, the form never appears. The test still expects the
        // non-personalized flag and the promos, so a load failure must not stop ads.
        Locale.setDefault(Locale.GERMANY);
        MainActivity a = launch();
        assertNull(shownAlert());
        assertTrue(prefs.getBoolean("NonPersonalizedKey", false));
        assertTrue(((ViewGroup) a.findViewById(R.id.promoBox)).getChildCount() > 0);
    }

    @Implements(UserMessagingPlatform.class)
    public static class FormFails {
        @Implementation
        protected static void loadConsentForm(Context context, UserMessagingPlatform.OnConsentFormLoadSuccessListener onSuccess,
                UserMessagingPlatform.OnConsentFormLoadFailureListener onFailure) {
            onFailure.onConsentFormLoadFailure(new FormError());
        }
    }

    /** J15: drawer "Remove ads" -> rewarded ad -> no banner for 24 h, then the app goes back to the forecast screen. */
    @Test
    public void rewardedAdRemovesAdsForADay() throws Exception {
        MainActivity a = launch();
        assertEquals("[Ad]", adTexts(a).toString());
        drawer(a, R.id.nav_share);
        // On the screen opened by nav_share, retryGetWeatherButton starts the rewarded ad, so it
        // must be enabled before the click.
        View watch = a.findViewById(R.id.retryGetWeatherButton);
        assertTrue(watch.isEnabled());
        watch.performClick();
        AppHost.run(2000);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.shownTexts(ad.getWindow().getDecorView()).contains("Ad"));
        // Dismissing the ad dialog ends the reward. afterDelay2 must then hold a time within 60000
        // of now, and the banner must be gone.
        ad.dismiss();
        AppHost.run(3000);
        long start = prefs.getLong("afterDelay2", 0);
        assertTrue(Math.abs(System.currentTimeMillis() - start) < 60000);
        assertEquals("[]", adTexts(a).toString());
    }

    /** The 24 h ad-free window: 23 h after the reward no banner, 25 h after it the banner is back. */
    @Test
    public void adFreeWindowLastsOneDay() throws Exception {
        // 23 h is 82800000, below DAY, so the window is still open. 25 h is 90000000, above DAY,
        // so the banner returns.
        prefs.edit().putLong("afterDelay2", System.currentTimeMillis() - 23 * 3600000L).apply();
        assertEquals("[]", adTexts(launch()).toString());
        prefs.edit().putLong("afterDelay2", System.currentTimeMillis() - 25 * 3600000L).apply();
        assertEquals("[Ad]", adTexts(launch()).toString());
    }

    /** Ads held back at start come back from the running watchdog once the ad-free day has ended, with either provider. */
    @Test
    public void heldBackAdsStartWhenTheAdFreeDayEnds() throws Exception {
        // The first activity, under the US locale, gets the banner held back. The second, under
        // the German locale with a stored refusal dated now (so no re-prompt), gets its promos
        // held back.
        prefs.edit().putLong("afterDelay2", System.currentTimeMillis() - 23 * 3600000L).apply();
        MainActivity real = launch();
        Locale.setDefault(Locale.GERMANY);
        String none = "0000000000";
        prefs.edit().putString("IABTCF_PurposeConsents", none).putString("IABTCF_PurposeLegitimateInterests", none)
                .putLong("ConfEpochLastConsent", System.currentTimeMillis()).apply();
        ViewGroup promos = launch().findViewById(R.id.promoBox);
        assertEquals("[]", adTexts(real).toString());
        assertEquals(0, promos.getChildCount());
        // Ending the window only in preferences and then running 36000 checks that the activities
        // already running notice the change by themselves, for both providers.
        prefs.edit().putLong("afterDelay2", System.currentTimeMillis() - 25 * 3600000L).apply();
        AppHost.run(36000);
        assertEquals("[Ad]", adTexts(real).toString());
        assertTrue(promos.getChildCount() > 0);
    }

    /** Interstitials on fragment changes: only 3 days after first use, and at most one per 10 minutes. */
    @Test
    public void interstitialTimingRule() throws Exception {
        // Sets the private static lastShowTime by reflection to 11 minutes ago, so the 10-minute
        // gap cannot be what blocks the first interstitial.
        Field last = AdMobController.class.getDeclaredField("lastShowTime");
        last.setAccessible(true);
        last.setLong(null, System.currentTimeMillis() - 11 * 60000L);
        // First use one day back: two fragment changes must show no full-screen ad.
        prefs.edit().putLong("afterFewDaysDelay", System.currentTimeMillis() - DAY).apply();
        MainActivity a = launch();
        drawer(a, R.id.nav_redeem);
        drawer(a, R.id.nav_manage_offers);
        assertEquals("first days", 0, fullScreenAds());

        // First use 4 days back: the next two changes give exactly one ad. A third change right
        // after still leaves the count at 1, because the last show is now less than 10 minutes
        // old.
        prefs.edit().putLong("afterFewDaysDelay", System.currentTimeMillis() - 4 * DAY).apply();
        drawer(a, R.id.nav_redeem);
        drawer(a, R.id.nav_manage_offers);
        assertEquals(1, fullScreenAds());
        drawer(a, R.id.nav_redeem);
        assertEquals("10-minute gap", 1, fullScreenAds());
    }

    /** J16: the tutorial opens once, the first time a forecast is shown. */
    @Test
    public void tutorialShownOnce() throws Exception {
        // Frames are paused and the app is driven with runLive. A saved location gives the
        // activity a forecast to show, which is what triggers the tutorial.
        ShadowChoreographer.setPaused(true);
        AppHost.saveLocation("Paris", 48.8566, 2.3522);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        List<String> opened = new ArrayList<>();
        // Polls up to 40 × 500 and stops as soon as the tutorial start is seen.
        for (int i = 0; i < 40 && !opened.contains(TutorialActivity.class.getName()); i++) {
            AppHost.runLive(500);
            opened.addAll(started(a));
        }
        assertTrue(opened.toString(), opened.contains(TutorialActivity.class.getName()));
        // A second launch, given 8000 of run time, must not start the tutorial again.
        a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AppHost.runLive(8000);
        assertFalse(started(a).contains(TutorialActivity.class.getName()));
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Three taps on next are expected to finish the tutorial.
        for (int i = 0; i < 3; i++) t.findViewById(R.id.nextButton).performClick();
        assertTrue(t.isFinishing());
    }

    /** J17: the rate dialog after 10 uses and 10 days; "Rate now" opens the store and ends it. */
    @Test
    public void rateDialogAfterTenUsesAndTenDays() throws Exception {
        // The rate counters live in their own "MainActivityData" preferences (mode 0 is
        // MODE_PRIVATE).
        SharedPreferences rate = app.getSharedPreferences("MainActivityData", 0);
        rate.edit().putInt("rateNumber", 10).putLong("rateTimer", System.currentTimeMillis() - 9 * DAY).apply();
        launch();
        assertNull("9 days", shownAlert());
        // 9 uses with 11 days passes one threshold but not the other. The third launch, with
        // nothing reseeded, must show the dialog, so the launch before it is expected to have
        // raised the use count.
        rate.edit().putInt("rateNumber", 9).putLong("rateTimer", System.currentTimeMillis() - 11 * DAY).apply();
        launch();
        assertNull("9 uses", shownAlert());
        MainActivity a = launch();
        Dialog d = shownAlert();
        assertTrue(AppHost.shownTexts(d.getWindow().getDecorView()).contains("Rate Pocket Weather"));
        click(d, Dialog.BUTTON_POSITIVE);
        AppHost.run(500);
        // "Rate now" must open the store URI for this package and set rateDone.
        assertTrue(started(a).contains("market://details?id=" + app.getPackageName()));
        assertTrue(rate.getBoolean("rateDone", false));
    }

    /** J17 drawer links, and the fallback alert when no store app is there. */
    @Test
    public void drawerLinksOpenTheirIntents() throws Exception {
        MainActivity a = launch();
        // Called only to drain the intents started during launch, so each getNextStartedActivity
        // below returns the one fired by the drawer item.
        started(a);
        String[] expected = {"market://details?id=" + app.getPackageName(),
                "market://developer?id=ExampleDeveloper", "https://www.website.example/android/weather/app/"};
        // Ids match the expected URIs by index.
        int[] ids = {R.id.nav_rate, R.id.nav_misc, R.id.nav_submit_code};
        for (int i = 0; i < ids.length; i++) {
            drawer(a, ids[i]);
            assertEquals(expected[i], shadowOf(a).getNextStartedActivity().getDataString());
        }
        drawer(a, R.id.nav_send_feedback);
        // Feedback starts a chooser. The wrapped EXTRA_INTENT holds the SENDTO mail intent with a
        // mailto URI and a subject.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:feedback%40mail.example?subject="));

        // With checkActivities on, starting an intent that nothing resolves throws. That sends
        // nav_rate down its fallback path, which shows the alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawer(a, R.id.nav_rate);
        Dialog d = shownAlert();
        assertTrue(AppHost.shownTexts(d.getWindow().getDecorView()).contains("The store app could not be opened ;("));
    }
}
