package attrs;

import com.quaveren.weather.pocketweather.R;

/**
 * Attribute arrays of the app's styleables (res/values/attrs.xml); index i reads the i-th attr.
 */
public final class StyleableIds {

    public static final int[] VTextView = { R.attr.direction };

    private StyleableIds() {
    }
}
