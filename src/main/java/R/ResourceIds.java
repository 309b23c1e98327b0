/*
 * Exposes one id resource value as a constant, set once at class initialization.
 */
package R;

import com.quaveren.weather.pocketweather.R;

/**
 * Holds a resource identifier.
 */
public abstract class ResourceIds {

    public static final int resourceId;

    static {
        resourceId = R.id.resource_ids_value;
    }
}
