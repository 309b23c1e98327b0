/*
 * Exposes one id resource value as a constant, assigned once when the class initializes.
 */
package constants;

import com.quaveren.weather.pocketweather.R;

/**
 * Holds a resource identifier.
 */
public abstract class ResourceConstants {

    public static final int resourceId;

    static {
        resourceId = R.id.resource_constants_value;
    }
}
