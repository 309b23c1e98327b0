/*
 * Shows a retry screen whose button plays a rewarded ad, together with a status line and a
 * spinner. After the views are bound, a rewarded ad is requested, and its load result either
 * refreshes the status or shows a toast. updateStatus enables the button when the controller can
 * show an ad and, if the stored "afterDelay2" time lies within the last day, prints when things
 * start again automatically. onResume refreshes the status at once and again after a five-second
 * pause handed to AppUtils.
 */
package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class RetryFragment extends BaseFragment {

    public static String TAG = "demoAppCodeRAF";

    private Button retryButton;

    private TextView statusText;

    private ProgressBar loadingBar;

    public RetryFragment() {}

    /**
     * Blocks the calling thread for 5000 ms; onResume hands it to AppUtils ahead of the second
     * status refresh.
     */
    private static void pause() {
        SystemClock.sleep(5000);
    }

    private void onRetryClicked(View view) {
        getViewController().showRewardedAd();
    }

    /**
     * A loaded ad triggers a status refresh so the button can become enabled; otherwise a long
     * toast shows the retry text.
     */
    private void onRewardedAdLoaded(Context context, boolean loaded) {
        if (loaded) {
            updateStatus();
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.retry_weather_text),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private void requestRewardedAd(final Context context) {
        getViewController().loadRewardedAd(loaded -> RetryFragment.this.onRewardedAdLoaded(context, loaded));
    }

    private void updateStatus() {
        try {

            // The button is usable only when an ad can be shown; otherwise it is dimmed to 30%
            // alpha and the spinner and status text are shown.
            if (getViewController().canShowAd()) {
                retryButton.setEnabled(true);
                retryButton.setAlpha(1.0f);
                loadingBar.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.INVISIBLE);
            } else {
                retryButton.setEnabled(false);
                retryButton.setAlpha(0.3f);
                loadingBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
            }

            // Stored time in milliseconds; the restart time shown is exactly one day after it.
            long lastCheckMillis = SettingsStore.getLong(getContext(), "afterDelay2");
            String humanReadableTimestamp = DateUtils.formatDateTime(getContext(), lastCheckMillis + AlarmManager.INTERVAL_DAY, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);

            try {
                // True only when the stored time is less than a day old. For example, a time two
                // hours ago shows a restart 22 hours from now and hides the spinner; an older time
                // blanks the text.
                if ((lastCheckMillis) > (System.currentTimeMillis() - AlarmManager.INTERVAL_DAY)) {
                    statusText.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.automatically_starting_again_at), humanReadableTimestamp));
                    loadingBar.setVisibility(View.INVISIBLE);
                } else {
                    statusText.setText("");
                }
            } catch (Exception oops) {
                Log.e(TAG, "RAF99: " + oops.getMessage());
                if (humanReadableTimestamp != null) {
                    statusText.setText( humanReadableTimestamp );
                } else {
                    statusText.setText( "" );
                }
            }

        } catch (Exception e) {
            // Any failure, such as views left unbound because onViewCreated returned early, is
            // logged and the screen is left as it was.
            Log.e(TAG, "RAF103: " + e.getMessage());
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        updateStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_retry, container, false);
    }

    @Override
    public void onResume() {
        // Screen chrome: the toolbar is shown and reset, while the drawer and the add-location
        // item are disabled.
        ViewController controller = getViewController();
        controller.setToolbarVisible(true);
        controller.setDrawerEnabled(false);
        controller.setAddLocationItemVisible(false);
        controller.resetToolbar();
        updateStatus();

        super.onResume();

        // The pause task runs before updateStatus, giving a second refresh five seconds after
        // resume.
        AppUtils.runBackgroundThenUi(getActivity(),
                () -> pause(), () -> updateStatus() );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();

        // Without a context, the views stay unbound and no ad is requested; later calls to
        // updateStatus then fail and log.
        if (context == null) {
            return;
        }

        retryButton = (Button) view.findViewById(R.id.retryGetWeatherButton);
        statusText = (TextView) view.findViewById(R.id.retryStatusText);
        loadingBar = (ProgressBar) view.findViewById(R.id.retryLoadingBar);

        retryButton.setOnClickListener( (View clicked) -> {
            RetryFragment.this.onRetryClicked( clicked );
        });

        TextView smallSorryText1 = (TextView) view.findViewById(R.id.smallSorryText1);
        TextView smallSorryText2 = (TextView) view.findViewById(R.id.smallSorryText2);

        String locale = Locale.getDefault().toString();
        try {
            // Matches any default locale string containing "pl" or "PL" and switches these three
            // texts to a normal typeface.
            if(locale.contains("pl") || locale.contains("PL")){
                smallSorryText1.setTypeface(null, Typeface.NORMAL);
                smallSorryText2.setTypeface(null, Typeface.NORMAL);
                statusText.setTypeface(null, Typeface.NORMAL);
            }
        } catch (Exception ignore) {
            smallSorryText1.setTypeface(null, Typeface.NORMAL);
        }

        // No background task; the load result reaches onRewardedAdLoaded, which refreshes the
        // status on success and shows a toast otherwise.
        AppUtils.runBackgroundThenUi(getActivity(), null, () -> RetryFragment.this.requestRewardedAd(context)
        );
    }
}
