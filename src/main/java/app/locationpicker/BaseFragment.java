/*
 * Base for the app's screen fragments: onAttach takes the hosting Context as a ViewController, and
 * subclasses use it to drive the toolbar, drawer, navigation, ads, alerts and permission requests.
 * onDetach dismisses and forgets every dialog registered with the fragment. getViewController
 * returns the host only after onAttach has run.
 */
package app.locationpicker;

import app.weather.ForecastLocation;

import app.ads.AdProvider;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;

public class BaseFragment extends Fragment {
    /**
     * Set in onAttach and left as it is in onDetach; null before the first attach.
     */
    private ViewController controller;
    /**
     * Raw list whose only writer is trackDialog, so every entry is an AlertDialog, which is why
     * onDetach can cast it back; emptied on detach.
     */
    private final ArrayList dialogs = new ArrayList();
    private final ArrayList progressDialogs = new ArrayList();

    public BaseFragment() {
    }

    public ViewController getViewController() {
        return this.controller;
    }

    public void onRefresh() {
    }

    /**
     * There is no duplicate check, so a dialog added twice is dismissed twice on detach.
     */
    public void trackDialog(AlertDialog dialog) {
        this.dialogs.add(dialog);
    }

    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement ViewController, so a wrong host fails as soon as it attaches
            // rather than on first use.
            this.controller = (ViewController) context;
        } catch (ClassCastException e) {
            // Rethrown with the context's toString so the message names the host that lacks the
            // interface.
            throw new ClassCastException(context.toString() + " must implement ViewController");
        }

    }

    public void onDetach() {
        super.onDetach();
        // Each tracked dialog is dismissed before the list is cleared, so none outlives the
        // attachment and no reference carries over to the next attach.
        Iterator iterator = this.dialogs.iterator();

        AlertDialog dialog;
        while (iterator.hasNext()) {
            dialog = (AlertDialog) iterator.next();
            dialog.dismiss();
        }

        this.dialogs.clear();
        // Progress dialogs get the same dismiss-then-clear pass.
        iterator = this.progressDialogs.iterator();

        while (iterator.hasNext()) {
            ProgressDialog progressDialog = (ProgressDialog) iterator.next();
            progressDialog.dismiss();
        }

        this.progressDialogs.clear();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Contract the host implements; fragments reach it only through getViewController, so every
     * call needs the fragment attached.
     */
    public interface ViewController {

        void checkStaleData(ForecastLocation location);

        void disableAds();

        void showRewardedAd();

        void reloadDrawerLocations();

        void loadRewardedAd(AdProvider.AdLoadListener listener);

        void showTutorialOnce();

        void slideToolbarAway();
        void startConsent();

        /**
         * There is one callback per outcome. UnitsFragment applies a switch on accept, does
         * nothing on explain and reverts the switch on deny.
         */
        void askNotificationPermission(Runnable onAcceptAction, Runnable onExplainAction, Runnable onDenyAction);
        void showAlert(Context context, String title, String message);

        void enableAds();

        void openSystemSearch();

        void editLocation(boolean addToBackStack, boolean animate, long locationId);

        void showDayDetails(boolean addToBackStack, boolean animate, long locationId, long startTime, long endTime);
        void showForecast(boolean addToBackStack, boolean animate, long locationId, boolean forward);

        void showWarningSettings(boolean addToBackStack, boolean animate);
        void resetToolbar();
        void setAddLocationItemVisible(boolean visible);

        void setToolbarVisible(boolean visible);

        void addLocation(boolean addToBackStack, boolean animate);
        void setDrawerEnabled(boolean enabled);
        void showMessage(String message);
        void navigateBack();

        boolean canShowAd();

        boolean isToolbarShown();
        boolean hasNoLocations();
    }
}
