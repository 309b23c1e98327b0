/*
 * Shows one forecast entry in detail: the location name, a weekday and date taken from the middle
 * of a time window, unit labels, a daily list and a horizontal hourly list over a themed
 * background. onCreateView reads the location id and window from the arguments. onViewCreated then
 * fills the screen, installs placeholder adapters with no location and starts an asynchronous
 * load, whose ForecastListener later swaps in real adapters through the package-private getters. A
 * scroll listener slides the toolbar away or back, and onDestroyView and onDetach undo the chrome
 * and adapter setup.
 */
package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import app.forecast.HourlyForecastAdapter;
import app.forecast.WeatherAdapter;

import app.weather.ForecastLocation;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.weather.pocketweather.common.MyLinearLayoutManager;

import java.util.Arrays;
import java.util.Locale;

public class ForecastDetailFragment extends BaseFragment {

    /**
     * Stays -1 when the fragment has no arguments bundle.
     */
    private long forecastId = -1;

    /**
     * Window bounds in seconds since the epoch, since they are multiplied by 1000 for formatting;
     * both stay 0 without arguments.
     */
    private long epochStart = 0;

    private long epochEnd = 0;

    private NestedScrollView scrollView;

    private RecyclerView hourlyList;

    private RecyclerView dailyList;

    public ForecastDetailFragment() {
    }

    /**
     * Read by ForecastListener so the loaded adapters start from the same point as this window.
     */
    long getEpochStart() {
        return epochStart;
    }

    RecyclerView getHourlyList() {
        return hourlyList;
    }

    RecyclerView getDailyList() {
        return dailyList;
    }

    /**
     * The listener keeps this fragment and the context so the load result can reach the lists.
     */
    private void loadForecast(ForecastLocation location, Context context) {
        location.loadAsync( new ForecastListener(this, context) );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Read here, before onViewCreated uses these values for the labels and the load.
            forecastId = bundle.getLong("id");
            epochStart = bundle.getLong("epochStart");
            epochEnd = bundle.getLong("epochEnd");
        }

        return inflater.inflate(R.layout.fragment_forecast_detail, container, false);
    }

    @Override
    public void onDestroyView() {
        // Restores the toolbar, drawer and add-location item that onViewCreated changed, so the
        // next screen starts with the default chrome.
        super.onDestroyView();
        ViewController controller = getViewController();
        controller.setToolbarVisible(true);
        controller.setDrawerEnabled(true);
        controller.setAddLocationItemVisible(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the adapters from the lists; the null checks cover a detach that happens before
        // onViewCreated assigned them.
        if (dailyList != null) dailyList.setAdapter(null);
        if (hourlyList != null) hourlyList.setAdapter(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewController controller = getViewController();
        controller.setToolbarVisible(true);
        controller.setDrawerEnabled(false);
        controller.setAddLocationItemVisible(false);
        controller.resetToolbar();

        final Context context = getContext();

        TextView nameLabel = (TextView) view.findViewById(R.id.forecastNameText);
        TextView dateLabel = (TextView) view.findViewById(R.id.forecastDateText);
        TextView timeLabel = (TextView) view.findViewById(R.id.forecastHourLabel);
        TextView tempLabel = (TextView) view.findViewById(R.id.tempUnit);
        TextView rainLabel = (TextView) view.findViewById(R.id.rainUnit);
        TextView presLabel = (TextView) view.findViewById(R.id.presUnit);
        TextView windLabel = (TextView) view.findViewById(R.id.windUnit);

        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);

        String tempUnit = SettingsStore.getTempUnit(context);
        String rainUnit = SettingsStore.getPrecipitationUnit(context);
        String presUnit = SettingsStore.getPressUnit(context);
        String windUnit = SettingsStore.getWindUnit(context);

        tempLabel.setText(tempUnit);
        rainLabel.setText(rainUnit);
        presLabel.setText(presUnit);
        windLabel.setText(windUnit);

        // Midpoint of the window, e.g. start 1000 and end 4600 give 2800 seconds, which becomes
        // 2,800,000 ms for formatting.
        long epochMiddle = (epochEnd + epochStart) / 2;

        // dateLabel receives only the weekday, while timeLabel receives the abbreviated date with
        // the year.
        final String date = DateUtils.formatDateTime(context, epochMiddle * 1000, DateUtils.FORMAT_SHOW_WEEKDAY );
        final String time = DateUtils.formatDateTime(context, epochMiddle * 1000, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);

        final ForecastLocation location = new ForecastLocation();
        // Loaded here on the calling thread because the name label and the daytime check for the
        // background both need it before the asynchronous load finishes.
        location.loadById(context, forecastId);

        nameLabel.setText(String.format(Locale.getDefault(), "%s", location.getName()));
        dateLabel.setText(date);
        timeLabel.setText(time);

        dailyList = (RecyclerView) view.findViewById(R.id.dailyForecastList);
        if (dailyList != null) {
            dailyList.setLayoutManager(new LinearLayoutManager(getContext()));
            dailyList.setItemAnimator(new DefaultItemAnimator());
            // Placeholder adapter with no location; ForecastListener replaces it once the forecast
            // arrives.
            dailyList.setAdapter(new WeatherAdapter(context, null, epochStart));
            dailyList.setNestedScrollingEnabled(false);
        }

        hourlyList = (RecyclerView) view.findViewById(R.id.hourlyForecastList);
        LinearLayoutManager layoutManager = new MyLinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        hourlyList.setLayoutManager(layoutManager);
        hourlyList.setItemAnimator(new DefaultItemAnimator());
        // The hourly placeholder uses 0 as its start time, while its replacement uses epochStart.
        hourlyList.setAdapter(new HourlyForecastAdapter(context, this, null, 0));

        // The load is handed to AppUtils with no second task; results come back through
        // ForecastListener.onLoaded or onTimeout.
        AppUtils.runBackgroundThenUiForContext(context, () -> ForecastDetailFragment.this.loadForecast(location, context), null);

        RelativeLayout background = (RelativeLayout) view.findViewById(R.id.background);

        // Background setting: 1 always uses the weather background, 2 picks light or weather by
        // whether the window midpoint is daytime at this location, and any other value uses light.
        int theme = SettingsStore.getBackground(context);
        if( theme == 1 ) {
            background.setBackgroundResource(R.drawable.weather_background);
        } else if( theme == 2 ) {
            if( SettingsStore.isDaytime(location, epochMiddle) ) {
                background.setBackgroundResource(R.drawable.background_light);
            } else {
                background.setBackgroundResource(R.drawable.weather_background);
            }
        } else {
            background.setBackgroundResource(R.drawable.background_light);
        }

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ForecastDetailFragment.ScrollWatcher());
    }

    /**
     * Watches scrolling while the fragment is added; on the first scroll event after that stops,
     * it unregisters itself.
     */
    private class ScrollWatcher implements ViewTreeObserver.OnScrollChangedListener {
        @Override
        public void onScrollChanged() {
          // Once the fragment is no longer added, getResources can throw, so the listener removes
          // itself instead of touching the toolbar.
          if (!isAdded()) {
            try {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
          }

          try {
            // Scrolling past arc_height pixels slides a shown toolbar away; scrolling back above it
            // brings a hidden toolbar back.
            if (scrollView.getScrollY() > getResources().getDimensionPixelSize(R.dimen.arc_height)) {
              if (getViewController().isToolbarShown()) {
                getViewController().slideToolbarAway();
              }
            } else {
             if (!getViewController().isToolbarShown()) {
                getViewController().resetToolbar();
              }
            }
          } catch (Exception e) {
                // Any failure while toggling the toolbar is logged, and the listener is removed so
                // the same error does not repeat on every scroll.
                Log.e("demoAppCodeLFDF", "Scroll Error!" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                try {
                  scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
                } catch (Exception ex) {
                  e.printStackTrace();
                }
          }
        }
    }
}
