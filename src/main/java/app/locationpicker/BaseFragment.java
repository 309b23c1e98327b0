package app.locationpicker;

import app.weather.ForecastLocation;

import app.ads.AdProvider;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base for screens whose host implements ViewController. Dialogs registered here are dismissed
 * when the fragment detaches.
 */
public class BaseFragment extends Fragment {
    private ViewController controller;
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
     * Dialogs added here are dismissed and forgotten in onDetach.
     */
    public void trackDialog(AlertDialog dialog) {
        this.dialogs.add(dialog);
    }

    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host context must implement ViewController. Otherwise attaching fails with a
            // ClassCastException that names the context.
            this.controller = (ViewController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ViewController");
        }

    }

    public void onDetach() {
        super.onDetach();
        // Each tracked dialog is dismissed before the lists are cleared, so none stays shown after
        // the fragment leaves its host.
        Iterator iterator = this.dialogs.iterator();

        AlertDialog dialog;
        while (iterator.hasNext()) {
            dialog = (AlertDialog) iterator.next();
            dialog.dismiss();
        }

        this.dialogs.clear();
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

    public interface ViewController {

        void showData(ForecastLocation location);

        void showHome();

        void showList();

        void showMainScreen();

        void showItem(AdProvider.AdLoadListener listener);

        void openSettings();

        void goBack();
        void showAbout();

        /**
         * There is one callback per outcome. UnitsFragment uses positive to apply, negative to
         * ignore and neutral to revert a switch.
         */
        void confirmAction(Runnable onPositive, Runnable onNegative, Runnable onNeutral);
        void showAlert(Context context, String titleResource, String message);

        void hideAlert();

        void refreshData();

        void setSchedule(boolean enabled, boolean visible, long time);

        void setTimeRange(boolean enabled, boolean visible, long startTime, long endTime, long resumeDate);
        void setReminder(boolean enabled, boolean visible, long time,boolean isNotification);

        void setNavigationState(boolean enabled, boolean showBackButton);
        void resetToolbar();
        void setFabVisible(boolean showFab);

        void setBackEnabled(boolean b);

        void setOverlay(boolean b, boolean animate);
        void setMenuVisible(boolean visible);
        void showMessage(String message);
        void showError();

        boolean isBusy();

        boolean isLoading();
        boolean isSelectionMode();
    }
}
