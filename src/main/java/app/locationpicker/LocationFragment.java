/*
 * Lets the user pick a forecast location by tapping the map, searching (system search or Places
 * autocomplete), typing coordinates, or using the device position, and collects the result in a
 * shared ForecastLocation. onViewCreated chooses the starting location from the arguments or the
 * last saved id, loads the map asynchronously and starts platform location updates. Most inputs
 * end in setLocation, which hands a Location to updateLocationUi to refresh the labels and marker
 * and, when the stored name is too far away, start a reverse-address lookup whose
 * AddressResultReceiver writes the name back into SettingsStore. Static fields (store,
 * addressResolved, pendingCityJson, fallbackListener) are shared by every instance; onPause writes
 * the current pick into store, and the finish button saves it and navigates away.
 */
package app.locationpicker;

import com.quaveren.weather.pocketweather.R;

import app.ads.AppUtils;
import app.ads.SettingsStore;

import app.weather.ForecastLocation;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quaveren.weather.pocketweather.services.FetchAddressIntentServiceOld;
import com.quaveren.weather.pocketweather.services.ServiceAvailability;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocationFragment extends BaseFragment {
    /**
     * One listener shared by all instances; it points at whichever fragment last ran
     * startLocationUpdates, and stopLocationUpdates unbinds it only if it still points at the
     * stopping fragment.
     */
    private static final FallbackLocationListener fallbackListener = new FallbackLocationListener();


    /**
     * Location being edited, shared across instances: onViewCreated seeds it, saveState overwrites
     * its name and coordinates on every pause, and saveSelection persists it.
     */
    private static final ForecastLocation store = new ForecastLocation();
    /**
     * Set to false when startLocationUpdates begins and to true when the address service returns
     * any non-null result; while it is true the fallback listener ignores new fixes, so a resolved
     * pick is not overwritten.
     */
    private static boolean addressResolved = false;
    /**
     * Public hand-off read in onResume; when it is non-empty and the map exists,
     * restorePendingCity parses its "city", "lat" and "lon" keys and clears it only if parsing
     * succeeds.
     */
    public static String pendingCityJson = "";


    private TextView addressView;
    private TextView latView;
    private TextView lngView;

    private MapView mapView;
    private GoogleMap googleMap;

    /**
     * Starts as true and is replaced by the ServiceAvailability callback in onResume; true sends
     * the search button to the system search, false to Places autocomplete.
     */
    private boolean searchServiceAvailable = true;
    private boolean fullyLoaded = false;
    /**
     * Guards initPlaces so Places.initialize runs at most once per fragment instance.
     */
    private boolean placesInitialized = false;

    /**
     * Coordinates that saveState writes out; updateLocationUi replaces it with a copy of each new
     * location, while onEditConfirmed also sets it in place.
     */
    private Location pickedLocation = new Location("internal");
    /**
     * Location most recently sent to the address service; the receiver stores these coordinates
     * next to the returned name.
     */
    private Location resolvedLocation;

    /**
     * A new receiver is created for each lookup with a Handler bound to the calling thread's
     * looper, so results are delivered on that thread.
     */
    private AddressResultReceiver addressReceiver;

    /**
     * Raw list of Location objects queued while a lookup service is already running; after a
     * result only the last entry is replayed and the rest are dropped.
     */
    private final ArrayList pendingLocations = new ArrayList();

    /**
     * Either fine or coarse permission is enough.
     */
    private void requestLocationIfPermitted(Context context) {
        // The map's my-location layer needs one of the two permissions, so without either the
        // method returns and leaves the button unset.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Returning true from this handler consumes the click and stops the map's default camera
        // move; useCurrentLocationIfAvailable returns false only when no fix exists yet, which
        // leaves the default behaviour in place.
        googleMap.setOnMyLocationButtonClickListener(() -> useCurrentLocationIfAvailable());
        googleMap.setMyLocationEnabled(true);
    }

    /**
     * Receives fixes from the platform LocationManager, used when Play services is missing and as
     * the first-run position, and forwards them to the bound fragment with an empty name so the
     * name comes from settings or a lookup.
     */
    private static class FallbackLocationListener implements LocationListener {
        LocationFragment fragment;
        LocationManager locationManager;

        void bindFragment(LocationFragment f) {
            this.fragment = f;
        }

        void bindManager(LocationManager lm) {
            this.locationManager = lm;
        }

        @Override
        public void onLocationChanged(Location location) {
            try {
                // A detached fragment can no longer update views, so the listener unregisters
                // itself from the bound manager and drops the fix.
                if (!fragment.isAdded()) {
                    locationManager.removeUpdates(this);
                    locationManager.removeUpdates(this);
                    return;
                }
                // After a lookup has returned, later fixes are ignored so they do not move the
                // picked location.
                if (isAddressResolved()) return;
                fragment.updateLocationUi("", location);
                Log.d("quaveRenCodeLF", "Fallback Location changed: " + location);
            } catch (Exception e) {
                Log.e("quaveRenCodeLF", "LF576: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Sends the receiver and resolvedLocation as extras; both must already be set, as
     * checkAndResolveAddress does, because the service reports back through addressReceiver.
     */
    private void startAddressService() {
        try {
            Context context = getActivity();
            if (context == null) {
                return;
            }
            Intent intent = new Intent(context, FetchAddressIntentServiceOld.class);
            intent.putExtra("com.quaveren.weather.pocketweatherfree.RECEIVER", addressReceiver);
            intent.putExtra("com.quaveren.weather.pocketweatherfree.LOCATION_DATA_EXTRA", resolvedLocation);
            context.startService(intent);
        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "LF571: " + e.getLocalizedMessage());
        }
    }

    /**
     * Handles the lookup service's reply: it writes the name and coordinates to SettingsStore,
     * redraws from the stored values, then replays the newest queued location.
     */
    public class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData == null) {
                return;
            }
            try {
                // Any non-null result, success or failure, counts as resolved, which stops the
                // fallback listener from changing the UI.
                setAddressResolved(true);
                Context context = getContext();

                // Result code 0 is the success path, with the name carried under the
                // RESULT_DATA_KEY extra.
                if (resultCode == 0) {
                    String forecastName = resultData.getString("com.quaveren.weather.pocketweatherfree.RESULT_DATA_KEY");
                    addressView.setText(forecastName);
                    SettingsStore.setLocationName(context, forecastName);
                    SettingsStore.setLatitude(context, resolvedLocation.getLatitude());
                    SettingsStore.setLongitude(context, resolvedLocation.getLongitude());
                } else {
                    // On failure the stored name is kept only if the stored point is within 500 m
                    // of the looked-up one; for example, 300 m away keeps the old name and 800 m
                    // away shows "-". Either way the shown name and new coordinates are saved, so
                    // later 500 m checks measure from this point.
                    Location storedLocation = new Location("geo");
                    storedLocation.setLatitude(SettingsStore.getLatitude(context));
                    storedLocation.setLongitude(SettingsStore.getLongitude(context));
                    if (storedLocation.distanceTo(resolvedLocation) > 500) {
                        addressView.setText("-");
                    } else {
                        addressView.setText(SettingsStore.getLocationName(context));
                    }
                    SettingsStore.setLocationName(context, addressView.getText().toString());
                    SettingsStore.setLatitude(context, resolvedLocation.getLatitude());
                    SettingsStore.setLongitude(context, resolvedLocation.getLongitude());
                }
                // Re-reads the name and coordinates just saved, so the label and marker match
                // SettingsStore.
                refreshCurrentAddress();

                // Only the newest queued fix is replayed, and checkAndResolveAddress applies its
                // 500 m test again, now against the coordinates stored just above.
                if (!pendingLocations.isEmpty()) {
                    Location pendingLocation = (Location) pendingLocations.get(pendingLocations.size() - 1);
                    pendingLocations.clear();
                    checkAndResolveAddress(pendingLocation);
                }
            } catch (Exception e) {

                Log.e("quaveRenCodeLF", "LF613: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Asks only when the SettingsStore.isAutoLocation check passes and neither permission is granted. Request
     * code 31337 is handled in onRequestPermissionsResult.
     */
    static void requestLocationPermission(Activity activity) {
        try {
            // Asks for fine location only; coarse location is checked here but never requested.
            if (activity != null && SettingsStore.isAutoLocation(activity) &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 31337);
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "LM219: " + e.getLocalizedMessage());
        }
    }

    /**
     * Looks for the lookup service among running services by class name; checkAndResolveAddress
     * uses this to queue a location instead of starting a second lookup.
     */
    private boolean isAddressServiceRunning() {
        Activity activity = getActivity();

        if (activity == null) return false;

        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FetchAddressIntentServiceOld.class.getName().equals(runningServiceInfo.service.getClassName())) {
                Log.e("quaveRenCodeLF", "Service FetchAddressIntentService is working!");
                return true;
            }
        }
        return false;
    }

    /**
     * Unregisters the shared listener from the platform manager; the binding is cleared first and
     * only when it belongs to this fragment, so another instance's binding stays in place.
     */
    private void stopLocationUpdates() {
        try {
            FallbackLocationListener listener = fallbackListener;
            if (listener.fragment == this) listener.bindFragment(null);
            Context context = getActivity();

            if (context == null) return;

            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) return;

            manager.removeUpdates(listener);
            manager.removeUpdates(listener);

        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "LF818: " + e.getLocalizedMessage());
        }
    }

    /**
     * Shows the name from SettingsStore at once, then draws the marker at the stored coordinates
     * with that title through AppUtils, whose first step is a no-op; this runs only when the map
     * view exists.
     */
    private void refreshCurrentAddress() {
        Context context = this.getContext();
        Location storedLocation = new Location("geo");
        storedLocation.setLatitude(SettingsStore.getLatitude(context));
        storedLocation.setLongitude(SettingsStore.getLongitude(context));
        String storedName = SettingsStore.getLocationName(context);
        this.addressView.setText(storedName);

        if (this.mapView != null) {
            AppUtils.runBackgroundThenUiForContext(context,
                    () -> doNothing(),
                    () -> LocationFragment.this.showLocationMarker(storedLocation, storedName));
        }
    }

    // Hides the map and falls back to the platform location providers when Play services are unavailable.
    private void checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        Context context = this.getContext();
        if (context == null) return;
        // Without Play services the map is hidden and platform location updates supply the
        // position.
        if (availability.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            this.mapView.setVisibility(View.INVISIBLE);
            this.startLocationUpdates();
        } else {
            this.mapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pre-fills the dialog with the current name and coordinate labels; Accept passes the three
     * input views to onEditConfirmed, and Cancel does nothing.
     */
    private void showEditDialog() {
        // Build a modal dialog for editing location fields
        Activity activity = this.getActivity();
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_edit_location, null);
        TextView cityInput = view.findViewById(R.id.city_input);
        TextView lngInput = view.findViewById(R.id.lng_text_view);
        TextView latInput = view.findViewById(R.id.lat_text_view);
        cityInput.setText(this.addressView.getText());
        lngInput.setText(this.lngView.getText());
        latInput.setText(this.latView.getText());
        builder.setView(view).setPositiveButton(R.string.accept,
                (dialog, which) -> LocationFragment.this.onEditConfirmed(lngInput, latInput, cityInput, dialog, which))
                .setNegativeButton(R.string.cancel,
                        (dialog, which) -> LocationFragment.this.onEditCancelled(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Decodes the locator resource as a bitmap; if that yields null, such as for a vector
     * resource, the drawable is rasterised. The result is then tinted into a new ARGB bitmap, and
     * if tinting fails the untinted bitmap is returned. With no context, the decoded bitmap is
     * returned untinted and may be null.
     */
    private Bitmap createMarkerIcon() {
        Bitmap iconBitmap = null;
        Context context = this.getContext();
        iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.locator);
        if (context == null) return iconBitmap;
        if (iconBitmap == null) {
            Drawable iconDrawable = ContextCompat.getDrawable(context, R.drawable.locator);
            if (iconDrawable != null) {
                iconBitmap = vectorToBitmap((VectorDrawable) iconDrawable);
            }
        }
        try {
            Paint paint = new Paint();
            // SRC_IN keeps the icon's alpha and replaces every visible pixel's colour with
            // whiteBright, so the shape stays and only the colour changes.
            ColorFilter colorFilter = new PorterDuffColorFilter(this.getResources().getColor(R.color.whiteBright),
                    PorterDuff.Mode.SRC_IN);
            paint.setColorFilter(colorFilter);
            if (iconBitmap != null) {
                Bitmap filteredBitmap = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(filteredBitmap);
                canvas.drawBitmap(iconBitmap, 0F, 0F, paint);
                iconBitmap = filteredBitmap;
            }
        } catch (Exception e) {
        }
        return iconBitmap;
    }

    /**
     * Only a ResolvableApiException can open the system dialog for changing location settings; its
     * result comes back to the activity with request code 123, which this fragment does not
     * handle.
     */
    private static void resolveSettingsError(Activity activity, Exception e) {
        if (!(e instanceof ResolvableApiException))
            return;
        try {
            ResolvableApiException resolvable = (ResolvableApiException) e;
            resolvable.startResolutionForResult(activity, 123);
        } catch (IntentSender.SendIntentException sendEx) {
        }
    }

    /**
     * The bitmap takes the drawable's intrinsic size, and the bounds must cover the canvas before
     * drawing or the vector would not be scaled onto it.
     */
    private static Bitmap vectorToBitmap(VectorDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Clears addressResolved so new fixes reach the UI again, and binds the shared listener to
     * this fragment and manager before the permission check. Then it registers for each of the
     * network and GPS providers that the device has.
     */
    private void startLocationUpdates() {
        try {
            setAddressResolved(false);
            FallbackLocationListener listener = fallbackListener;
            Context context = getActivity();

            if (context == null) return;

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return;
            listener.bindFragment(this);
            listener.bindManager(locationManager);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            try {
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    // Updates arrive at most every 10,000 ms and only after 300 m of movement, for
                    // both providers.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 300F, listener);
                }
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 300F, listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "LF670: " + e.getLocalizedMessage());
        }
    }

    /**
     * A fixed US locale makes NumberFormat parsing and "%.2f" formatting both use '.' as the
     * decimal point, whatever the device language.
     */
    private Locale getLocale() {
        return Locale.US;
    }

    /**
     * Parses each field with NumberFormat (empty counts as 0) and clamps it to the valid range,
     * for example longitude "200.5" becomes 180.0 and is shown as "180.00", and latitude "-95"
     * becomes -90.00. Text that does not start with a number throws, and the message is shown in
     * an alert.
     */
    private void onEditConfirmed(TextView lngInput, TextView latInput, TextView cityInput, DialogInterface dialog, int which) {
        try {
            Locale locale = getLocale();

            double lonVal = lngInput.getText().toString().equals("") ?
                    0.0 : NumberFormat.getInstance(locale).parse(lngInput.getText().toString()).doubleValue();
            lonVal = Math.max(Math.min(lonVal, 180.0), -180.0);
            this.lngView.setText(String.format(locale, "%.2f", lonVal));

            double latVal = latInput.getText().toString().equals("") ?
                    0.0 : NumberFormat.getInstance(locale).parse(latInput.getText().toString()).doubleValue();
            latVal = Math.max(Math.min(latVal, 90.0), -90.0);
            this.latView.setText(String.format(locale, "%.2f", latVal));

            // Guards against a null pickedLocation before it is set in place; setLocation then
            // replaces it with a copy anyway.
            if (this.pickedLocation == null) this.pickedLocation = new Location("internal");

            this.pickedLocation.setLongitude(lonVal);
            this.pickedLocation.setLatitude(latVal);
            LatLng coordinates = new LatLng(latVal, lonVal);
            this.setLocation(cityInput.getText().toString(), coordinates);

        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "Bad params!");
            this.getViewController().showAlert(this.getContext(), "", e.getLocalizedMessage());
        }
    }

    private static void onEditCancelled(DialogInterface dialog, int which) {
    }

    /**
     * The regex keeps the address up to the second comma-separated segment: "Main St 1,
     * Springfield, IL" becomes "Main St 1, Springfield", and an address without a comma is kept
     * whole. A null address becomes an empty name, which makes updateLocationUi look up a name.
     */
    private void onPlaceSelected(Place place, LatLng coordinates) {
        String city = place.getAddress();
        try {
            if (city != null) {
                city = city.replaceAll("^([^,]+,*[^,]*).*", "$1");
            } else {
                city = "";
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "LF578: " + e.getMessage());
        }
        this.setLocation(city, coordinates);
    }

    /**
     * When the availability check reported true, the button opens the system search instead of
     * Places. Request code 1234 must match onActivityResult, and Places must be initialized before
     * the intent is built.
     */
    private void onSearchClicked(View view) {
        if (this.searchServiceAvailable) {
            this.getViewController().openSystemSearch();
        } else {
            // Places must be initialised before the intent is built; the requested fields include
            // LAT_LNG and ADDRESS, which onActivityResult and onPlaceSelected read.
            this.initPlaces();
            Context context = this.getContext();
            if (context == null) return;
            List<Place.Field> fields = Arrays.asList(
                    Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);
            Intent intent = new Autocomplete.IntentBuilder(
                    AutocompleteActivityMode.FULLSCREEN, fields).build(context);
            this.startActivityForResult(intent, 1234);
        }
    }

    /**
     * The name label, icon and both coordinate labels all open the same edit dialog.
     */
    private void onCityClicked(View view) {
        this.showEditDialog();
    }

    private void onIconClicked(View view) {
        this.showEditDialog();
    }

    private void onLngClicked(View view) {
        this.showEditDialog();
    }

    private void onLatClicked(View view) {
        this.showEditDialog();
    }

    private void setSearchServiceAvailable(boolean available) {
        this.searchServiceAvailable = available;
    }

    /**
     * Sleeps 350 ms in the first step before restorePendingCity runs, so it blocks whichever
     * thread AppUtils runs that step on.
     */
    private static void pauseBriefly() {
        SystemClock.sleep(350L);
    }

    /**
     * The lat and lon values are read as strings and parsed as doubles; any failure is logged and
     * leaves pendingCityJson unchanged, so the next onResume tries again.
     */
    private void restorePendingCity() {
        try {
            JSONObject json = new JSONObject(pendingCityJson);
            String name = json.getString("city");
            double lat = Double.parseDouble(json.getString("lat"));
            double lon = Double.parseDouble(json.getString("lon"));
            this.setLocation(name, new LatLng(lat, lon));
            pendingCityJson = "";
        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "" + e.getMessage());
        }
    }

    /**
     * An empty name makes updateLocationUi reuse a nearby stored name or start an address lookup.
     */
    private void onMapClicked(LatLng coordinates) {
        this.setLocation("", coordinates);
    }

    /**
     * Called once the map loads. Without permission it requests fine location, whose result comes
     * back to onRequestPermissionsResult with code 31337; with permission it turns on the
     * my-location button straight away.
     */
    private void initMap(Context context, FragmentActivity activity, GoogleMap map) {
        this.googleMap = map;
        map.setOnMapClickListener(coordinates -> LocationFragment.this.onMapClicked(coordinates));
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 31337);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 31337);
            }
        } else {
            this.requestLocationIfPermitted(context);
        }
    }

    /**
     * With no locations before, the saved id is handed to showForecast, whose forecast replaces
     * the whole stack; otherwise navigateBack steps back.
     */
    private void saveSelection(Context context, View view) {
        // Saving before navigating means the stored id exists when showForecast or the previous
        // screen reads it; the warning time recorded for that id is removed.
        store.save(context);
        SettingsStore.removeLastWarningAt(context, store.getDatabaseId());

        if (this.getViewController().hasNoLocations()) {
            this.getViewController().showForecast(false, true,
                    store.getDatabaseId(), true);
        } else {
            this.getViewController().navigateBack();
        }
    }

    /**
     * RESULT_CANCELED is a user cancel. A place without coordinates is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 is the request code that onSearchClicked uses to start the autocomplete activity.
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                LatLng coordinates = place.getLatLng();
                if (coordinates != null) {
                    // onPlaceSelected runs as the UI step of AppUtils, with no first step.
                    AppUtils.runBackgroundThenUiForContext(this.getContext(),
                            null,
                            () -> LocationFragment.this.onPlaceSelected(place, coordinates));
                } else {
                    Log.e("quaveRenCodeLF", "LatLon null !!!!");
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.e("quaveRenCodeLF", "" + status.getStatusMessage());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.e("quaveRenCodeLF", "Canceled by the user.");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds the views and wires their clicks here; map setup and location loading happen
        // in onViewCreated, once the view exists.
        View view = inflater.inflate(R.layout.fragment_location_picker,
                container, false);
        this.addressView = (TextView) view.findViewById(R.id.city_text_view);
        ImageView icon = (ImageView) view.findViewById(R.id.city_image_view);
        this.latView = (TextView) view.findViewById(R.id.lat_text_view);
        this.lngView = (TextView) view.findViewById(R.id.lng_text_view);
        FloatingActionButton fab =
                (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(LocationFragment.this::onSearchClicked);
        addressView.setOnClickListener(LocationFragment.this::onCityClicked);
        icon.setOnClickListener(LocationFragment.this::onIconClicked);
        lngView.setOnClickListener(LocationFragment.this::onLngClicked);
        latView.setOnClickListener(LocationFragment.this::onLatClicked);
        return view;
    }

    @Override
    public void onDestroy() {
        // MapView needs its lifecycle calls forwarded by hand; after that the platform location
        // listener is unregistered.
        super.onDestroy();
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
        this.stopLocationUpdates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            SettingsStore.hideKeyboard(getActivity());
        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "Permission registration failure 2!");
        }
        SettingsStore.hideKeyboard(getActivity());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        // Besides forwarding to the map, the current pick is written to store each time the
        // fragment leaves the foreground.
        super.onPause();
        if (this.mapView != null) {
            this.mapView.onPause();
        }
        this.saveState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 31337) {
            Context context = this.getContext();
            // Only the first result is checked, which matches the single fine-location permission
            // requested with this code; when it is granted, platform updates start and the
            // my-location button is enabled.
            if (context != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startLocationUpdates();
                this.requestLocationIfPermitted(context);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.onResume();
        }
        // A pending city is applied only once the map view exists, after the brief pause.
        if (!pendingCityJson.isEmpty() && this.mapView != null) {
            AppUtils.runBackgroundThenUiForContext(
                    this.getContext(),
                    () -> pauseBriefly(),
                    () -> this.restorePendingCity());
        }
        BaseFragment.ViewController vc = this.getViewController();
        // With no saved locations (first run) the toolbar is hidden; otherwise it is shown and
        // reset. The drawer and the add-location item are turned off in both cases.
        if (this.getViewController().hasNoLocations()) {
            vc.setToolbarVisible(false);
            vc.setDrawerEnabled(false);
            vc.setAddLocationItemVisible(false);
        } else {
            vc.setToolbarVisible(true);
            vc.setDrawerEnabled(false);
            vc.setAddLocationItemVisible(false);
            vc.resetToolbar();
        }
        // The availability result arrives through a callback, so a search click before it arrives
        // uses the previous value, which starts as true.
        ServiceAvailability.checkAvailability(
                this.getContext(),
                available -> this.setSearchServiceAvailable(available));
    }

    /**
     * If the map has no fix yet, it registers a one-time listener that onLocationReceived removes
     * after the first non-null fix, and returns false. A known fix is applied directly. It returns
     * true also when an exception was caught.
     */
    private boolean useCurrentLocationIfAvailable() {
        try {
            Location deviceLocation = googleMap.getMyLocation();
            if (deviceLocation == null) {
                googleMap.setOnMyLocationChangeListener(result -> this.onLocationReceived(result));
                return false;
            }
            double latitude = deviceLocation.getLatitude();
            double longitude = deviceLocation.getLongitude();
            this.setLocation("", new LatLng(latitude, longitude));
        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "LF529: " + e.getLocalizedMessage());
        }
        return true;
    }

    /**
     * Applies the first fix after a my-location click and then removes itself, so later fixes do
     * not move the pick.
     */
    private void onLocationReceived(Location location) {
        if (location == null) {
            return;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        this.setLocation("", new LatLng(latitude, longitude));
        googleMap.setOnMyLocationChangeListener(null);
    }

    /**
     * The key passed to Places.initialize is put together at runtime from pieces, with newline
     * characters from the Base64 decoding removed; the flag prevents a second initialisation.
     */
    private void initPlaces() {
        Context context = this.getContext();
        if (context != null && !this.placesInitialized) {
            Charset charset;
            Places.initialize(context,
                    new String(Base64.decode("QUl6YVN5QndHVGpJQ2xnZHFaTXZkY3cK", 0), charset = StandardCharsets.UTF_8)
                            .replace("\n", "") + "346"
                            + new String(Base64.decode("STBDbnJJTDNvQW42VQo=", 0), charset).replace("\n", ""));
            this.placesInitialized = true;
        }
    }

    /**
     * An empty name is saved as "-". Coordinates are stored as integer micro-degrees, truncated:
     * 51.4768534 becomes 51476853, and ±180° fits easily in an int.
     */
    private void saveState() {
        Context context = this.getContext();
        String address = this.addressView.getText().toString();
        if (address.isEmpty()) {
            address = "-";
        }
        store.setName(address);
        store.setLatitudeE6((int) (this.pickedLocation.getLatitude() * 1000000.0d));
        store.setLongitudeE6((int) (this.pickedLocation.getLongitude() * 1000000.0d));
        store.rewindLastUpdate(context);
        store.save(context);
    }

    /**
     * Forwards onCreate and onResume to the MapView and asks for the map asynchronously; initMap
     * runs later, so googleMap stays null until then.
     */
    private void onViewCreated(Context context, FragmentActivity activity, Bundle arguments, View view, Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            MapsInitializer.initialize(activity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.getMapAsync(map -> LocationFragment.this.initMap(context, activity, map));

        // Three cases: an id argument greater than 0 loads that location; no saved ids starts a
        // new location with id 1; otherwise the last saved location's name and coordinates are
        // copied as the starting point under the next id. For example, ids [3, 7] start from
        // location 7 with new id 8. Only the last two cases start device updates.
        ArrayList locationIds = ForecastLocation.loadIds(context);
        long locationId = -1L;
        try {
            if (arguments != null) {
                locationId = arguments.getLong("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (locationId > 0L) {
            store.loadById(context, locationId);
        } else {
            if (locationIds.size() <= 0) {
                store.setDatabaseId(1L);
                this.startLocationUpdates();
            } else {
                ForecastLocation lastLocation = new ForecastLocation();
                lastLocation.loadById(context, (long) locationIds.get(locationIds.size() - 1));
                store.setLongitudeE6(lastLocation.getLongitudeE6());
                store.setLatitudeE6(lastLocation.getLatitudeE6());
                store.setName(lastLocation.getName());
                store.setDatabaseId(((long) locationIds.get(locationIds.size() - 1)) + 1L);
                this.startLocationUpdates();
            }
        }

        // A location without a name starts at Greenwich; otherwise the stored micro-degrees are
        // divided by 1e6 back into degrees.
        if (store.getName().isEmpty()) {
            this.setLocation("Greenwich", new LatLng(51.476853d, -0.002688899999999971d));
        } else {
            this.setLocation(store.getName(), new LatLng(store.getLatitudeE6() / 1000000.0d, store.getLongitudeE6() / 1000000.0d));
        }

        this.checkPlayServices();

        Button finish = (Button)view.findViewById(R.id.fin);
        finish.setOnClickListener(v -> saveSelection(context, v));
        requestLocationSettings(getActivity());
    }

    /**
     * When automatic location is on, checks that the device settings allow a balanced-power
     * request (25 s interval, 10 s fastest, 300 m minimum movement); on failure,
     * resolveSettingsError may show the system dialog for changing the settings.
     */
    static void requestLocationSettings(Activity activity) {
        try {
            boolean enableLocationSupport = SettingsStore.isAutoLocation(activity);
            if (activity == null) return;
            if (enableLocationSupport) {
                LocationRequest request = LocationRequest.create()
                        .setInterval(25000L).setFastestInterval(10000L).setSmallestDisplacement(300F)
                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                LocationSettingsRequest.Builder builder =
                        new LocationSettingsRequest.Builder().addLocationRequest(request);
                Task task = LocationServices.getSettingsClient(activity)
                        .checkLocationSettings(builder.build());
                if (task != null) {
                    task.addOnFailureListener(activity, e -> resolveSettingsError(activity, e));
                }
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "LM111: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        Context ctx = this.getContext();
        if (activity == null || ctx == null) {
            return;
        }
        onViewCreated(ctx, activity,  getArguments(), view, savedInstanceState);
    }

    private static void doNothing() {

    }

    /**
     * Clears every map marker, adds one at the coordinates titled with the current name label, and
     * zooms the camera to level 11. If building the custom icon throws, for example on a null
     * bitmap, a default marker is added instead.
     */
    private void drawMarker(LatLng coordinates) {
        if (this.googleMap == null) return;
        this.googleMap.clear();
        try {
            Bitmap markerImage = this.createMarkerIcon();
            BitmapDescriptor markerColor = BitmapDescriptorFactory.fromBitmap(markerImage);
            this.googleMap.addMarker(new MarkerOptions().position(coordinates)
                            .title(this.addressView.getText().toString()))
                    .setIcon(markerColor);
        } catch (Exception e) {
            this.googleMap.addMarker(new MarkerOptions().position(coordinates)
                    .title(this.addressView.getText().toString()));
        }
        CameraPosition cam = new CameraPosition.Builder()
                .target(coordinates).zoom(11.0f).build();
        this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cam));
    }

    /**
     * Static, so the state is shared with the static fallback listener and all fragment instances.
     */
    static boolean isAddressResolved() {
        return addressResolved;
    }

    static void setAddressResolved(boolean value) {
        addressResolved = value;
    }

    /**
     * Same as drawMarker, but the title is passed in rather than read from the label, so
     * refreshCurrentAddress can show the stored name.
     */
    private void showLocationMarker(Location location, String address) {
        LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());
        if (this.googleMap == null) return;
        this.googleMap.clear();
        try {
            Bitmap markerImage = this.createMarkerIcon();
            BitmapDescriptor markerColor = BitmapDescriptorFactory.fromBitmap(markerImage);
            this.googleMap.addMarker(new MarkerOptions().position(coordinates)
                            .title(address))
                    .setIcon(markerColor);
        } catch (Exception e) {
            this.googleMap.addMarker(new MarkerOptions().position(coordinates)
                    .title(address));
        }
        CameraPosition cam = new CameraPosition.Builder()
                .target(coordinates).zoom(11.0f).build();
        this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cam));
    }

    /**
     * Starts the address lookup service when the location is more than 500 m
     * away from the stored one; while the service is still running, the
     * location is queued instead.
     * <p>
     * @param location The location to resolve.
     */
    private void checkAndResolveAddress(Location location) {
        // Distance is measured from the coordinates in SettingsStore, which the receiver updates
        // after every lookup; within 500 m nothing happens. For example, a move of 0.005° in
        // latitude is about 556 m and starts a lookup.
        try {
            Context context = this.getContext();
            if (context == null) return;
            Location currentLocation = new Location("geo");
            currentLocation.setLatitude(SettingsStore.getLatitude(context));
            currentLocation.setLongitude(SettingsStore.getLongitude(context));
            if (currentLocation.distanceTo(location) > 500.0F) {
                if (this.isAddressServiceRunning()) {
                    pendingLocations.add(location);
                    return;
                }
                this.resolvedLocation = location;
                this.addressReceiver = new AddressResultReceiver(new Handler());
                this.startAddressService();
            }
        } catch (Exception e) {
            Log.e("quaveRenCodeLF", "LF553: " + e.getLocalizedMessage());
        }
    }

    public void setFullyLoaded(boolean bool) {
        this.fullyLoaded = bool;
    }

    /**
     * Copies the location into pickedLocation. An empty name is filled from SettingsStore when the
     * stored point is within 500 m and the stored name is longer than one character, so a stored
     * "-" placeholder is never reused. Otherwise a lookup starts and "-" is shown until it
     * returns.
     */
    private void updateLocationUi(String cityName, Location location) {
        if (location == null) {
            return;
        }
        Context context = this.getContext();
        this.pickedLocation = new Location(location);
        String finalCityName = cityName;
        if (finalCityName.isEmpty()) {
            if (context == null) {
                finalCityName = "-";
            } else {
                Location previousLocation = new Location("geo");
                previousLocation.setLatitude(SettingsStore.getLatitude(context));
                previousLocation.setLongitude(SettingsStore.getLongitude(context));
                String previousName = SettingsStore.getLocationName(context);
                if (previousLocation.distanceTo(location) <= 500.0f && previousName.length() > 1) {
                    finalCityName = previousName;
                } else {
                    this.checkAndResolveAddress(location);
                    finalCityName = "-";
                }
            }
        }

        LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());
        this.addressView.setText(finalCityName);
        // Set latitude to text view "lat_text_view"
        Locale locale = this.getLocale();
        // Labels show two decimals, for example 51.476853 becomes "51.48"; onEditConfirmed parses
        // these labels with the same locale.
        this.latView.setText(String.format(locale, "%.2f", location.getLatitude()));
        this.lngView.setText(String.format(locale, "%.2f", location.getLongitude()));

        if (this.mapView != null) {
            AppUtils.runBackgroundThenUiForContext(context,
                    () -> doNothing(),
                    () -> LocationFragment.this.drawMarker(coordinates));
        }
    }

    /**
     * Updates the address field and coordinate labels,
     * then moves the map marker to the selected position.
     * <p>
     * It is called from user interaction callbacks
     * such as place selection, map click, or coordinate edits.
     * <p>
     * @param cityName Display name for the location.
     * @param coordinates Target map coordinates.
     * @see #updateLocationUi(String, Location)
     * @see #checkAndResolveAddress(Location)
     */
    private void setLocation(String cityName, LatLng coordinates) {
        // Turns the map coordinates into a Location so that every input uses the same
        // updateLocationUi path.
        Location location = new Location("internal");
        location.setLatitude(coordinates.latitude);
        location.setLongitude(coordinates.longitude);
        this.updateLocationUi(cityName, location);
    }
}
