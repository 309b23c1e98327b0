/*
 * Keeps the app's user settings in the default SharedPreferences and turns stored SI readings into
 * the user's chosen display units, alongside static bitmap, keyboard and sunrise helpers. Each
 * typed getter or setter ties one fixed key to the private get/put helpers near the end of the
 * class, so an unset unit index falls back to the first option. The unit converters read the
 * stored index on every call and switch on it. Each value method is paired with a unit-label
 * method that must use the same index order. The icon builders draw resource drawables into square
 * ARGB bitmaps sized from a dimension resource and tint them with SRC_IN filters. The sun helpers
 * move a rise/set pair by whole days so that it sits around a given time.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import app.weather.ForecastLocation;

import java.util.Arrays;
import java.util.Random;

/**
 * Declared abstract and extending Application, yet it has no fields and every member is static, so
 * callers use it through the class name with any Context and need no instance.
 */
public abstract class SettingsStore extends Application
{
    /**
     * Writes one boolean under the given key; apply() updates the in-memory preferences at once
     * and saves to disk in the background, and any exception is logged rather than thrown, so the
     * caller never sees a failed write.
     */
    public static void putBoolean(Context context, String id, boolean bool)
    {
        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(id,bool);
            editor.apply();
        } catch (Exception e) {
            AppUtils.logError(e, "SampleAppLog", "69");
        }
    }

    public static boolean getBoolean(Context context, String id)
    {
        // Unset keys read false. getInt, getFloat and getLong read 0, and getString reads "".
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(id, false);
    }

    /**
     * Each getter/setter pair below repeats one literal key; changing the string in one method
     * without the other splits the setting in two.
     */
    public static boolean isExtendedList(Context context)
    {
        return getBoolean(context, "ConfExtendedList");
    }

    public static void setExtendedList(Context context, boolean bool)
    {
        putBoolean(context, "ConfExtendedList", bool);
    }

    public static boolean isPrecipitationWarnings(Context context)
    {
        return getBoolean(context, "ConfPrecipitationWarnings");
    }

    public static void setPrecipitationWarnings(Context context, boolean bool)
    {
        putBoolean(context, "ConfPrecipitationWarnings", bool);
    }

    public static boolean getTempWarnings(Context context)
    {
        return getBoolean(context, "ConfTempWarnings");
    }

    public static void setTempWarnings(Context context, boolean bool)
    {
        putBoolean(context, "ConfTempWarnings", bool);
    }

    public static boolean getWindWarnings(Context context)
    {
        return getBoolean(context, "ConfWindWarnings");
    }

    public static void setWindWarnings(Context context, boolean bool)
    {
        putBoolean(context, "ConfWindWarnings", bool);
    }

    /**
     * The stored flag is the negation of the returned value, so an unset key reads as true here;
     * setFullPrecision writes the negation to keep the pair consistent.
     */
    public static boolean isFullPrecision(Context context)
    {
        return !getBoolean(context, "ConfOneHPrec");
    }

    public static void setFullPrecision(Context context, boolean bool)
    {
        putBoolean(context, "ConfOneHPrec", !bool);
    }

    public static boolean getTimeZone(Context context)
    {
        return getBoolean(context, "ConfTimeZone");
    }

    public static void setTimeZone(Context context, boolean bool)
    {
        putBoolean(context, "ConfTimeZone", bool);
    }

    public static boolean isAutoLocation(Context context)
    {
        return getBoolean(context, "AutoLocation");
    }

    public static void setAutoLocation(Context context, boolean bool)
    {
        putBoolean(context, "AutoLocation", bool);
    }

    public static boolean isInfoNotification(Context context)
    {
        return getBoolean(context, "ConfNotInfo");
    }

    public static void setInfoNotification(Context context, boolean bool)
    {
        putBoolean(context, "ConfNotInfo",bool);
    }

    /**
     * Inverted like isFullPrecision: an unset key reads as true, and setLongDays stores the
     * opposite of what it is given.
     */
    public static boolean isLongDays(Context context)
    {
        return !getBoolean(context, "ConfLongDays");
    }

    public static void setLongDays(Context context, boolean bool)
    {
        putBoolean(context, "ConfLongDays",!bool);
    }

    public static boolean getTutorial(Context context)
    {
        return getBoolean(context, "ConfTutorial");
    }

    public static void setTutorial(Context context, boolean bool)
    {
        putBoolean(context, "ConfTutorial",bool);
    }

    /**
     * Stored index: 0 selects mm/h and 1 selects in/h, as decoded by the precipitation value and
     * unit methods; an unset key gives 0.
     */
    public static int getPrecipitationConversion(Context context)
    {
        return getInt(context, "Precipitation");
    }

    public static void setPrecipitationConversion(Context context, int intPrecipitationConversion)
    {
        // Only indexes 0 and 1 are accepted; anything else is logged and the previously stored
        // choice stays in place.
        if(intPrecipitationConversion < 0 || intPrecipitationConversion >= 2)
            Log.e("SampleAppLog", "setPrecipitationConversion out of index");
        else
            putInt(context, "Precipitation", intPrecipitationConversion);
    }

    /**
     * Stored index: 0 is metric (m/km) and 1 is imperial (yd/mi) in the visibility methods; an
     * unset key gives metric.
     */
    public static int getVisibilityConversion(Context context)
    {
        return getInt(context, "Visibility");
    }

    public static void setVisibilityConversion(Context context, int intVisibilityConversion)
    {
        if(intVisibilityConversion < 0 || intVisibilityConversion >= 2)
            Log.e("SampleAppLog", "setPrecipitationConversion out of index");
        else
            putInt(context, "Visibility", intVisibilityConversion);
    }

    /**
     * Converts a distance in meters to the number shown beside getVisibilityUnit, moving to the
     * larger unit at one kilometer or one mile. For example, 800 m stays 800 and 4600 m gives
     * Math.round(4.6) = 5 km; in imperial mode 800 m gives 875 yd and 5000 m gives 3 mi.
     */
    public static float getVisibilityValueAdaptive(Context context, float meters)
    {
        switch(getVisibilityConversion(context))
        {
            case 0: // km, m
                if(meters < 1000)
                    return meters;
                else
                    return Math.round(meters / 1000);
            case 1: // mi, yd
                if(meters < 1609.344F)
                    return Math.round(meters / 0.9144);
                else
                    return Math.round(meters / 1609.344);
        }
        // Reached only for a stored index outside 0 to 1; the raw meters are returned unchanged.
        Log.e("SampleAppLog", "getVisibilityValueAdaptive out of index");
        return  meters;
    }

    /**
     * Picks the label with the same thresholds as getVisibilityValueAdaptive; the two must change
     * together or a number gets the wrong unit.
     */
    public static String getVisibilityUnit(Context context, float meters)
    {
        switch(getVisibilityConversion(context))
        {
            case 0:
                if(meters < 1000)
                    return "m";
                else
                    return "km";
            case 1:
            {
                if(meters < 1609.344F)
                    return "yd";
                else
                    return "mi";
            }
        }
        Log.e("SampleAppLog", "getVisibilityUnitAdaptive out of index");
        return  "";
    }

    /**
     * Stored index: 0 is kelvin, 1 Celsius and 2 Fahrenheit; an unset key gives kelvin.
     */
    public static int getTempConversion(Context context)
    {
        return getInt(context, "Temp");
    }

    public static void setTempConversion(Context context, int intTempConversion)
    {
        // Accepts 0 to 2, the three cases handled by getTempValue and getTempUnit.
        if(intTempConversion < 0 || intTempConversion >= 3)
            Log.e("SampleAppLog", "setTempConversion out of index");
        else
            putInt(context, "Temp", intTempConversion);
    }

    /**
     * Converts kelvin to the chosen scale. For example, 300 K gives 26.85 °C, or 300 * 9 / 5 -
     * 459.67 = 80.33 °F.
     */
    public static float getTempValue(Context context, float tempK)
    {
        switch(getTempConversion(context))
        {
            case 0://K
                return tempK;
            case 1: // °C
                return tempK - 273.15F;
            case 2: // °F
                return tempK * 9/5 - 459.67F;
        }
        Log.e("SampleAppLog", "getTempValue out of index");
        return tempK;
    }

    public static String getTempUnit(Context context)
    {
        switch(getTempConversion(context))
        {
            case 0:
                return "K";
            case 1:
                return "°C";
            case 2:
                return "°F";
        }
        Log.e("SampleAppLog", "getTempUnit out of index");
        return  "";
    }

    /**
     * Stored index: 0 m/s, 1 km/h, 2 mph, 3 Beaufort, 4 knots; an unset key gives m/s.
     */
    public static int getWindConversion(Context context)
    {
        return getInt(context, "Wind");
    }

    public static void setWindConversion(Context context, int intWindConversion)
    {
        // Accepts 0 to 4, matching the five cases in getWindValue and getWindUnit.
        if(intWindConversion < 0 || intWindConversion >= 5)
            Log.e("SampleAppLog", "setWindConversion out of index");
        else
            putInt(context, "Wind", intWindConversion);
    }

    /**
     * Converts meters per second by fixed factors: 3.6 km/h, about 2.237 mph and about 1.944 kt
     * per m/s.
     */
    public static float getWindValue(Context context, float m_s)
    {
        switch(getWindConversion(context))
        {
            case 0: // m/s
                return m_s;
            case 1: // km/h
                return m_s * 3.6F;
            case 2: // mph
                return m_s * 2.2369363F;
            case 3: // bft
                // Beaufort number from the empirical v = 0.836 * B^1.5 solved for B, left
                // unrounded; 10 m/s gives (10 / 0.836)^(2/3), about 5.23.
                return (float) Math.pow(m_s / 0.836, 2D / 3D);
            case 4: // kt
                return m_s * 1.9438444F;
        }
        Log.e("SampleAppLog", "getWindValue out of index");
        return m_s;
    }

    public static String getWindUnit(Context context)
    {
        switch(getWindConversion(context))
        {
            case 0:
                return "m/s";
            case 1:
                return "km/h";
            case 2:
                return "mph";
            case 3:
                return "bft";
            case 4:
                return "kt";
        }
        Log.e("SampleAppLog", "getWindUnit out of index");
        return  "";
    }

    /**
     * Stored index: 0 hPa, 1 mb, 2 mmHg, 3 inHg; an unset key gives hPa.
     */
    public static int getPressConversion(Context context)
    {
        return getInt(context, "Press");
    }

    public static void setPressConversion(Context context, int intPressConversion)
    {
        // Accepts 0 to 3, matching getPressValue and getPressUnit.
        if(intPressConversion < 0 || intPressConversion >= 4)
            Log.e("SampleAppLog", "setPressConversion out of index");
        else
            putInt(context, "Press", intPressConversion);
    }

    /**
     * Converts pascals, with hPa and mb sharing one value. For example, 101325 Pa gives 1013.25
     * hPa, 101325 * 3 / 400 = 759.94 mmHg, and 759.94 * 0.03937008 = 29.92 inHg.
     */
    public static float getPressValue(Context context, float pascal)
    {
        switch(getPressConversion(context))
        {
            case 0:
                return (pascal / 100);
            case 1:
                return (pascal / 100);
            case 2:
                return (pascal * 3 / 400);
            case 3:
                return (pascal * 3 / 400 * 0.03937008F);
        }

        Log.e("SampleAppLog", "getPressValue out of index");
        return pascal;
    }

    public static String getPressUnit(Context context)
    {
        switch(getPressConversion(context))
        {
            case 0:
                return "hPa";
            case 1:
                return "mb";
            case 2:
                return "mmHg";
            case 3:
                return "inHg";
        }
        Log.e("SampleAppLog", "getPressUnit out of index");
        return  "";
    }

    public static boolean getPressMSL(Context context)
    {
        return getBoolean(context, "PressMSL");
    }

    public static void setPressMSL(Context context, boolean bool)
    {
        putBoolean(context, "PressMSL", bool);
    }

    /**
     * Saved as text through string concatenation so the whole double survives, which the float
     * store would round; 52.52 is saved as "52.52".
     */
    public static void setLatitude(Context context, double v)
    {
        SettingsStore.putString(context, "LocationLatitudeGeo", ""+v);
    }

    public static double getLatitude(Context context)
    {
        double v = 0;
        try
        {
            // An unset key yields an empty string, which Double.parseDouble rejects, so the catch
            // leaves 0; any unparsable text also reads as 0.
            v = Double.parseDouble(getString(context, "LocationLatitudeGeo"));
        }
        catch (Exception ignored)
        {
        }
        return v;
    }

    public static void setLongitude(Context context, double v)
    {
        SettingsStore.putString(context, "LocationLongitudeGeo", ""+v);
    }

    public static double getLongitude(Context context)
    {
        double v = 0;
        try
        {
            v = Double.parseDouble(getString(context, "LocationLongitudeGeo"));
        }
        catch (Exception ignored)
        {
        }
        return v;
    }

    public static void setLocationName(Context context, String v)
    {
        SettingsStore.putString(context, "LocationNameGeo",v);
    }

    /**
     * The catch also turns a failed read, such as the key holding another type, into an empty
     * name.
     */
    public static String getLocationName(Context context)
    {
        String v = "";
        try
        {
            v = getString(context, "LocationNameGeo");
        }
        catch (Exception ignored)
        {
        }
        return v;
    }

    public static int getAutoUpdate(Context context)
    {
        return getInt(context, "ConfAutoUpdate");
    }

    /**
     * Stored without a range check, unlike the unit indexes; the same holds for the other plain
     * int settings below.
     */
    public static void setAutoUpdate(Context context, int v)
    {
        putInt(context, "ConfAutoUpdate", v);
    }

    public static int getNotificationStyle(Context context)
    {
        return getInt(context, "ConfNotStyle");
    }

    public static void setNotificationStyle(Context context, int v)
    {
        putInt(context, "ConfNotStyle", v);
    }

    public static int getBackground(Context context)
    {
        return getInt(context, "ConfBackground");
    }

    public static void setBackground(Context context, int v)
    {
        putInt(context, "ConfBackground", v);
    }

    public static void setFirebase(Context context, String v)
    {
        putString(context, "ConfFirebase", v);
    }

    public static int getConfPrevVersion(Context context)
    {
        return getInt(context, "ConfPrevVersion");
    }

    public static void setConfPrevVersion(Context context, int v)
    {
        putInt(context, "ConfPrevVersion", v);
    }

    /**
     * Thresholds are stored exactly as given, with no unit conversion here; an unset threshold
     * reads 0.
     */
    public static float getTempLowWarnings(Context context)
    {
        return getFloat(context, "ConfTempLowWarnings");
    }

    public static void setTempLowWarnings(Context context, float v)
    {
        putFloat(context, "ConfTempLowWarnings", v);
    }

    public static float getTempHighWarnings(Context context)
    {
        return getFloat(context, "ConfTempHighWarnings");
    }

    public static void setTempHighWarnings(Context context, float v)
    {
        putFloat(context, "ConfTempHighWarnings", v);
    }

    public static float getWindHighWarnings(Context context)
    {
        return getFloat(context, "ConfWindHighWarnings");
    }

    public static void setWindHighWarnings(Context context, float v)
    {
        putFloat(context, "ConfWindHighWarnings", v);
    }

    public static float getPrecipitationHighWarnings(Context context)
    {
        return getFloat(context, "ConfPrecipitationHighWarnings");
    }

    public static int getWarningLocation(Context context)
    {
        return getInt(context, "ConfWarningLocation");
    }

    public static void setWarningLocation(Context context, int v)
    {
        putInt(context, "ConfWarningLocation", v);
    }

    public static void setPrecipitationHighWarnings(Context context, float v)
    {
        putFloat(context, "ConfPrecipitationHighWarnings", v);
    }

    /**
     * Inverse of getPrecipitationValue, taking a value in the display unit back to mm/h: 0.1 in/h
     * gives 0.1 / 0.03937008 = 2.54 mm/h.
     */
    public static float getPrecipitationValueReversed(Context context, float value)
    {
        switch(getPrecipitationConversion(context))
        {
            case 0:
                return value;
            case 1:
                return (value / 0.03937008F);
        }
        Log.e("SampleAppLog", "getPrecipitationValueReversed out of index");
        return value;
    }

    public static String getPrecipitationUnit(Context context)
    {
        switch(getPrecipitationConversion(context))
        {
            case 0:
                return "mm/h";
            case 1:
                return "in/h";
        }
        Log.e("SampleAppLog", "getPrecipitationUnit out of index");
        return "";
    }

    /**
     * Converts mm/h to the chosen unit at 0.03937008 inches per millimeter, so 10 mm/h gives about
     * 0.39 in/h.
     */
    public static float getPrecipitationValue(Context context, float value)
    {
        switch(getPrecipitationConversion(context))
        {
            case 0:
                return value;
            case 1:
                return (value * 0.03937008F);
        }
        Log.e("SampleAppLog", "getPrecipitationValue out of index");
        return value;
    }

    /**
     * Active when the stored number is below 3; an unset key reads 0 and so counts as active.
     */
    public static boolean isLocationActive(Context context)
    {
        return getInt(context, "LocationActive") < 3;
    }

    /**
     * Stores a random number from 0 to 2 for active and from 10 to 12 for inactive; both ranges
     * land on a fixed side of the < 3 test in isLocationActive, so every draw gives the same
     * answer there.
     */
    public static void setLocationActive(Context context, boolean r)
     {
        int rnd = (new Random()).nextInt(3);
        if(r)
        {
            //0 -2
            putInt(context, "LocationActive", rnd);
        }
        else
        {
            putInt(context, "LocationActive", rnd + 10);
        }
    }

    /**
     * Both consent values read 0 until they are first written.
     */
    public static long getEpochLastConsent(Context context)
    {
        return getLong(context, "ConfEpochLastConsent");
    }

    public static void setEpochLastConsent(Context context, long epoch)
    {
        putLong(context, "ConfEpochLastConsent", epoch);
    }

    public static long getCountLastConsent(Context context)
    {
        return getLong(context, "ConfCountLastConsent");
    }

    public static void setCountLastConsent(Context context, long count)
    {
        putLong(context, "ConfCountLastConsent", count);
    }

    public static long getLastWarningAt(Context context, long id)
    {
        // Each id gets its own key by appending the number, so id 7 uses "ConfLastWarningAt7"; an
        // id never set reads 0.
        return getLong(context, "ConfLastWarningAt" + id);
    }

    public static void setLastWarningAt(Context context, long id, long t)
    {
        putLong(context, "ConfLastWarningAt" + id, t);
    }

    public static void removeLastWarningAt(Context context, long id)
    {
        // Deleting the key makes getLastWarningAt read 0 again for that id.
        removePreference(context, "ConfLastWarningAt" + id);
    }

    /**
     * Renders one line of text into a square transparent bitmap whose side is the larger of the
     * text's width and height, centered horizontally. For example, with ascent -30, descent 8 and
     * width 100, the baseline is 30, height 38 and side 100; the text is drawn at x 0 with
     * baseline y 50 + 15 = 65, so the glyphs span y 35 to 73.
     */
    public static Bitmap createTextBitmap(String text,  float size, int color)
    {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(size);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.LEFT);

        float baseline = -textPaint.ascent(); // ascent() is negative
        float width = 0 + textPaint.measureText(text);
        int iwidth = (int) width;
        float height = textPaint.descent() + baseline + 0;
        int iheight = (int) height;

        // square bitmap large enough for the text
        int side = Math.max(iheight, iwidth);

        Bitmap image = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        float center = side / 2.0F;
        canvas.drawText(text, center - iwidth / 2.0F, center + baseline / 2, textPaint);
        return image;
    }

    /**
     * Draws the drawable at w×w pixels, w being the dimension resource cut to an int, and then
     * repaints it in one color; colorId 0 skips tinting and returns a plain copy. A failure while
     * building the output returns the untinted source, and a failure before that returns a 1×1
     * empty bitmap, so the caller always gets a bitmap.
     */
    public static Bitmap createTintedIcon(Context context,@DrawableRes int iconId, @ColorRes int colorId, @DimenRes int radiusId)
    {
        try
        {
            //CREATE THE ICON
            Resources r = context.getResources();
            int w = (int) r.getDimension(radiusId);
            int h = w;

            //CREATE SOURCE ICON
            Drawable iconDrawable = ResourcesCompat.getDrawable(r, iconId, null);
            Bitmap source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas sourceCanvas = new Canvas(source);

            // A drawable that does not resolve leaves the source transparent instead of failing.
            if(iconDrawable != null)
            {
                iconDrawable.setBounds(0, 0, w, h);
                iconDrawable.draw(sourceCanvas);
            }
            try
            {
                //CREATE OUTPUT ICON
                Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                if(colorId != 0)
                {
                    paint.setColor(r.getColor(colorId));
                    // SRC_IN with a solid color keeps each pixel's alpha and replaces its color,
                    // so the icon's shape survives in the tint color only.
                    paint.setColorFilter(new PorterDuffColorFilter(r.getColor(colorId), PorterDuff.Mode.SRC_IN));
                }
                canvas.drawBitmap(source, 0, 0, paint);
                // The intermediate bitmap is freed once it has been copied; the caller owns only
                // the returned one.
                source.recycle();
                return output;
            }
            catch (Exception e)
            {
                AppUtils.logError(e, "SampleAppLog", "931");
                return source;
            }

        }
        catch (Exception e)
        {
            AppUtils.logError(e, "SampleAppLog", "935");
            Log.e("SampleAppLog", "Error image tint!");
        }

        Bitmap output = Bitmap.createBitmap(1, 1,
                  Bitmap.Config.ARGB_8888);
        return output;
    }

    /**
     * Stacks icon B over icon A at full size, each tinted by its own color. Both draws share one
     * Paint, so a 0 for the second color leaves the first color's filter in place and B is drawn
     * in A's color; a 0 for the first color leaves A untinted. Failures return a 1×1 empty bitmap.
     */
    public static Bitmap createMixedIcon(Context context, @DrawableRes int iconAId, @ColorRes int iconColor1Id, @DrawableRes int iconBId, @ColorRes int iconColor2Id, @DimenRes int radiusId)
    {
        try
        {
            //CREATE THE ICON
            Resources r = context.getResources();
            int w = (int) r.getDimension(radiusId);
            int h = w;

            //CREATE SOURCE ICON A
            Drawable iconADrawable = ResourcesCompat.getDrawable(r, iconAId, null);
            Bitmap iconASource = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas sourceCanvasA = new Canvas(iconASource);

            if(iconADrawable != null)
            {
                iconADrawable.setBounds(0, 0, w, h);
                iconADrawable.draw(sourceCanvasA);
            }


            //CREATE SOURCE ICON B
            Drawable iconBDrawable = ResourcesCompat.getDrawable(r, iconBId, null);
            Bitmap iconBSource = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas sourceCanvasB = new Canvas(iconBSource);

            if(iconBDrawable != null)
            {
                iconBDrawable.setBounds(0, 0, w, h);
                iconBDrawable.draw(sourceCanvasB);
            }

            //CREATE OUTPUT ICON A+B
            Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if(iconColor1Id != 0)
            {
                paint.setColor(context.getResources().getColor(iconColor1Id));
                paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(iconColor1Id), PorterDuff.Mode.SRC_IN));
            }
            canvas.drawBitmap(iconASource, 0, 0, paint);

            if(iconColor2Id != 0)
            {
                paint.setColor(context.getResources().getColor(iconColor2Id));
                paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(iconColor2Id), PorterDuff.Mode.SRC_IN));
            }
            // B is drawn after A, so wherever B is opaque it covers A.
            canvas.drawBitmap(iconBSource, 0, 0, paint);
            iconASource.recycle();
            iconBSource.recycle();
            return output;
        }
        catch (Exception e)
        {
            AppUtils.logError(e, "SampleAppLog", "829");
            Log.e("SampleAppLog", "Error image mix!");
        }

        Bitmap output = Bitmap.createBitmap(1, 1,
                      Bitmap.Config.ARGB_8888);
        return output;
    }

    /**
     * Like createMixedIcon, including the shared Paint, but icon B is drawn at half size in the
     * bottom-right quarter. With w 48, B fills 0..24 of its own bitmap, which is then drawn at
     * (24, 24), so it covers 24..48 on both axes and its empty remainder falls outside the output.
     */
    public static Bitmap createOverlayIcon(Context context, @DrawableRes int iconAId, @ColorRes int iconColor1Id, @DrawableRes int iconBId, @ColorRes int iconColor2Id, @DimenRes int radiusId)
    {
        try
        {
            //CREATE THE ICON
            Resources r = context.getResources();
            int w = (int) r.getDimension(radiusId);
            int h = w;

            //CREATE SOURCE ICON A
            Drawable iconADrawable = ResourcesCompat.getDrawable(r, iconAId, null);
            Bitmap iconASource = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas sourceCanvasA = new Canvas(iconASource);

            if(iconADrawable != null)
            {
                iconADrawable.setBounds(0, 0, w, h);
                iconADrawable.draw(sourceCanvasA);
            }


            //CREATE SOURCE ICON B
            Drawable iconBDrawable = ResourcesCompat.getDrawable(r, iconBId, null);
            Bitmap iconBSource = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas sourceCanvasB = new Canvas(iconBSource);

            if(iconBDrawable != null)
            {
                iconBDrawable.setBounds(0, 0, w / 2, h / 2);
                iconBDrawable.draw(sourceCanvasB);
            }

            //CREATE OUTPUT ICON A+B
            Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if(iconColor1Id != 0)
            {
                paint.setColor(r.getColor(iconColor1Id));
                paint.setColorFilter(new PorterDuffColorFilter(r.getColor(iconColor1Id), PorterDuff.Mode.SRC_IN));
            }
            canvas.drawBitmap(iconASource, 0, 0, paint);

            if(iconColor2Id != 0)
            {
                paint.setColor(r.getColor(iconColor2Id));
                paint.setColorFilter(new PorterDuffColorFilter(r.getColor(iconColor2Id), PorterDuff.Mode.SRC_IN));
            }
            canvas.drawBitmap(iconBSource, w / 2.0F, h / 2.0F, paint);
            iconASource.recycle();
            iconBSource.recycle();
            return output;
        }
        catch (Exception e)
        {
            AppUtils.logError(e, "SampleAppLog", "874");
            Log.e("SampleAppLog", "Error image mix!");
        }

        Bitmap output = Bitmap.createBitmap(1, 1,
                  Bitmap.Config.ARGB_8888);
        return output;
    }

    /**
     * Draws the caller's bitmap at the origin, tinted by the first color, then a half-size badge
     * centered horizontally in the lower half. With w 48 the badge is 24 px, placed at (12, 24),
     * spanning x 12..36 and y 24..48. The source is neither scaled nor recycled, so a larger
     * source is cropped to w×w and stays the caller's to free; on failure the untouched source is
     * returned.
     */
    public static Bitmap overlayBadge(Context context,Bitmap source, @ColorRes int iconColor1Id, @DrawableRes int iconAId, @ColorRes int iconColor2Id, @DimenRes int radiusId)
    {
        try
        {
            //CREATE THE ICON
            Resources r = context.getResources();
            int w = (int) r.getDimension(radiusId);
            int h = w;

            //CREATE SOURCE ICON B
            Drawable iconBDrawable = ResourcesCompat.getDrawable(r, iconAId, null);
            Bitmap iconBSource = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas sourceCanvasB = new Canvas(iconBSource);

            if(iconBDrawable != null)
            {
                iconBDrawable.setBounds(0, 0, w / 2, h / 2);
                iconBDrawable.draw(sourceCanvasB);
            }

            //CREATE OUTPUT ICON A+B
            Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if(iconColor1Id != 0)
            {
                paint.setColor(r.getColor(iconColor1Id));
                paint.setColorFilter(new PorterDuffColorFilter(r.getColor(iconColor1Id), PorterDuff.Mode.SRC_IN));
            }
            canvas.drawBitmap(source, 0, 0, paint);

            if(iconColor2Id != 0)
            {
                paint.setColor(r.getColor(iconColor2Id));
                paint.setColorFilter(new PorterDuffColorFilter(r.getColor(iconColor2Id), PorterDuff.Mode.SRC_IN));
            }
            float size = w;
            canvas.drawBitmap(iconBSource, size / 4.0F, size / 2.0F, paint);
            iconBSource.recycle();
            return output;
        }
        catch (Exception e)
        {
            AppUtils.logError(e, "SampleAppLog", "905");
            return source;
        }
    }

    /**
     * Reads 0 for an unset key; reading a key stored with another type throws ClassCastException,
     * which this helper does not catch.
     */
    private static int getInt(Context context, String id)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(id, 0);
    }

    private static void putInt(Context context, String id, int i)
    {
        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(id,i);
            editor.apply();
        }
        catch (Exception e)
        {
            AppUtils.logError(e, "SampleAppLog", "69");
        }
    }

    /**
     * Public, unlike the int and float readers; returns "" for an unset key.
     */
    public static String getString(Context context, String id)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(id, "");
    }

    private static void putString(Context context, String id, String i)
    {
        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(id,i);
            editor.apply();
        }
        catch (Exception e)
        {
            AppUtils.logError(e, "SampleAppLog", "80");
        }
    }

    private static float getFloat(Context context, String id)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(id, 0);
    }

    private static void putFloat(Context context, String id, float f)
    {
        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putFloat(id,f);
            editor.apply();
        }
        catch (Exception e)
        {
            AppUtils.logError(e, "SampleAppLog", "102");
        }
    }

    public static long getLong(Context context, String id)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(id, 0);
    }

    public static void putLong(Context context, String id,long i)
    {
        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong(id,i);
            editor.apply();
        }
        catch (Exception e)
        {
            AppUtils.logError(e, "SampleAppLog", "112");
        }
    }

    /**
     * A key that is not present is left as it is by remove(); failures are logged with their
     * message and stack trace instead of through AppUtils.logError.
     */
    private static void removePreference(Context context, String id)
    {
        try
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.remove(id);
            editor.apply();
        }
        catch (Exception e)
        {
            Log.e("SampleAppLog", "MP107 " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Hides the soft keyboard of the focused view; a null activity, no focused view or no input
     * service makes it do nothing, and other exceptions are logged.
     */
    public static void hideKeyboard(Activity activity)
    {
        if (activity != null)
        {
            try
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (activity.getCurrentFocus() != null && imm != null)
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                AppUtils.logError(e, "SampleAppLog", "132");
            }
        }
    }

    /**
     * Returns the sunrise and sunset pair moved by whole days so its midpoint lies nearest the
     * given time. For example, with epochNoon 100000, rise 10000 and set 50000, the midpoint is
     * 30000 and the offset 70000; |70000 - 86400| = 16400 is smaller, so both times move to 96400
     * and 136400. Unlike isDaytime, a set earlier than the rise is not corrected first.
     */
    public static long[] getSunWindow(@NonNull ForecastLocation locationDatabase, long epochNoon)
    {
        long[] sunTimes;
        // Coordinates are held in millionths of a degree, so 52520000 / 1e6 gives 52.52. Index 0
        // is sunrise and index 1 sunset.
        sunTimes = TimeFormatter.riseAndSetTimes(epochNoon, locationDatabase.getLatitudeE6() / 1e6, locationDatabase.getLongitudeE6() / 1e6);
        long sunRise = sunTimes[0];
        long sunSet = sunTimes[1];
        // Offset of the time from the window's midpoint, in the seconds implied by the 86400
        // shift; the long division drops any half second.
        long deltaHours = epochNoon - (sunRise + sunSet) / 2;
        // The window moves by at most one day either way, so a time more than a day and a half
        // from the midpoint is still outside the shifted window.
        if (Math.abs(deltaHours) > Math.abs(deltaHours - 86400))
        {
            sunRise += 86400;
            sunSet += 86400;
        }
        else if(Math.abs(deltaHours) > Math.abs(deltaHours + 86400))
        {
        sunRise -= 86400;
        sunSet -= 86400;
    }
        return new long[] {sunRise, sunSet};
    }
    /**
     * True only when the time lies strictly between the day-shifted rise and set, so a time
     * exactly at either edge counts as night. With rise 10000, set 50000 and epochNoon 100000, the
     * window moves to 96400..136400 and the result is true.
     */
    public static boolean isDaytime(@NonNull ForecastLocation locationDatabase, long epochNoon)
    {
        long[] sunTimes;
        // sun times for the location's latitude and longitude
        sunTimes = TimeFormatter.riseAndSetTimes(epochNoon, locationDatabase.getLatitudeE6() / 1e6, locationDatabase.getLongitudeE6() / 1e6);
        long sunRise = sunTimes[0];
        long sunSet = sunTimes[1];
        // keep the second time after the first one
        if (sunSet < sunRise)
            sunSet += 86400;
        // center daytime
        long deltaHours = epochNoon - (sunRise + sunSet) / 2;
        // move the window by a day when that brings its center closer to the given time
        if (Math.abs(deltaHours) > Math.abs(deltaHours - 86400))
        {
            sunRise += 86400;
            sunSet += 86400;
        }
        else if(Math.abs(deltaHours) > Math.abs(deltaHours + 86400))
        {
        sunRise -= 86400;
        sunSet -= 86400;
        }
        // Because the set is forced after the rise first, a pair such as rise 70000 and set 20000
        // becomes 70000..106400 before the shift and the range test.
        return (sunRise < epochNoon && epochNoon < sunSet);
    }

}// End class
