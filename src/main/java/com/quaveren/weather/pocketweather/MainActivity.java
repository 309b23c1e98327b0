/*
 * Runs the app's main screen: a toolbar, a navigation drawer that lists stored forecast locations,
 * and a content area whose fragment only replaceFragment swaps. Fragments call back through the
 * BaseFragment.ViewController methods, many of which pass AppUtils.runBackgroundThenUi a first
 * task (often a SystemClock pause or fragment creation) and a second task that changes views or
 * dialogs. Every fragment change reloads the drawer list and may request an interstitial, and
 * showForecast alternates between two cached WeatherFragment instances kept in a static list.
 * Consent, banner and rewarded ads run through ConsentManager and AdManager, and the consent
 * answer and the drawer state decide when ads start and stop. The static flags active and resumed
 * are shared with a loop that onCreate starts; every 30 seconds it checks for stacked
 * WeatherFragments, until onDestroy clears active.
 */
package com.quaveren.weather.pocketweather;

import app.ads.AdManager;
import app.ads.AdProvider;
import app.ads.AppUtils;
import app.ads.SettingsStore;

import app.consent.ConsentCallback;
import app.consent.ConsentManager;

import app.locationpicker.BaseFragment;
import app.locationpicker.ForecastDetailFragment;
import app.locationpicker.FragmentFactory;
import app.locationpicker.ItemListFragment;
import app.locationpicker.RetryFragment;
import app.locationpicker.UnitsFragment;
import app.locationpicker.WebViewFragment;
import app.locationpicker.WeatherFragment;
import app.locationpicker.WeatherSettingsFragment;

import app.weather.ForecastLocation;
import app.weather.WeatherService;

import activitybinding.ActivityBinder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quaveren.weather.pocketweather.notifications.EventReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements three callback interfaces: drawer item selection, the ViewController methods that
 * fragments call, and AdManager.AdManagerCallback. Part of the state lives in static fields, so it
 * outlasts a single instance until onDestroy clears it.
 */
public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener,
        BaseFragment.ViewController,
        AdManager.AdManagerCallback
{
    /**
     * Static. onCreate sets it true and onDestroy sets it false. isAvailable returns it, and both
     * runAdMonitor's loop and checkFragmentState read it, so the loop stops once onDestroy has
     * run.
     */
    private static boolean active;
    /**
     * Static raw list of the database ids of locations whose stale-data alert has been shown.
     * maybeCheckLocation skips any id found here, and onDestroy empties the list so alerts can
     * appear again in the next instance. Ids are stored boxed, so contains compares them by value.
     */
    private static final ArrayList shownLocationIds = new ArrayList();
    /**
     * One AdManager per instance serves banner, interstitial and rewarded ads. Consent answers,
     * the drawer state, disableAds and enableAds call its initialize, showBanner and destroy.
     */
    private final AdManager adManager = new AdManager();
    private boolean noLocations = false;
    /**
     * Guard against a second consent dialog. showConsentDialog sets it before its pause,
     * startConsentFlow checks it, and onConsentResult clears it whichever answer arrives.
     */
    private boolean consentInitialized = false;
    /**
     * Counts the answers coming back from the drawer's consent item. Each tap on the item resets
     * it to 0, so onConsentMenuRun ignores the first answer and handles every later one.
     */
    private int consentMenuRuns = 0;
    /**
     * 0 means the stored flag has not been read yet. 1 means the stored flag said the tutorial was
     * not seen. 2 means it was seen or has been opened by this instance. showTutorialOnce fills it
     * on first use, so SettingsStore is read only once per instance.
     */
    private int tutorialState = 0;
    /**
     * Set by askNotificationPermission on API 33 and up, together with the denied action below.
     * onPermissionResult runs one of them when the launcher reports back, and onDestroy clears
     * both.
     */
    private Runnable permissionGrantedAction = null;
    private Runnable permissionDeniedAction = null;
    /**
     * Created in onCreate. onDestroy calls attach on it once and then drops the reference.
     */
    private ActivityBinder activityBinder;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    /**
     * Single dialog slot. showMessageDialog and setDialog dismiss the held dialog before storing a
     * new one, so at most one dialog tracked here is showing. onDetachedFromWindow dismisses it as
     * well.
     */
    private AlertDialog dialog;
    private Toolbar toolbar;
    private LinearLayout locationContainer;
    private Menu optionsMenu;
    /**
     * Static. True between onResume and onPause, and checkFragmentState acts only while it is
     * true.
     */
    private static boolean resumed;
    /**
     * Tracks the slide animation, not the view's visibility. hideToolbar and showToolbarAnimated
     * flip it, setToolbarShown leaves it alone, and isToolbarShown returns it.
     */
    private boolean toolbarVisible = true;
    /**
     * A field initializer runs at construction, before onCreate, so the launcher is registered
     * early enough for the Activity Result API. Its answer goes to onPermissionResult.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        isGranted -> onPermissionResult(isGranted)
    );
    /**
     * These one-element arrays let lambdas passed to runBackgroundThenUi create a fragment in the
     * first task and show it in the second. ensureMainFragment, prepareLocationFragment and
     * ensureHelpFragment fill them on first use, so one instance is reused until onDestroy nulls
     * them.
     */
    private final WeatherSettingsFragment[] mainFragmentHolder = new WeatherSettingsFragment[1];
    private final BaseFragment[] locationFragmentHolder = new BaseFragment[1];
    private final BaseFragment[] helpFragmentHolder = new BaseFragment[1];
    /**
     * Static list of at most two WeatherFragment instances that showForecast alternates between.
     * Because it is static, it survives a change of activity instance until onDestroy clears it.
     */
    private static final ArrayList fragmentStack = new ArrayList();

    /**
     * Slides the toolbar up by its own height so it leaves the screen above the top edge. The flag
     * changes at once, not when the animation ends. Any exception, for example from a null
     * toolbar, is logged.
     */
    private void hideToolbar() {
        try {
            toolbar.animate()
                .translationY(-toolbar.getHeight())
                .setInterpolator(new AccelerateInterpolator(1));
            toolbarVisible = false;
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","789");
        }
    }

    /**
     * Handler for the stale-data alert's ignore button. It does nothing, so the button only closes
     * the dialog, as AlertDialog buttons do by default.
     */
    private static void onIgnoreClick(
        final DialogInterface dialogInterface,
        final int i
    )
    {
    }

    /**
     * Runs as the first task of loadLocationList. It waits 300 ms, then fills the shared list with
     * every stored location, and buildLocationViews reads that list afterwards.
     */
    private void loadLocations(final ArrayList list)
    {
        SystemClock.sleep(300);
        list.addAll(ForecastLocation.loadAll(this));
    }

    /**
     * Shows the built alert and passes it to showAlertDialog so it becomes the tracked dialog. It
     * then records the location id, so maybeCheckLocation does not alert for that location again
     * until onDestroy clears the list.
     */
    private void showLocationAlert(
        final AlertDialog.Builder builder,
        final ForecastLocation loc
    ) {
        final AlertDialog dialog = builder.show();
        this.showAlertDialog(dialog);
        MainActivity.shownLocationIds.add(loc.getDatabaseId());
    }

    /**
     * A tap on a drawer row opens that location's forecast with no back stack entry, animated in
     * the forward direction, and then closes the drawer. showForecast clears the whole back stack
     * before it shows the forecast.
     */
    private void onLocationClicked(
        final long locationId,
        final View view)
    {
        showForecast(
            false,
            true,
            locationId,
            true
        );
        drawerLayout.closeDrawers();
    }

    /**
     * Builds an alert only when WeatherService.fetchForecastDates() returns an empty list and the
     * location's last update is more than one day old.
     */
    private void checkLocationAlert(final ForecastLocation loc)
    {
        if (WeatherService.fetchForecastDates().isEmpty()) {
            boolean needUpdate;
            // Last update plus one day, in seconds
            final long lastUpdate = ForecastLocation.parseUpdateTime(loc.getLastUpdate()) + 86400L;
            // Example: a last update parsed as 1,000,000 s gives 1,086,400. With a current time of
            // 1,100,000 s that point has passed and the alert is built. At 1,050,000 s nothing
            // happens.
            needUpdate = lastUpdate < System.currentTimeMillis() / 1000;
            if (needUpdate) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(loc.getName());
                builder.setMessage(getString(R.string.ANA_DMSG));
                builder.setPositiveButton(
                    getString(R.string.ALERT_DISMISS),
                    (
                        dialog,
                        id) -> onDismissClick(dialog, id)
                );
                builder.setNegativeButton(
                    getString(R.string.ALERT_IGNORE),
                    (
                        dialog,
                        id) -> onIgnoreClick(dialog, id)
                );
                // maybeCheckLocation passes this method to runBackgroundThenUi as a first task, so
                // the builder is shown from a second task of its own.
                AppUtils.runBackgroundThenUi(
                    this,
                    null,
                    () -> this.showLocationAlert(builder, loc)
                );
            }
        }
    }

    /**
     * Replaces every row in the drawer's location container with the views from
     * buildLocationViews, and an empty list leaves the container empty. The container is looked up
     * again whenever the field is null. Afterwards the consent item's visibility is refreshed.
     */
    private void showLocationViews(final ArrayList list)
    {
        try {
            if (this.locationContainer == null) {
                this.locationContainer = this.navigationView.findViewById(R.id.loc_drawer);
            }
            final LinearLayout container = this.locationContainer;
            container.removeAllViews();
            if (!list.isEmpty()) {
                for (final Object aList : list) {
                    View view = (View)aList;
                    container.addView(view);
                }
            }
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","218");
        }
        this.scheduleConsentMenuUpdate();
    }

    /**
     * Skips locations whose alert has already been shown. For any other location,
     * checkLocationAlert is wrapped in a Thread object and passed as the first task, with no
     * second task.
     */
    private void maybeCheckLocation(final ForecastLocation loc)
    {
        if (!MainActivity.shownLocationIds.contains(loc.getDatabaseId())) {
            AppUtils.runBackgroundThenUi(
                this,
                new Thread(() -> checkLocationAlert(loc)),
                null
            );
        }
    }

    /**
     * Inflates one drawer_item row per location, fills in its name and coordinates, and wires it
     * to open that location. A row that throws is logged and left out while the other rows still
     * appear. showLocationViews shows the finished list as a second task.
     */
    private void buildLocationViews(final ArrayList list)
    {
        try {
            final ArrayList viewList = new ArrayList();
            final Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                final ForecastLocation loc = (ForecastLocation)iterator.next();
                try {
                    final LayoutInflater inflater = LayoutInflater.from(this);
                    final View view = inflater.inflate(R.layout.drawer_item,null,false);
                    final TextView locationName = view.findViewById(R.id.location_name);
                    final TextView latlongBox = view.findViewById(R.id.latlong_box);
                    locationName.setText(loc.getName());
                    // Coordinates are stored in millionths of a degree, so dividing by 1E06 gives
                    // degrees, which are rounded to two places. Example: latitudeE6 12345678 and
                    // longitudeE6 -4500000 give (12.35; -4.50). In locales that print a decimal
                    // comma, the semicolon still separates the two numbers, as in (12,35; -4,50).
                    latlongBox.setText(
                        String.format(
                            Locale.getDefault(),
                            "(%.2f; %.2f)",
                            loc.getLatitudeE6() / 1E06,
                            loc.getLongitudeE6() / 1E06
                        )
                    );
                    // The id is read once here, and the click lambda captures this value.
                    final long locationId = loc.getDatabaseId();
                    view.setOnClickListener(
                        v -> this.onLocationClicked(locationId, v)
                    );
                    viewList.add(view);
                }
                catch (Exception e) {
                    AppUtils.logError(e,"quaveRenCodeMA","212");
                }
            }
            AppUtils.runBackgroundThenUi(
                this,
                null,
                () -> this.showLocationViews(viewList)
            );
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","222");
        }
    }

    /**
     * First task before the consent dialog is offered again after a decline.
     */
    private static void pauseThirtySeconds()
    {
        SystemClock.sleep(30000);
    }

    /**
     * Launcher callback. It shows a granted or denied Snackbar message and then runs the matching
     * action stored by askNotificationPermission, if there is one. granted is unboxed, so the
     * launcher has to deliver a non-null Boolean.
     */
    private void onPermissionResult(final Boolean granted)
    {
        if (granted) {
            final String msg = this.getString(R.string.permission_granted);
            this.showMessage(msg);
            if (permissionGrantedAction != null) {
                permissionGrantedAction.run();
            }
        }
        else {
            final String msg = this.getString(R.string.permission_denied);
            this.showMessage(msg);
            if (permissionDeniedAction != null) {
                permissionDeniedAction.run();
            }
        }
    }

    /**
     * ConsentManager calls this with the user's answer, and the guard is cleared for either
     * answer. Acceptance initializes the ad view. A decline waits 30 s and calls startConsentFlow,
     * which opens the dialog again because the guard is now false. So each decline leads to
     * another offer about 31 s later, for as long as toolbar is non-null.
     */
    private void onConsentResult(final boolean hasAccepted)
    {
        try {
            final String TAG = "quaveRenCodeMA";
            Log.d(TAG, "Consent initialized: " + hasAccepted);
            consentInitialized = false;
            if (hasAccepted) {
                AppUtils.runBackgroundThenUi(
                    this,
                    null,
                    () -> this.refreshAdView()
                );
            }
            else {
                AppUtils.runBackgroundThenUi(
                    this,
                    () -> pauseThirtySeconds(),
                        () -> startConsentFlow()
                );
            }
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","307");
        }
    }

    /**
     * Builds a dialog with a title, a message and one dismiss button whose handler does nothing.
     * The dialog tracked before is dismissed, then the new one is shown and stored.
     */
    private void showMessageDialog(
        final Context context,
        final String text,
        final String message)
    {
        try {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(text);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(
                context.getString(R.string.ALERT_DISMISS),
                (
                    dialog,
                    id) -> onOkClick(dialog, id)
            );
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.dialog = alertDialogBuilder.show();
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","532");
        }
    }

    /**
     * Chooses what back does from the back stack count and the last entry of getFragments. If a
     * WeatherFragment is on top, one entry is popped and the activity finishes. If no locations
     * are stored and there is one entry (the settings screen opened on a first start), the
     * activity finishes. Otherwise one entry is popped and the drawer list reloads.
     */
    private void handleBackPress()
    {
        try {
            final FragmentManager fm = this.getSupportFragmentManager();
            final int backStackCount = fm.getBackStackEntryCount();
            if (backStackCount > 0) {
                List frags = fm.getFragments();
                // The last element of getFragments is taken as the fragment on screen.
                final Fragment frag = (Fragment)frags.get(frags.size() - 1);
                if (frag instanceof WeatherFragment) {
                    fm.popBackStack();
                    this.finish();
                }
                else if (ForecastLocation.countRows(this) <= 0 && backStackCount <= 1) {
                    this.finish();
                }
                else {
                    fm.popBackStack();
                    this.loadLocationList();
                }
            }
            else if (backStackCount == 0) {
                this.finish();
            }
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","426");
        }
    }

    /**
     * Nothing here calls the ConsentManager after constructing it. The callback passes its answer
     * on to onConsentResult.
     */
    private void showConsentDialog()
    {
        try {
            final ConsentCallback callback = (
                hasAccepted) -> onConsentResult(hasAccepted);
            // The guard is set before the 1300 ms pause. Calls from onResume or startConsent arriving
            // during the pause do not open a second consent dialog.
            consentInitialized = true;
            SystemClock.sleep(1300);
            new ConsentManager(this, callback);
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","268");
        }
    }

    /**
     * Creates the WeatherSettingsFragment once per instance, and later calls reuse it until
     * onDestroy nulls the holder.
     */
    private void ensureMainFragment()
    {
        if (mainFragmentHolder[0] == null) {
            mainFragmentHolder[0] = new WeatherSettingsFragment();
        }
    }

    /**
     * Initializes the ad manager against the ad_container view. onConsentResult reaches it when
     * the user accepts.
     */
    private void refreshAdView() {
        adManager.initialize(this, findViewById(R.id.ad_container));
    }

    private void setMainFragmentVisibility(
        final boolean addToBackStack,
        final boolean animate
    ) {
        this.showFragmentWithAnimation(
            mainFragmentHolder[0],
            addToBackStack,
            animate
        );
    }

    /**
     * Counterpart of hideToolbar. It slides the toolbar back to translation 0 with deceleration
     * and marks it shown at once.
     */
    private void showToolbarAnimated() {
        try {
            toolbar.animate()
                .translationY(0).setInterpolator(new DecelerateInterpolator(1));
            toolbarVisible = true;
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","799");
        }
    }

    /**
     * Fills the one-element array passed on by showWarningSettings. Unlike the cached fragments, a
     * new UnitsFragment is made on every call.
     */
    private static void createWarningSettingsFragment(final UnitsFragment[] warningSettings)
    {
        warningSettings[0] = new UnitsFragment();
    }

    /**
     * Shows the drawer's consent item only when ConsentManager.isGdprApplicable returns true. The
     * navigation view is looked up by id, and when it is not found the update is skipped. A
     * missing menu item throws, and the error is logged.
     */
    private void updateConsentMenu()
    {
        try {
            final NavigationView navigationView = this.findViewById(R.id.nav_view_main);
            if (navigationView != null) {
                final Menu navMenu = navigationView.getMenu();
                final MenuItem consentItem = navMenu.findItem(R.id.nav_consent_menu);
                consentItem.setVisible(
                    ConsentManager.isGdprApplicable(this)
                );
            }
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","MA471 Consent update error! ");
        }
    }

    private void showWarningSettingsFragment(
        final UnitsFragment[] warningSettings,
        final boolean addToBackStack,
        final boolean animate
    )
    {
        this.showFragmentWithAnimation(warningSettings[0], addToBackStack, animate);
    }

    private void setAddLocationItemShown(final boolean visible)
    {
        // The item looked up is action_consent, the same id that onOptionsItemSelected sends to
        // addLocation.
        final MenuItem addLocationItem = this.optionsMenu.findItem(R.id.action_consent);
        // findItem returns null when the inflated menu has no add-location item.
        if (addLocationItem != null) {
            addLocationItem.setVisible(visible);
        }
    }

    private static void pauseBeforeLoad()
    {
        SystemClock.sleep(300);
    }

    /**
     * Reloads in two steps: the first task fills a list from storage and the second turns it into
     * drawer rows. Each call gets its own list, so overlapping reloads never share entries.
     */
    private void loadLocationList()
    {
        final ArrayList list = new ArrayList();
        AppUtils.runBackgroundThenUi(
            this,
            () -> loadLocations(list),
            () -> buildLocationViews(list)
        );
    }

    private static void pauseOneSecond()
    {
        SystemClock.sleep(1000);
    }

    /**
     * Runs one second after onCreate schedules it, and only asks AppUtils to wait and then show
     * the rate dialog.
     */
    private void runStartupTasks()
    {
        AppUtils.waitThenShowRateDialog(this);
    }

    private static void pauseBeforeDrawerSetup()
    {
        SystemClock.sleep(300);
    }

    private void onNavigationClick(final View view)
    {
        this.navigateBack();
    }

    /**
     * Switches the toolbar between drawer mode and up-arrow mode and unlocks or locks the drawer.
     * The keyboard is hidden first in both modes. Enabling registers a plain
     * ActionBarDrawerToggle, which has none of the logging or ad handling of the subclass built in
     * onCreate.
     */
    private void setupDrawer(final boolean enable)
    {
        try {
            SettingsStore.hideKeyboard(this);
            if (enable) {
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                }
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerToggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close
                );
                drawerLayout.addDrawerListener(drawerToggle);
                drawerToggle.syncState();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                drawerToggle.setDrawerIndicatorEnabled(false);
                final ActionBar actionMenu = getSupportActionBar();
                if (actionMenu != null) {
                    actionMenu.setDisplayHomeAsUpEnabled(true);
                    actionMenu.setDisplayShowHomeEnabled(true);
                }
                // While the drawer is locked, the up arrow takes the same route as back, through
                // navigateBack into handleBackPress.
                toolbar.setNavigationOnClickListener(
                    v -> onNavigationClick(v));
                // With the toggle removed, drawer events no longer reach it while the drawer is
                // locked closed.
                drawerLayout.removeDrawerListener(drawerToggle);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        } catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","612");
        }
    }

    /**
     * Any exception thrown while opening is logged, and the activity stays on its current screen.
     * launchPlayStore and launchDeveloperPage work the same way.
     */
    private void launchWebsite()
    {
        try {
            AppUtils.openWebsite(this);
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","MA882");
        }
    }

    /**
     * Packs the location id and the period's start and end, passed on unchanged under the keys
     * epochStart and epochEnd, into a new ForecastDetailFragment's arguments. A new fragment is
     * made on every call.
     */
    private static void createDayDetailsFragment(
        final BaseFragment[] fragment,
        final long locationId,
        final long startTime,
        final long endTime
    )
    {
        fragment[0] = new ForecastDetailFragment();
        final Bundle args = new Bundle();
        args.putLong("id",locationId);
        args.putLong("epochStart",startTime);
        args.putLong("epochEnd",endTime);
        fragment[0].setArguments(args);
    }

    private void setFragmentVisibility(
        final BaseFragment[] fragment,
        final boolean addToBackStack,
        final boolean animate
    )
    {
        this.showFragmentWithAnimation(fragment[0], addToBackStack, animate);
    }

    /**
     * Entry point for consent from onResume, startConsent and the retry after a decline. A
     * non-null toolbar means onCreate has run and onDestroy has not. consentInitialized blocks a
     * second dialog while one is pending. showConsentDialog runs as the first task, with no second
     * task.
     */
    private void startConsentFlow() {
        if (toolbar != null) {
            if (!consentInitialized) {
                AppUtils.runBackgroundThenUi(
                    this,
                    () -> showConsentDialog(),
                        null
                );
            }
        }
    }

    /**
     * FragmentFactory creates the location fragment once, and each call replaces its arguments: id
     * 0 from addLocation, or a stored id from editLocation.
     */
    private void prepareLocationFragment(final long locationId)
    {
        if (locationFragmentHolder[0] == null) {
            locationFragmentHolder[0] = FragmentFactory.createFragment(this, false);
        }
        final Bundle locationFragmentBundle = new Bundle();
        locationFragmentBundle.putLong("id", locationId);
        locationFragmentHolder[0].setArguments(locationFragmentBundle);
    }

    /**
     * Runs after each drawer refresh, so the consent item keeps following
     * ConsentManager.isGdprApplicable.
     */
    private void scheduleConsentMenuUpdate()
    {
        try {
            AppUtils.runBackgroundThenUi(
                this,
                null,
                () -> updateConsentMenu()
            );
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","359");
        }
    }

    private void showLocationFragment(
        final boolean addToBackStack,
        final boolean animate)
    {
        final BaseFragment fragment = locationFragmentHolder[0];
        this.showFragmentWithAnimation(fragment, addToBackStack, animate);
    }

    private void postAddLocationItemVisibility(final boolean visible)
    {
        if (optionsMenu == null) {
            return;
        }
        AppUtils.runBackgroundThenUi(
            this,
            null,
                () -> setAddLocationItemShown(visible)
        );
    }

    /**
     * A new ItemListFragment per call, stored in the array that showItemList passes along.
     */
    private static void createPlainFragment(final BaseFragment[] listFragment)
    {
        listFragment[0] = new ItemListFragment();
    }

    private void setPlainFragmentVisibility(
        final BaseFragment[] listFragment,
        final boolean addToBackStack,
        final boolean animate
    )
    {
        this.showFragmentWithAnimation(listFragment[0], addToBackStack, animate);
    }

    private static void pauseBeforeBackStack()
    {
        SystemClock.sleep(1000);
    }

    /**
     * Second pass of showForecast, run about one second later. If more than one fragment is still
     * attached, it pops the whole back stack and replaces the content again with whatever
     * getPrimaryNavigationFragment returns, using the caller's flags.
     */
    private void popBackStackAndShow(
        final boolean addToBackStack,
        final boolean animate,
        final boolean forward
    )
    {
        // Passing three nulls overwrites the stored granted and denied actions, so callbacks saved
        // by an earlier askNotificationPermission no longer run. On API 33 and up without the
        // permission, this call still shows the rationale or launches the request.
        this.askNotificationPermission(null, null, null);
        final FragmentManager fm = this.getSupportFragmentManager();
        if (fm.getFragments().size() > 1) {
            Log.e("quaveRenCodeMA", "!!!!!!!!!!!!!!!!!!\n!!!!!!!!!!!!\n");
            final Fragment current = fm.getPrimaryNavigationFragment();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragment(current, addToBackStack, animate, forward);
        }
    }

    private void updateAddLocationItem(final boolean visible)
    {
        try {
            postAddLocationItemVisibility(visible);
        } catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","502");
        }
    }

    /**
     * Order: disableAds clears the location flag and destroys the ad manager, the manager is
     * initialized again, and enableAds sets the flag back and attaches the ad container.
     */
    private void onConsentAccepted() {
        this.disableAds();
        adManager.initialize(this, this.findViewById(R.id.ad_container));
        this.enableAds();
    }

    /**
     * After the first answer, consentMenuRuns stays at 1, so every later acceptance leads to
     * onConsentAccepted. A decline is only logged.
     */
    private void onConsentMenuRun(final boolean hasAccepted)
    {
        // The first callback is skipped
        if (this.consentMenuRuns == 0) {
            ++this.consentMenuRuns;
        }
        else {
            final String TAG = "quaveRenCodeMA";
            Log.d(TAG, "Consent menu run: " + hasAccepted);
            if (hasAccepted) {
                AppUtils.runBackgroundThenUi(
                    this,
                    null,
                        () -> onConsentAccepted()
                );
            }
        }
    }

    private static void pauseBeforeConsent()
    {
        SystemClock.sleep(100);
    }

    /**
     * Calls requestConsent on the manager built in startConsentMenu, after the 100 ms pause.
     */
    private void onConsentFinished(final ConsentManager manager)
    {
        manager.requestConsent(this);
    }

    /**
     * Consent started from the drawer. Unlike startConsentFlow, it neither checks nor sets
     * consentInitialized, and it calls requestConsent after a 100 ms pause. Answers go to
     * onConsentMenuRun.
     */
    private void startConsentMenu() {
        final ConsentCallback callback = (
            hasAccepted) -> onConsentMenuRun(hasAccepted);
        final ConsentManager manager = new ConsentManager(this, callback);
        AppUtils.runBackgroundThenUi(
            this,
            () -> pauseBeforeConsent(),
                () -> onConsentFinished(manager)
        );
    }

    /**
     * Empty first task for the consent menu item, so startConsentMenu runs as the second task.
     */
    private static void noopTask()
    {
        // No-op placeholder
    }

    /**
     * Same single-slot rule as showMessageDialog, for a dialog that was shown elsewhere. Passing
     * null dismisses the current dialog and forgets it.
     */
    private void setDialog(final AlertDialog dialog)
    {
        try {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.dialog = dialog;
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","544");
        }
    }

    private static void onOkClick(
        final DialogInterface dialogInterface,
        final int i
    )
    {
    }

    private static void onDismissClick(
        final DialogInterface dialogInterface,
        final int i
    )
    {
    }

    private void launchPlayStore()
    {
        try {
            AppUtils.openPlayStore(this);
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","769");
        }
    }

    /**
     * The help screen is a RetryFragment, created once per instance and then reused.
     */
    private void ensureHelpFragment()
    {
        if (helpFragmentHolder[0] == null) {
            helpFragmentHolder[0] = new RetryFragment();
        }
    }

    private void setHelpFragmentVisibility(
        final boolean addToBackStack,
        final boolean animate
    )
    {
        this.showFragmentWithAnimation(helpFragmentHolder[0], addToBackStack, animate);
    }

    /**
     * Passes the permission result to the last fragment in getFragments. A fragment that is not a
     * BaseFragment fails the cast, and that is logged. An empty list does nothing.
     */
    private void forwardPermissionResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults
    )
    {
        try {
            final List frags = this.getSupportFragmentManager().getFragments();
            if (!frags.isEmpty()) {
                final int index = frags.size() - 1;
                final Object frag = frags.get(index);
                ((BaseFragment)frag).onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                );
            }
        }
        catch (Exception e) {
            AppUtils.logError(e, "quaveRenCodeMA", "MA1089 Permission error!");
        }
    }

    private static void pauseBeforeResume()
    {
        SystemClock.sleep(500);
    }

    /**
     * Loop started from onCreate as a first task. Every 30 s, while active stays true, it
     * schedules checkFragmentState. The flag is checked again after the sleep, so no run starts
     * once onDestroy has cleared it, and the loop ends at the next check.
     */
    private void runAdMonitor() {
        while (isAvailable()) {
            SystemClock.sleep(30000);
            if (isAvailable()) {
                startMonitorRun();
            }
        }
    }

    /**
     * Wraps replaceFragment, so exceptions from showInterstitial or loadLocationList, which run
     * before replaceFragment's own try, are logged too.
     */
    private void showFragmentWithAnimation(
        final Fragment fragment,
        final boolean addToBackStack,
        final boolean animate
    )
    {
        try {
            // Always passes forward as true, so every change through here uses the forward
            // animation.
            this.replaceFragment(fragment, addToBackStack, animate, true);
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","597");
        }
    }

    private static void pauseBeforeBack()
    {
        SystemClock.sleep(300);
    }

    /**
     * The only place where the content fragment changes. The tag is the fragment's canonical class
     * name, used both as the transaction tag and as the back stack name, so two instances of one
     * class share a tag.
     */
    private void replaceFragment(
        final Fragment fragment,
        final boolean addToBackStack,
        final boolean animate,
        final boolean forward
    )
    {
        final FragmentManager fm = this.getSupportFragmentManager();
        // Every fragment change except to a WebViewFragment may show an interstitial, within its
        // timing rules. Every change also reloads the drawer's location list.
        if (!(fragment instanceof WebViewFragment)) {
            adManager.showInterstitial(false);
        }
        this.loadLocationList();
        try {
            final Class clazz = fragment.getClass();
            final String tag = clazz.getCanonicalName();
            final FragmentTransaction transaction = fm.beginTransaction();
            // forward selects the direction: true uses the forward enter and exit
            // animations, false swaps them so the change animates like going back. Without
            // animate, no custom animation is set.
            if (forward) {
                if (animate) {
                    transaction.setCustomAnimations(
                        R.anim.fragment_enter_vertical,
                        R.anim.fragment_exit_vertical,
                        R.anim.fragment_pop_enter_vertical,
                        R.anim.fragment_pop_exit_vertical
                    );
                }
            }
            else if (animate) {
                transaction.setCustomAnimations(
                    R.anim.fragment_pop_enter_vertical,
                    R.anim.fragment_pop_exit_vertical,
                    R.anim.fragment_enter_vertical,
                    R.anim.fragment_exit_vertical
                );
            }
            // With addToBackStack false, the previous fragment is replaced without an entry, so
            // back cannot return to it.
            if (addToBackStack) {
                transaction.replace(R.id.main_content,
                    fragment, tag).addToBackStack(tag);
            }
            else {
                transaction.replace(R.id.main_content, fragment, tag);
            }
            // executePendingTransactions applies the change before this method returns, so
            // getFragments and the back stack count already reflect it when read later. commit
            // throws IllegalStateException after the state has been saved, and that case is logged
            // and the change dropped.
            try {
                transaction.commit();
                fm.executePendingTransactions();
            }
            catch (IllegalStateException ise) {
                AppUtils.logError(ise,"quaveRenCodeMA","MA622");
            }
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","MA823 Fragment change error! ");
        }
    }

    /**
     * Opens the forecast for location id 0, animated forward, with no back stack entry.
     * onRewardEarned leads here.
     */
    private void showFirstForecast() {
        try {
            showForecast(
                    false,
                    true,
                    0,
                    true
            );
        }
        catch (Exception x) {
            Log.e("quaveRenCodeMA", "MA1224 " + x.getMessage());
        }
    }

    /**
     * One monitor step: a 100 ms pause, then checkFragmentState.
     */
    private void startMonitorRun()
    {
        AppUtils.runBackgroundThenUi(
            this,
            () -> pauseBeforeShowing(),
                () -> checkFragmentState()
        );
    }

    private void launchDeveloperPage()
    {
        try {
            AppUtils.openDeveloperPage(this);
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","778");
        }
    }

    private static void pauseBeforePermission()
    {
        SystemClock.sleep(300);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the toolbar keeps its space in the layout.
     * toolbarVisible is not changed here.
     */
    private void setToolbarShown(final boolean visible)
    {
        try {
            if (visible) toolbar.setVisibility(View.VISIBLE);
            else toolbar.setVisibility(View.INVISIBLE);
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","515");
        }
    }

    /**
     * Starts the system request, and the answer arrives in onPermissionResult.
     */
    private void requestNotificationPermission() {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void pauseBeforeTutorial()
    {
        SystemClock.sleep(500);
    }

    /**
     * Shows the rationale as a Snackbar, then launches the permission request after a 300 ms
     * pause.
     */
    private void showNotificationRationale()
    {
        final String msg = this.getString(R.string.permission_rationale);
        this.showMessage(msg);
        AppUtils.runBackgroundThenUi(
            this,
            () -> pauseBeforePermission(),
            () -> requestNotificationPermission()
        );
    }

    /**
     * Started from showTutorialOnce after a 500 ms pause.
     */
    private void openTutorial()
    {
        final Intent tutorialIntent = new Intent(this, TutorialActivity.class);
        this.startActivity(tutorialIntent);
    }

    private static void pauseBeforeShowing()
    {
        SystemClock.sleep(100);
    }

    private static void pauseBeforeAlert()
    {
        SystemClock.sleep(600);
    }

    /**
     * Runs on each monitor cycle. It acts only when more than one fragment is attached, the last
     * one is a WeatherFragment, and the activity is both active and resumed. It then pops the
     * whole back stack and replaces the content with the primary navigation fragment, without
     * animation.
     */
    private void checkFragmentState()
    {
        final FragmentManager fm = this.getSupportFragmentManager();
        final List frags = fm.getFragments();
        if (frags.size() > 1) {
            if (
                frags.get(frags.size () - 1) instanceof WeatherFragment &&
                    isAvailable() &&
                    resumed
            ) {
                Log.e("quaveRenCodeMA", "Check state detect MF > 1\n!!!!!!!!!!!!\n");
                final Fragment current = fm.getPrimaryNavigationFragment();
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                replaceFragment(current, false, false,false);
            }
        }
    }

    /**
     * Fragments call this with a forecast they hold. After 600 ms, maybeCheckLocation decides
     * whether a stale-data alert is due.
     */
    @Override
    public void checkStaleData(final ForecastLocation forecast)
    {
        AppUtils.runBackgroundThenUi(
            this,
            () -> pauseBeforeAlert(),
                () -> maybeCheckLocation(forecast)
        );
    }

    @Override
    public void reloadDrawerLocations()
    {
        this.loadLocationList();
    }

    @Override
    public void resetToolbar()
    {
        // Slides the toolbar back into view from a second task.
        AppUtils.runBackgroundThenUi(
            this,
            null,
            () -> showToolbarAnimated()
        );
    }

    /**
     * The first task creates the cached WeatherSettingsFragment if needed, and the second shows it
     * through the forward animation path.
     */
    public void showMainFragment(
        final boolean addToBackStack,
        final boolean animate
    )
    {
        AppUtils.runBackgroundThenUi(
            this,
            () -> ensureMainFragment(),
                () -> setMainFragmentVisibility(addToBackStack, animate)
        );
    }

    public void openWebsite(final boolean keepHistory, final boolean showError)
    {
        AppUtils.runBackgroundThenUi(
            this,
            null,
            () -> launchWebsite()
        );
    }

    /**
     * Uses a fresh local array rather than a cached holder, so each call shows a new
     * ItemListFragment.
     */
    public void showItemList(
        final boolean addToBackStack,
        final boolean animate
    )
    {
        final BaseFragment[] listFragment = new BaseFragment[1];
        AppUtils.runBackgroundThenUi(
            this,
            () -> createPlainFragment(listFragment),
                () -> setPlainFragmentVisibility(listFragment, addToBackStack, animate)
        );
    }

    /**
     * Puts a dialog that is already showing into the single dialog slot from a second task.
     */
    public void showAlertDialog(final AlertDialog alert)
    {
        AppUtils.runBackgroundThenUi(
            this,
            null,
            () -> setDialog(alert)
        );
    }

    public void rateApp()
    {
        AppUtils.runBackgroundThenUi(
            this,
            null,
            () -> launchPlayStore()
        );
    }

    /**
     * The drawer's nav_share item leads here. The cached RetryFragment is shown through the
     * forward animation path.
     */
    public void showHelp(
        final boolean addToBackStack,
        final boolean animate
    )
    {
        AppUtils.runBackgroundThenUi(
            this,
            () -> ensureHelpFragment(),
                () -> setHelpFragmentVisibility(addToBackStack, animate)
        );
    }

    public void openDeveloperPage()
    {
        AppUtils.runBackgroundThenUi(
            this,
            null,
            () -> launchDeveloperPage()
        );
    }

    @Override
    public void slideToolbarAway()
    {
        AppUtils.runBackgroundThenUi(
            this,
            null,
            () -> hideToolbar()
        );
    }

    @Override
    public boolean isAvailable() {
        // Returns the static flag, so it reflects the latest onCreate or onDestroy of any
        // instance.
        return active;
    }

    @Override
    public void disableAds() {
        // Clears the SettingsStore location-active flag and destroys the ad manager.
        // onConsentAccepted calls it, and so does the drawer callback when the drawer is not open.
        SettingsStore.setLocationActive(getApplicationContext(), false);
        this.adManager.destroy();
    }

    @Override
    public void startConsent()
    {
        this.startConsentFlow();
    }

    /**
     * Maps each drawer id to a screen or an action, and ids not listed do nothing. The drawer
     * closes after any id, known or not, but not when an exception is caught. Every path returns
     * true, so the tapped item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item)
    {
        int id = 0;
        boolean result = true;
        try {
            id = item.getItemId();
            if (id == R.id.nav_redeem) {
                showItemList(true, true);
            }
            else if (id == R.id.nav_manage_offers) {
                showMainFragment(true, true);
            }
            else if (id == R.id.nav_rate) {
                rateApp();
            }
            else if (id == R.id.nav_misc) {
                openDeveloperPage();
            }
            else if (id == R.id.nav_submit_code) {
                openWebsite(true, true);
            }
            else if (id == R.id.nav_send_feedback) {
                AppUtils.sendFeedbackEmail(this);
            }
            else if (id == R.id.nav_consent_menu) {
                // Reset so onConsentMenuRun again ignores the first answer from the new
                // ConsentManager.
                this.consentMenuRuns = 0;
                AppUtils.runBackgroundThenUi(
                    this,
                    () -> noopTask(),
                        () -> this.startConsentMenu()
                );
            }
            else if (id == R.id.nav_share) {
                showHelp(true, true);
            }
            this.drawerLayout.closeDrawer(GravityCompat.START);
            return result;
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","405");
            return result;
        }
    }

    @Override
    public void showMessage(final String message)
    {
        // The toolbar is the Snackbar's anchor. Once onDestroy has nulled it, messages are dropped
        // without any error. The Action button has no listener.
        if (this.toolbar != null) {
            try {
                Snackbar.make(this.toolbar, message, BaseTransientBottomBar.LENGTH_SHORT).
                    setAction("Action", null).show();
            }
            catch (Exception e) {
                AppUtils.logError(e, "quaveRenCodeMA", "517");
            }
        }
    }

    @Override
    public void showWarningSettings(
        final boolean addToBackStack,
        final boolean animate
    )
    {
        // A new UnitsFragment per call: the first task creates it and the second shows it.
        final UnitsFragment[] warningSettings = new UnitsFragment[1];
        AppUtils.runBackgroundThenUi(
            this,
            () -> createWarningSettingsFragment(warningSettings),
                () -> showWarningSettingsFragment(
                warningSettings,
                addToBackStack,
                animate
            )
        );
    }

    @Override
    public void askNotificationPermission(
            final Runnable onAcceptAction,
            final Runnable onExplainAction,
            final Runnable onDenyAction
    )
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both actions are stored before any launch because onPermissionResult runs later,
            // from the launcher, and reads them there. They stay stored until the next
            // askNotificationPermission or onDestroy.
            this.permissionGrantedAction = onAcceptAction;
            this.permissionDeniedAction = onDenyAction;
            // Already granted: onAccept runs right away and the launcher is not used.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                if (onAcceptAction != null) {
                    onAcceptAction.run();
                }
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                // When a rationale is due, onExplain runs first, then the rationale Snackbar
                // appears, and the request follows 300 ms later.
                if (onExplainAction != null) {
                    onExplainAction.run();
                }
                AppUtils.runBackgroundThenUi(
                    this,
                    null,
                    () -> showNotificationRationale()
                );
            }
            else {
                // Either the first request or a case where the system shows no rationale. The
                // launcher starts directly, and the stored actions run from onPermissionResult.
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        else if (onAcceptAction != null) {
            // Below API 33 notifications need no runtime permission, so only onAccept runs and
            // nothing is stored.
            onAcceptAction.run();
        }
    }

    @Override
    public boolean canShowAd() {
        try {
            // Any exception from the ad manager counts as not allowed.
            return adManager.areAdsAllowed();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void loadRewardedAd(final AdProvider.AdLoadListener listener) {
        if (adManager.areAdsAllowed()) {
            // A rewarded ad is loaded only while ads are allowed and none is held yet, otherwise
            // the call has no effect.
            if (!adManager.isRewardedLoaded()) {
                adManager.loadRewarded(listener);
            }
        }
    }

    @Override
    public void showDayDetails(
        final boolean addToBackStack,
        final boolean animate,
        final long locationId,
        final long startTime,
        final long endTime
    )
    {
        // Builds the detail fragment for one period of one location in the first task and shows it
        // through the forward path in the second.
        final BaseFragment[] fragment = new BaseFragment[1];
        AppUtils.runBackgroundThenUi(
            this,
            () ->
            createDayDetailsFragment(
                fragment,
                locationId,
                startTime,
                endTime
            ),
            () -> setFragmentVisibility(
                fragment,
                addToBackStack,
                animate
            )
        );
    }

    @Override
    public void openSystemSearch()
    {
        super.onSearchRequested();
    }

    @Override
    public void onRewardEarned() {
        // After a rewarded ad pays out, it waits 300 ms and then opens the forecast for location
        // id 0.
        AppUtils.runBackgroundThenUi(
            this,
            () -> pauseBeforeBack(),
                () -> showFirstForecast()
        );
    }

    @Override
    public void showRewardedAd() {
        try {
            // Any exception from showing the rewarded ad is logged instead of thrown.
            adManager.showRewarded();
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","MA1044");
        }
    }

    @Override
    public void showTutorialOnce()
    {
        try {
            // Example: if getTutorial returns false, the state becomes 1, the flag is stored and
            // the state becomes 2, and the tutorial opens after 500 ms. Every later call returns
            // at the check below.
            if (tutorialState == 0) {
                tutorialState = SettingsStore.getTutorial(this)
                        ? 2
                        : 1;
            }
            if (tutorialState == 2) {
                // Prevent re-opening the tutorial.
                return;
            }
            // Persist that user has seen the tutorial at least once.
            SettingsStore.setTutorial(this, true);
            tutorialState = 2;
            // Open the tutorial activity.
            AppUtils.runBackgroundThenUi(
                this,
                () -> pauseBeforeTutorial(),
                () -> openTutorial()
            );
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","448");
        }
    }

    @Override
    protected void onActivityResult(
        final int requestCode,
        final int resultCode,
        final Intent data
    ) {
        // Forwards the result to the last fragment in getFragments. The cast to BaseFragment
        // throws for any other fragment type, and that is logged.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            final FragmentManager fm = this.getSupportFragmentManager();
            final List frags = fm.getFragments();
            if (!frags.isEmpty()) {
                final int index = frags.size() - 1;
                final Fragment frag = (BaseFragment)frags.get(index);
                if (frag != null) {
                    frag.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","MA1106");
        }
    }

    @Override
    protected void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_main);
        this.toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        // Set before the monitor loop is scheduled below, because runAdMonitor ends as soon as
        // isAvailable returns false.
        active = true;
        this.drawerLayout = this.findViewById(R.id.drawer_layout);
        // Subclassed toggle: its overrides log drawer events, and onDrawerStateChanged links ads
        // to the drawer.
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(final View drawerView) {
                Log.d("quaveRenCodeMA", "onDrawerOpened");
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                Log.d("quaveRenCodeMA","onDrawerClosed");
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(final int newState) {
                Log.d("quaveRenCodeMA","onDrawerStateChanged newState:" + newState);
                // When the drawer settles open, ads are initialized and the location flag is set.
                // When it settles closed, the flag is cleared and the ad manager destroyed.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    Log.d("quaveRenCodeMA","drawer isOpen:" + MainActivity.this.drawerLayout.isOpen());
                    boolean accepted = MainActivity.this.drawerLayout.isOpen();
                    if (accepted) {
                        MainActivity.this.adManager.initialize(MainActivity.this, MainActivity.this.findViewById(R.id.ad_container));
                        MainActivity.this.enableAds();
                    }
                    else {
                        MainActivity.this.disableAds();
                    }
                    SystemClock.sleep(100);
                }
            }

            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                Log.d("quaveRenCodeMA","onDrawerSlide slideOffset:" + slideOffset);
            }
        };
        this.drawerLayout.addDrawerListener(this.drawerToggle);
        this.drawerToggle.syncState();
        (this.navigationView = this.findViewById(R.id.nav_view_main)).setNavigationItemSelectedListener(this);
        // While the stored value is below 3, it is raised to 3 and every stored location's last
        // update is rewound. Once getConfPrevVersion reads back 3, later starts skip this block.
        if (SettingsStore.getConfPrevVersion(this) < 3) {
            SettingsStore.setConfPrevVersion(this, 3);
            final Iterator iter = ForecastLocation.loadAll(this).iterator();
            while (iter.hasNext()) {
                ((ForecastLocation)iter.next()).rewindLastUpdate(this);
            }
        }
        this.locationContainer = this.navigationView.findViewById(R.id.loc_drawer);
        // Schedules three tasks: the drawer list after 300 ms, the startup tasks after 1 s, and
        // the endless monitor loop, which has no second task.
        AppUtils.runBackgroundThenUi(
            this,
            () -> pauseBeforeLoad(),
                () -> loadLocationList()
        );
        this.activityBinder = new ActivityBinder(this);
        AppUtils.runBackgroundThenUi(
            this,
            () -> pauseOneSecond(),
                () -> runStartupTasks()
        );
        AppUtils.runBackgroundThenUi(
            this,
            () -> runAdMonitor(),
            null
        );
        // On recreation the FragmentManager restores fragments from the saved state, so no first
        // screen is picked here.
        if (bundle != null) {
            return;
        }
        final ArrayList ids = ForecastLocation.loadIds(this);
        if (!ids.isEmpty()) {
            // An intent extra named location can choose which stored location opens first, and
            // without it the first stored id is used. Example: "17" opens id 17, while "abc" fails
            // to parse and falls back to ids.get(0).
            final String requestedLocation = this.getIntent().getStringExtra("location");
            if (requestedLocation == null) {
                this.showForecast(false, false, (long)ids.get(0), false);
            }
            else {
                long locationId;
                try {
                    locationId = Long.parseLong(requestedLocation);
                }
                catch (Exception e) {
                    locationId = (long)ids.get(0);
                }
                this.showForecast(false, false, locationId, false);
            }
        }
        else {
            // No stored locations. Defaults are written and the settings fragment is opened.
            // noLocations stays true, and hasNoLocations reports it, until showForecast clears it.
            this.noLocations = true;
            SettingsStore.setTimeZone(this, true);
            SettingsStore.setBackground(this, 3);
            SettingsStore.setTempConversion(this, 1);
            SettingsStore.setPressMSL(this, true);
            SettingsStore.setAutoLocation(this, true);
            SettingsStore.setExtendedList(this, true);
            this.showMainFragment(true, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        try {
            this.getMenuInflater().inflate(R.menu.menu_main, menu);
            // Kept for postAddLocationItemVisibility. It stays null until the menu is created, and that
            // method returns early in that case.
            this.optionsMenu = menu;
        }
        catch (Exception e) {
            // ignored
        }
        // Returns true even when inflation threw, so the menu is still displayed.
        return true;
    }

    @Override
    public View onCreateView(
        final String name,
        final Context context,
        final AttributeSet attrs
    )
    {
        try {
            // onCreateView runs for each view the inflater creates, so this policy is set again on
            // every inflation. With permitAll, StrictMode flags no disk or network access on the
            // calling thread.
            StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder().permitAll().build()
            );
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","203");
        }
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: ads are paused, active is cleared so the monitor loop ends, and then
        // views, the menu, cached fragments and callbacks are dropped. The static lists are
        // cleared too, so a later instance starts with no shown alerts and no cached
        // WeatherFragments.
        adManager.pause();
        active = false;
        if (activityBinder != null) {
            activityBinder.attach();
            activityBinder = null;
        }
        MainActivity.shownLocationIds.clear();
        mainFragmentHolder[0] = null;
        locationFragmentHolder[0] = null;
        helpFragmentHolder[0] = null;
        toolbar = null;
        navigationView = null;
        dialog = null;
        drawerLayout.removeAllViews();
        drawerLayout = null;
        drawerToggle = null;
        locationContainer.removeAllViews();
        locationContainer = null;
        optionsMenu.clear();
        optionsMenu = null;
        permissionGrantedAction = null;
        permissionDeniedAction = null;
        fragmentStack.clear();
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow()
    {
        if (dialog != null) {
            // Dismisses the tracked dialog before the window goes away.
            dialog.dismiss();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        try {
            final int itemId = item.getItemId();
            // The action_consent toolbar item starts the add-location flow. Other ids go to the
            // superclass.
            if (itemId == R.id.action_consent) {
                this.addLocation(true, true);
                return true;
            }
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","443");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Cleared first, so checkFragmentState stops acting while the activity is paused.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults
    )
    {
        // The superclass handles the result first. The result is then forwarded to the top
        // fragment from a second task.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.runBackgroundThenUi(
            this,
            null,
            () -> forwardPermissionResult(requestCode, permissions, grantResults)
        );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            resumed = true;
            // Back first closes an open drawer. Only with the drawer closed does it go through
            // navigateBack into handleBackPress.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    try {
                        if (MainActivity.this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            MainActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
                        }
                        else {
                            MainActivity.this.navigateBack();
                        }
                    }
                    catch (Exception e) {
                        AppUtils.logError(e,"quaveRenCodeMA","268");
                    }
                }
            };
            // A new callback is added on every resume, each bound to this activity's lifecycle.
            // The dispatcher runs only the most recently added enabled callback.
            this.getOnBackPressedDispatcher().addCallback(this, callback);
            // The consent flow starts 500 ms after each resume, and startConsentFlow's guard
            // blocks repeats while a dialog is pending.
            AppUtils.runBackgroundThenUi(
                this,
                () -> pauseBeforeResume(),
                () -> startConsentFlow()
            );
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","244");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        final String BUG_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String BUG_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        // The fixed key and value are written before the superclass saves state, so outState
        // always holds at least that entry.
        outState.putString(BUG_KEY, BUG_VALUE);
        super.onSaveInstanceState(outState);
        try {
            final FragmentManager fm = this.getSupportFragmentManager();
            final List viewList = fm.getFragments();
            // The last fragment in getFragments is stored under fragmentViewKey through
            // putFragment. Any error is logged and the rest of the saved state is kept.
            if (!viewList.isEmpty()) {
                final String fragKey = "fragmentViewKey";
                final int listIndex = viewList.size() - 1;
                final Fragment frag = (Fragment)viewList.get(listIndex);
                fm.putFragment(outState, fragKey, frag);
            }
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","1076");
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The screen event receiver runs from onStart to onStop. Stopping it is wrapped in a try,
        // so an error there is logged.
        EventReceiver.startScreenReceiver(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try {
            EventReceiver.stopScreenReceiver(this);
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","300");
        }
    }

    @Override
    public void showForecast(
            final boolean addToBackStack,
            final boolean animate,
            final long locationId,
            final boolean forward
    )
    {
        try {
            this.noLocations = false;
            final Bundle forecastBundle = new Bundle();
            forecastBundle.putLong("id", locationId);
            int stackSize;
            WeatherFragment fragment = null;
            // Alternate between two cached WeatherFragment instances
            stackSize = MainActivity.fragmentStack.size();
            // Example: the first call makes A, giving [A]. The second makes B, giving [A, B]. The
            // third returns A, giving [B, A], and the fourth returns B, giving [A, B]. So from the
            // second call on, each call returns a different instance from the call before.
            if (stackSize < 1) {
                fragment = new WeatherFragment();
                MainActivity.fragmentStack.add(fragment);
            }
            else if (stackSize < 2) {
                final WeatherFragment oldFrag = (WeatherFragment)MainActivity.fragmentStack.get(0);
                fragment = new WeatherFragment();
                MainActivity.fragmentStack.clear();
                MainActivity.fragmentStack.add(oldFrag);
                MainActivity.fragmentStack.add(fragment);
            }
            else {
                fragment = (WeatherFragment)MainActivity.fragmentStack.get(0);
                final WeatherFragment frag = (WeatherFragment)MainActivity.fragmentStack.get(1);
                MainActivity.fragmentStack.clear();
                MainActivity.fragmentStack.add(frag);
                MainActivity.fragmentStack.add(fragment);
            }
            if (fragment == null) return;
            fragment.setArguments(forecastBundle);
            try {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry.
                // The forecast then replaces the whole stack instead of being pushed on top of it.
                this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            catch (Exception e) {
                AppUtils.logError(e,"quaveRenCodeMA","MA671");
            }
            replaceFragment(fragment, addToBackStack, animate, forward);
            // About one second later, popBackStackAndShow checks again for more than one attached
            // fragment.
            AppUtils.runBackgroundThenUi(
                this,
                () -> pauseBeforeBackStack(),
                () -> popBackStackAndShow(addToBackStack, animate, forward)
            );
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","MA677");
        }
    }

    @Override
    public void addLocation(
            final boolean addToBackStack,
            final boolean animate)
    {
        try {
            final int tot = ForecastLocation.loadIds(this).size();
            // More than four stored ids shows the limit alert, so adding is offered only with zero
            // to four locations. Example: with 5 stored the alert shows; with 4, the location
            // fragment opens with id 0.
            if (tot > 4) {
                this.showAlert(
                        this,
                        this.getString(R.string.ALERT_USER_LIMIT_TITLE),
                        this.getString(R.string.ALERT_USER_LIMIT_MESSAGE));
            } else {
                AppUtils.runBackgroundThenUi(
                        this,
                        () -> prepareLocationFragment(0L),
                        () -> showLocationFragment(addToBackStack, animate)
                );
            }
        }
        catch (Exception e) {
            AppUtils.logError(e,"quaveRenCodeMA","717");
        }
    }

    @Override
    public boolean isToolbarShown() {
        return toolbarVisible;
    }

    @Override
    public void setDrawerEnabled(boolean enabled)
    {
        // After a 300 ms pause, setupDrawer switches the drawer mode.
        AppUtils.runBackgroundThenUi(
            this,
            () -> pauseBeforeDrawerSetup(),
                () -> setupDrawer(enabled)
        );
    }

    @Override
    public void showAlert(
        final Context context,
        final String text,
        final String message
    )
    {
        // The given context is used for the builder and its strings, and this activity holds the
        // resulting dialog in its slot.
        AppUtils.runBackgroundThenUi(
            this,
            null,
            () -> this.showMessageDialog(context, text, message)
        );
    }

    @Override
    public void setToolbarVisible(boolean visible) {
            AppUtils.runBackgroundThenUi(
                    this,
                    null,
                    () -> setToolbarShown(visible)
            );
    }

    @Override
    public void enableAds() {
            // Sets the location-active flag and attaches the banner to ad_container. Both callers
            // shown here initialize the ad manager just before this call.
            SettingsStore.setLocationActive(getApplicationContext(), true);
            adManager.showBanner(findViewById(R.id.ad_container));
    }

    @Override
    public boolean hasNoLocations() {
        return this.noLocations;
    }

    @Override
    public void editLocation(
        final boolean addToBackStack,
        final boolean animate,
        final long locationId
    )
    {
        // Reuses the cached location fragment, with the given id as its argument.
        AppUtils.runBackgroundThenUi(
            this,
            () -> prepareLocationFragment(locationId),
                () -> showLocationFragment(addToBackStack, animate)
        );
    }

    @Override
    public void setAddLocationItemVisible(boolean visible) {
        AppUtils.runBackgroundThenUi(
            this,
            null,
                () -> updateAddLocationItem(visible)
        );
    }

    @Override
    public void navigateBack() {
        // Both the back callback and the up arrow arrive here, and handleBackPress runs as the
        // second task.
        AppUtils.runBackgroundThenUi(
            this,
            null,
            () -> handleBackPress()
        );
    }
}
