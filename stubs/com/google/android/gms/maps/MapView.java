// Stand-in for Google Maps' MapView (a map renderer, not rebuilt): a plain view with a solid background, markers as dots and a my-location button.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xFFAAD3DF;
    private static final int MARKER = 0xFFD32F2F;
    private static final int MY_LOCATION = 0xFF1565C0;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Button myLocationButton;
    private boolean resumed;
    private boolean listening;
    private float downX;
    private float downY;

    private final LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            map.onMyLocationChange(location);
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        myLocationButton = new Button(context);
        myLocationButton.setText("My location");
        myLocationButton.setVisibility(GONE);
        myLocationButton.setOnClickListener(v -> map.onMyLocationButtonClick());
        addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * The saved state is ignored and no onSaveInstanceState exists, so the camera is not restored
     * as the real view does.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        resumed = true;
        updateListening();
    }

    public void onPause() {
        resumed = false;
        updateListening();
    }

    public void onDestroy() {
        resumed = false;
        updateListening();
    }

    public void onLowMemory() {
    }

    void onMyLocationEnabled(boolean enabled) {
        myLocationButton.setVisibility(enabled ? VISIBLE : GONE);
        updateListening();
        invalidate();
    }

    /** The my-location layer follows the enabled providers while the map is resumed. */
    private void updateListening() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        boolean wanted = resumed && map.isMyLocationEnabled();
        if (wanted == listening) {
            return;
        }
        try {
            if (wanted) {
                for (String provider : manager.getProviders(true)) {
                    if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                        // Each non-passive provider feeds the dot directly every 10 s, instead of
                        // a fused fix.
                        manager.requestLocationUpdates(provider, 10000L, 0F, myLocationListener,
                                Looper.getMainLooper());
                    }
                }
            } else {
                manager.removeUpdates(myLocationListener);
            }
            listening = wanted;
        } catch (SecurityException e) {
            manager.removeUpdates(myLocationListener);
            listening = false;
        }
    }

    /** Degrees per pixel: the whole world is 256 dp wide at zoom 0 and doubles with each level. */
    private double degreesPerPixel() {
        float density = getResources().getDisplayMetrics().density;
        // Latitude uses the same scale as longitude, a linear projection unlike the real Mercator
        // one, so points far from the equator land in other places; at density 1 and zoom 0 this
        // is 360 / 256 ≈ 1.41 degrees per pixel.
        return 360.0 / (256.0 * density * Math.pow(2.0, map.getCameraPosition().zoom));
    }

    LatLng fromScreen(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double dpp = degreesPerPixel();
        double lat = camera.target.latitude - (y - getHeight() / 2.0) * dpp;
        double lon = camera.target.longitude + (x - getWidth() / 2.0) * dpp;
        return new LatLng(Math.max(-85.0, Math.min(85.0, lat)), lon);
    }

    private float[] toScreen(double latitude, double longitude) {
        CameraPosition camera = map.getCameraPosition();
        double dpp = degreesPerPixel();
        double dLon = longitude - camera.target.longitude;
        dLon = ((dLon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return new float[]{(float) (getWidth() / 2.0 + dLon / dpp),
                (float) (getHeight() / 2.0 - (latitude - camera.target.latitude) / dpp)};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a flat colour is drawn; there are no map tiles.
        canvas.drawColor(BACKGROUND);
        float radius = 6f * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers()) {
            float[] p = toScreen(marker.getPosition().latitude, marker.getPosition().longitude);
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            paint.setColor(MARKER);
            canvas.drawCircle(p[0], p[1], radius, paint);
            if (icon != null) {
                // A real marker with an icon shows just the icon; here the red dot stays under it.
                canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight(), null);
            }
        }
        Location me = map.getMyLocation();
        if (me != null) {
            float[] p = toScreen(me.getLatitude(), me.getLongitude());
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p[0], p[1], radius + 2f, paint);
            paint.setColor(MY_LOCATION);
            canvas.drawCircle(p[0], p[1], radius, paint);
        }
    }

    /** A tap (not a drag) becomes a map click at the point under the finger. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Drags and pinches never move or zoom the camera here, unlike the real map; only taps are
        // reported.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    performClick();
                    map.onMapClick(fromScreen(event.getX(), event.getY()));
                }
                return true;
            default:
                return true;
        }
    }
}
