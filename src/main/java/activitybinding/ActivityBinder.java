/*
 * Takes the host activity but keeps nothing; the constructor and attach are empty.
 */
package activitybinding;

import com.quaveren.weather.pocketweather.MainActivity;

public class ActivityBinder {

    public ActivityBinder(MainActivity hostActivity) {
    }

    public void attach() {
    }
}
