/*
 * Holds the promotion catalog as static state shared by all callers. load builds a JSON text from
 * string and drawable resources, parse turns it into promoData, and filterByLocale keeps the items
 * whose "language" pattern matches the default locale. The getters read one field of an item and
 * return an empty string when the key is missing. promoIndex is a shared cursor into the filtered
 * list that callers move with setIndex; getItem can only succeed after load has filled that list.
 */
package app.ads;

import com.quaveren.weather.pocketweather.R;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated.
 */
public abstract class PromoData {

    private static JSONObject promoData          = new JSONObject();
    /**
     * Items from promoData that suit the current locale, in catalog order; getItem and setIndex
     * work on this list.
     */
    private static final ArrayList<JSONObject>      filteredItems     = new ArrayList<JSONObject>();
    private static WeakReference<Context>                appContext        = new WeakReference<Context>(null);
    /**
     * Always kept within the list bounds by setIndex, or 0.
     */
    private static int                              promoIndex        = 0;

    /**
     * The pattern must match the whole of Locale.toString(), such as "pl_PL", so "pl.*" matches
     * while a bare "pl" would not. An empty pattern keeps the item for every locale. With the
     * catalog from load, en_US keeps 7 items, pl_PL keeps 9, and de_DE keeps 5.
     */
    private static void filterByLocale() {

        try {

            // getJSONArray runs before clear, so if "array" is missing the earlier list is left as
            // it was.
            JSONArray data = (promoData == null ? new JSONObject() : promoData)
                    .getJSONArray("array");
            filteredItems.clear();
            String currentLocale = Locale.getDefault().toString();

            for (int i = 0; i < data.length(); i++) {

                JSONObject item = (JSONObject) data.get(i);

                String regex = item.getString("language");

                if (regex
                        .isEmpty()) {
                    filteredItems.add(item);
                    continue;
                }

                try {

                    Pattern pattern = Pattern.compile(regex);

                    if (pattern.matcher(currentLocale).matches()) {
                        filteredItems.add(item);
                    }

                } catch (Exception e) {
                    // An item with an invalid pattern is kept rather than dropped.
                    AppUtils.logError(e, "sampleStudioCodeMOAD", "217");
                    filteredItems.add(item);
                }
            }

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOAD", "127"); }
    }

    /**
     * Returns a drawable id as a decimal string for Integer.decode, or "" when the key is missing.
     */
    public static String getBackground(JSONObject promo) {
        String background = "";
        try {

            background = promo.getString("background");

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOAD", "93"); }
        return background;
    }

    public static String getImage(JSONObject promo) {
        String imageName = "";
        try {

            imageName = promo.getString("image");

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOAD", "84"); }
        return imageName;
    }

    /**
     * A line1 holding a string resource id is swapped for that resource's text when the context is
     * still alive. Any other text, including the already resolved text written by load, fails
     * Integer.decode and is returned unchanged.
     */
    public static String getLine1(JSONObject promo) {
        String line1 = "";
        try {

            line1 = promo.getString("line1");

            try {
                Context ctx = appContext.get();
                if (ctx != null)
                    line1 = ctx.getString(Integer.decode(line1));
            } catch (Exception e) {
                Log.d("sampleStudioCodeMOAD", " (*) line 1 not a number R value");
            }

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOAD", "47"); }
        return line1;
    }

    public static String getLine2(JSONObject promo) {
        String line2 = "";
        try {

            line2 = promo.getString("line2");

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOAD", "56"); }
        return line2;
    }

    public static String getLink(JSONObject promo) {
        String link = "";
        try {

            link = promo.getString("link");

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOAD", "102"); }
        return link;
    }

    public static int getIndex() {
        return promoIndex;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the filtered list, including any index
     * before load fills it.
     */
    public static JSONObject getItem(int index) {
        return filteredItems.get(index);
    }

    /**
     * Builds the catalog by string concatenation. Texts are resolved here, image and background
     * are written as bare resource ids, and "language" holds the locale pattern. The pattern
     * "(en)(?<!pl).*" matches like "en.*", because the lookbehind after "en" never sees "pl".
     */
    public static void load(Context context) {
        try {

            parse("" +
                    "{" +
                    "\"array\" : [" +
                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.weatherAppText) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.weatherApp2Text) + "\"," +
                    "\"image\" : " + R.drawable.weather_ai_banner_thumbnail + "," +
                    "\"background\" : " + R.drawable.offline_ai_weather_promo + "," +
                    "\"language\" : \"\"," +
                    "\"link\" : \"https://play.google.com/store/apps/details?id=com.samplestudio.weather.pocketweather\"" +
                    "}," +
                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.yTChannelText) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.yTChannelText2) + "\"," +
                    "\"image\" : " + R.drawable.channel_logo + "," +
                    "\"background\" : " + R.drawable.offline_yt_channel_polish + "," +
                    "\"language\" : \"pl.*\",\"link\" : \"https://www.youtube.com/@samplestudiochannel\"}, " +

                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.appText3) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.app3Text2) + "\"," +
                    "\"image\" : " + R.drawable.split_bills_promo_thumbnail + "," +
                    "\"background\" : " + R.drawable.offline_split_bills_promo + "," +
                    "\"language\" : \"\"," +
                    "\"link\" : \"https://play.google.com/store/apps/details?id=com.samplestudio.splitbills\"" +
                    "}, " +

                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.yTChannelText3) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.yTChannelText4) + "\"," +
                    "\"image\" : " + R.drawable.channel_logo + "," +
                    "\"background\" : " + R.drawable.offline_yt_channel_english + "," +
                    "\"language\" : \"pl.*\",\"link\" : \"https://www.youtube.com/@samplestudiochannel\"}, " +

                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.appText5) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.appText6) + "\"," +
                    "\"image\" : " + R.drawable.app5_promotion_thumbnail + "," +
                    "\"background\" : " + R.drawable.offline_relaxing_sounds_promo + "," +
                    "\"language\" : \"\",\"link\" : \"https://play.google.com/store/apps/details?id=com.samplestudio.sounds.babysleep\"}, " +

                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.yTChannelText5) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.yTChannelText6) + "\"," +
                    "\"image\" : " + R.drawable.channel_logo + "," +
                    "\"background\" : " + R.drawable.offline_dragon_polish + "," +
                    "\"language\" : \"\",\"link\" : \"https://www.youtube.com/@samplestudiochannel\"}, " +

                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.appText1) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.app1Text2) + "\"," +
                    "\"image\" : " + R.drawable.generated_image_small + "," +
                    "\"background\" : " + R.drawable.offline_developer_promo + "," +
                    "\"language\" : \"\",\"link\" : \"https://play.google.com/store/apps/developer?id=SampleStudio\"}," +

                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.yTChannelText7) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.yTChannelText8) + "\"," +
                    "\"image\" : " + R.drawable.channel_logo + "," +
                    "\"background\" : " + R.drawable.offline_developer_promo + "," +
                    "\"language\" : \"(en|pl).*\",\"link\" : \"https://www.youtube.com/@samplestudiochannel\"}, " +

                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.bookPromotionText) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.bookPromotionSubtitle) + "\"," +
                    "\"image\" : " + R.drawable.offline_book_promotion + "," +
                    "\"background\" : " + R.drawable.offline_split_bills_promo + "," +
                    "\"language\" : \"pl.*\",\"link\" : \"https://books.example/sample-book.htm\"}," +

                    "{" +
                    "\"line1\" : \"" + context.getString(R.string.moon_cycle_promotion_text) + "\"," +
                    "\"line2\" : \"" + context.getString(R.string.moon_cycle_promotion_subtitle) + "\"," +
                    "\"image\" : " + R.drawable.offline_moon_cycle_promotion + "," +
                    "\"background\" : " + R.drawable.offline_dragon_polish + "," +
                    "\"language\" : \"(en)(?<!pl).*\",\"link\" : \"https://play.google.com/store/apps/details?id=com.samplestudio.moonphasecalendar\"}" +

                    "]" +
                    "}");

            // Runs right after parse, so the filtered list always reflects the default locale at
            // load time.
            filterByLocale();

            // Kept weakly and used only by getLine1.
            appContext = new WeakReference<Context>(context);

        } catch (Exception e) { AppUtils.logError(e, "sampleStudioCodeMOAD", "47"); }
    }

    private static void parse(String jsonData) {
        try {

            // Malformed text falls back to an empty object below. filterByLocale then fails on the
            // missing "array" and keeps the earlier list.
            promoData = new JSONObject(jsonData);

            Log.d("sampleStudioCodeMOAD",
                    "data: " + promoData);

        } catch (Exception e) {

            AppUtils.logError(e, "sampleStudioCodeMOAD", "112");

            promoData = new JSONObject();

        }
    }

    public static void setIndex(int nb) {
        // Negative values become 0, and others wrap by the list size; with 5 items, 7 gives 2 and
        // -3 gives 0. 0 is taken directly, since 0 % 0 would throw ArithmeticException when the
        // list is empty.
        promoIndex = nb == 0 ? 0 : Math.max(0, nb) % filteredItems.size(); // to prevent out of bounds trigger
        Log.d("sampleStudioCodeMOAD", "set nb to: " + promoIndex);
    }
}
