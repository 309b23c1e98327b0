/*
 * A single forecast value with its epoch-second timestamp, ordered by timestamp alone so that
 * ForecastLocation can sort each series and drop duplicate times.
 */
package app.weather;

public class ForecastPoint
implements Comparable {
    public float value = 0.0f;
    public long timestamp = 0L;

    public int compareByTime(ForecastPoint forecastPoint) {
        if (this.timestamp < forecastPoint.timestamp) {
            return -1;
        }
        if (this.timestamp != forecastPoint.timestamp) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compareTo(Object object) {
        return this.compareByTime((ForecastPoint)object);
    }
}
