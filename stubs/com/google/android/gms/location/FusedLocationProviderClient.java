// Stand-in for Google Play services' fused location client: hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FusedLocationProviderClient {
    /** How long a current-location request waits for a fix before answering null. */
    private static final long CURRENT_LOCATION_TIMEOUT_MS = 30000L;

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Enabled providers except "passive", GPS first for high accuracy, the network first otherwise. */
    private List<String> providers(LocationManager manager, int priority) {
        List<String> result = new ArrayList<>();
        if (manager == null || priority == LocationRequest.PRIORITY_NO_POWER) {
            return result;
        }
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                result.add(provider);
            }
        }
        if (priority != LocationRequest.PRIORITY_HIGH_ACCURACY) {
            Collections.reverse(result);
            if (result.remove(LocationManager.NETWORK_PROVIDER)) {
                result.add(0, LocationManager.NETWORK_PROVIDER);
            }
        } else if (result.remove(LocationManager.GPS_PROVIDER)) {
            result.add(0, LocationManager.GPS_PROVIDER);
        }
        return result;
    }

    /** The newest last known fix of the enabled providers, or null. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            LocationManager manager = manager();
            Location best = null;
            if (manager != null) {
                // Picks the newest fix of the enabled providers, passive included, by its time
                // rather than returning a fused estimate.
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
            source.setResult(best);
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * Asks the enabled providers for one fix; the first one answers. Without an enabled provider,
     * or when no fix comes in time, the answer is null. Cancelling the token cancels the task.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> source = token != null
                ? new TaskCompletionSource<>(token) : new TaskCompletionSource<>();
        LocationManager manager = manager();
        List<String> providers = providers(manager, priority);
        if (providers.isEmpty()) {
            source.trySetResult(null);
            return source.getTask();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                manager.removeUpdates(this);
                source.trySetResult(location);
            }
        };
        try {
            for (String provider : providers) {
                // Unlike the fused provider, each listed provider is asked at once with no
                // interval or distance limit, and the first fix to arrive wins, whatever its
                // accuracy.
                manager.requestLocationUpdates(provider, 0L, 0F, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            source.trySetException(e);
            return source.getTask();
        }
        handler.postDelayed(() -> {
            manager.removeUpdates(listener);
            source.trySetResult(null);
        }, CURRENT_LOCATION_TIMEOUT_MS);
        if (token != null) {
            token.onCanceledRequested(() -> manager.removeUpdates(listener));
        }
        return source.getTask();
    }
}
