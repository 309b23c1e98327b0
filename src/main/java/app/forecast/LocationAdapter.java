/*
 * Lists the saved forecast locations in a RecyclerView, one collapsible row per location, loaded
 * from ForecastLocation storage when the adapter is built. Tapping a row or its arrow icon toggles
 * an options panel inside that row. One panel button clears the location's raw data and opens the
 * host fragment's edit screen; the other shows a details dialog whose delete button removes the
 * location from storage and from the list. Binding resets a row to its collapsed look each time,
 * so a notifyItemChanged after closing the panel also restores the arrow and elevation. The
 * RecyclerView is held through a weak reference, and the last dialog is kept so it can be
 * dismissed when the adapter is detached.
 */
package app.forecast;

import com.quaveren.weather.pocketweather.R;

import app.ads.AppUtils;
import app.ads.SettingsStore;
import app.locationpicker.BaseFragment;
import app.weather.ForecastLocation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class LocationAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * Held weakly so the adapter does not keep the list view alive; the dialog handlers that need
     * an adapter position return early once it has been cleared.
     */
    private final WeakReference recyclerRef;
    /**
     * Snapshot of the stored locations, indexed by adapter position; replaced with a fresh load
     * from storage after a delete.
     */
    private ArrayList locations;
    private final BaseFragment host;
    /**
     * Last dialog built by showDetailsDialog; onDetachedFromRecyclerView dismisses it.
     */
    private AlertDialog dialog;

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        final View rowView;
        final TextView titleView;
        final TextView coordsView;
        final ImageView statusIcon;
        final ImageView expandIcon;
        final LinearLayout panel;
        /**
         * Elevation the row had when inflated; bindLocation restores it, which undoes the +2 added
         * while a panel is open.
         */
        final float elevation;

        LocationViewHolder(View row) {
            super(row);
            rowView = row;
            titleView = row.findViewById(R.id.tvNameLocation);
            coordsView = row.findViewById(R.id.tvCoordinates);
            statusIcon = row.findViewById(R.id.ivErrorIcon);
            expandIcon = row.findViewById(R.id.ivArrowRowLocation);
            panel = row.findViewById(R.id.row_expanded_location);
            elevation = row.getElevation();
        }
    }

    public LocationAdapter(BaseFragment hostFragment, RecyclerView recyclerView) {
        this.host = hostFragment;
        context = hostFragment.getContext();
        recyclerRef = new WeakReference<>(recyclerView);
        locations = ForecastLocation.loadAll(context);
    }

    /**
     * Lets the arrow icon act like a tap on the row, so both run the same togglePanel listener set
     * in bindLocation.
     */
    private static void performRowClick(LocationViewHolder holder, View button) {
        holder.rowView.callOnClick();
    }

    /**
     * The cleared raw data is saved before the edit screen is opened for this
     * location's id. The row is then rebound at its position when the button is tapped.
     */
    private void clearLocation(final ForecastLocation location, View detailsPanel, int position, View arrowView) {
        location.setRawData("");
        location.save(context);
        host.getViewController().editLocation(true, true, location.getDatabaseId());
        ((ViewManager)detailsPanel.getParent()).removeView(detailsPanel);
        notifyItemChanged(position);
    }

    /**
     * Delete-button handler: clears the SettingsStore entry kept under the location's id and the
     * location's stored record, reports the removal at the row's current child position, then
     * reloads the list from storage.
     */
    private void removeLocation(View detailsPanel, ForecastLocation location, LocationViewHolder holder, DialogInterface dialogInterface, int button) {
        RecyclerView recyclerView = (RecyclerView)recyclerRef.get();
        if (recyclerView == null) {
            return;
        }
        ((ViewManager)detailsPanel.getParent()).removeView(detailsPanel);
        SettingsStore.removeLastWarningAt(context, location.getDatabaseId());
        ForecastLocation.deleteById(context, "" + location.getDatabaseId());
        notifyItemRemoved(recyclerView.getChildAdapterPosition(holder.rowView));
        locations = ForecastLocation.loadAll(context);
    }

    /**
     * Close-button handler: removes the options panel and rebinds the row at its current position,
     * which resets the arrow and the elevation.
     */
    private void dismissPanel(View detailsPanel, LocationViewHolder holder, DialogInterface dialogInterface, int button) {
        RecyclerView recyclerView = (RecyclerView)recyclerRef.get();
        if (recyclerView == null) {
            return;
        }
        ((ViewManager)detailsPanel.getParent()).removeView(detailsPanel);
        notifyItemChanged(recyclerView.getChildAdapterPosition(holder.rowView));
    }

    private void showDetailsDialog(final ForecastLocation location, final View detailsPanel, final LocationViewHolder holder, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.title_info));
        // Coordinates are stored as integer millionths of a degree, so dividing by 1e6 gives
        // degrees, e.g. 52520000 becomes 52.52 for the message's format arguments.
        builder.setMessage(String.format(Locale.getDefault(), context.getString(R.string.msg_info_details), location.getName(), location.getLatitudeE6() / 1e6d, location.getLongitudeE6() / 1e6d));
        builder.setPositiveButton(context.getString(R.string.label_delete), (di, i) -> removeLocation(detailsPanel, location, holder, di, i));
        builder.setNegativeButton(context.getString(R.string.label_close), (dialogInterface, i) -> dismissPanel(detailsPanel, holder, dialogInterface, i));
        // show() displays the dialog and returns it; keeping it lets onDetachedFromRecyclerView
        // close it if the list goes away while it is open.
        this.dialog = builder.show();
    }

    private static void raiseRow(LocationViewHolder holder) {
        // Each open adds 2 to the current elevation and each close subtracts 2; bindLocation
        // resets the row to the stored base value, so these offsets do not pile up across rebinds.
        holder.rowView.setElevation(holder.rowView.getElevation() + 2.0f);
    }

    private static void pauseAnimation() {
        // Blocks the calling thread for 600 ms; togglePanel passes it to
        // AppUtils.runBackgroundThenUiForView as the step before lowerRow.
        SystemClock.sleep(600L);
    }

    private static void lowerRow(LocationViewHolder holder) {
        holder.rowView.setElevation(holder.rowView.getElevation() - 2.0f);
    }

    private void togglePanel(final ForecastLocation location, final int position, final LocationViewHolder holder, final View rowView) {
        // The panel counts as open when a view with id layoutLocationOptions is found anywhere
        // under the row; otherwise a new options layout is inflated, wired and added.
        LinearLayout existingPanel = rowView.findViewById(R.id.layoutLocationOptions);
        if (existingPanel == null) {
            // With a null parent the root's own layout attributes are not applied; addView later
            // gives it the panel's default layout parameters.
            View contentView = LayoutInflater.from(rowView.getContext())
                    .inflate(R.layout.row_notification, null, false);
            ((ImageView)rowView.findViewById(R.id.ivArrowRowLocation)).setImageResource(R.drawable.ic_arrow_dropup);
            Button clearBtn = contentView.findViewById(R.id.btnDelLocation);
            Button detailsBtn = contentView.findViewById(R.id.btnDetailLocations);
            // The position is read when the button is tapped, not when the panel was built, so it
            // follows any moves made after binding.
            clearBtn.setOnClickListener(v -> clearLocation(location, contentView, holder.getBindingAdapterPosition(), v));
            detailsBtn.setOnClickListener(v -> showDetailsDialog(location, contentView, holder, v));
            AppUtils.runBackgroundThenUiForView(holder.rowView, null, () ->  raiseRow(holder));
            holder.panel.addView(contentView);
        } else {
            ((ViewManager)existingPanel.getParent()).removeView(existingPanel);
            ((ImageView)rowView.findViewById(R.id.ivArrowRowLocation)).setImageResource(R.drawable.ic_arrow_dropdown);
            // Closing runs the 600 ms pause before lowering the row, while opening passes null and
            // raises the row with no step before it.
            AppUtils.runBackgroundThenUiForView(holder.rowView, () -> pauseAnimation(), () -> lowerRow(holder));
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the locations snapshot, so it changes only when that list is
        // reloaded.
        return locations.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLocation((LocationViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stays null until the first details dialog has been shown.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the location at position in the holder, first clearing any panel, arrow state and
     * elevation left over from an earlier bind.
     */
    public void bindLocation(LocationViewHolder holder, int position) {
        final ForecastLocation location = (ForecastLocation) locations.get(position);
        // A recycled or rebound row starts collapsed, without the panel of the location it showed
        // before.
        holder.panel.removeAllViews();
        holder.expandIcon.setImageResource(R.drawable.ic_arrow_dropdown);
        holder.rowView.setElevation(holder.elevation);
        holder.titleView.setText(location.getName());
        try {
            // Coordinates are shown in degrees with two decimals in the default locale, e.g.
            // 48856613 and 2352222 give (48.86; 2.35); if formatting throws, the error is logged
            // and binding goes on.
            holder.coordsView.setText(String.format(Locale.getDefault(), "(%.2f; %.2f)", location.getLatitudeE6() / 1e6d, location.getLongitudeE6() / 1e6d));
        } catch (Exception e) {
            AppUtils.logError(e, "exampleVendorTag", "77");
        }
        holder.expandIcon.setOnClickListener(v -> performRowClick(holder, v));
        // The listener keeps the position from this bind and hands it to togglePanel together with
        // the holder.
        holder.rowView.setOnClickListener(view -> togglePanel(location, position, holder, view));
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_location, parent, false);
        return new LocationViewHolder(view);
    }
}
