/*
 * Builds the location screen: createFragment returns a new LocationFragment with the given
 * isFullyLoaded flag; context goes unused.
 */
package app.locationpicker;

import android.content.Context;

public abstract class FragmentFactory {
    public FragmentFactory() {
    }

    public static BaseFragment createFragment(Context context, boolean isFullyLoaded) {
        LocationFragment fragment = new LocationFragment();
        fragment.setFullyLoaded(isFullyLoaded);
        return fragment;
    }
}
