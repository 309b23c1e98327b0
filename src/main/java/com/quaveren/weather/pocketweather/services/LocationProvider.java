/*
 * Serves read-only place-name search suggestions. A URI that matches the suggestion path has its
 * last segment lowercased and passed to PlaceSearch.searchSync. Each JSON result becomes a cursor
 * row holding an id, name, display_name and the raw JSON as intent data. Insert, update and delete
 * change nothing, and getType returns null.
 */
package com.quaveren.weather.pocketweather.services;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class LocationProvider extends ContentProvider {

    /**
     * Matches only the search authority with a single segment after search_suggest_query, mapping
     * it to SEARCH_SUGGEST.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * buildSuggestionCursor fills these columns by index, so their order must match its
     * objects[0..3].
     */
    private static final String[] columns = new String[]{
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };
    private static final int SEARCH_SUGGEST = 1;

    static {
        uriMatcher.addURI(
                "com.quaveren.weather.free.search",
                "locations/search_suggest_query/*",
                SEARCH_SUGGEST);
    }


    @Override
    public boolean onCreate() {
        return true;
    }

    private MatrixCursor buildSuggestionCursor(String search_query) {
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // One array is reused for every row. MatrixCursor.addRow copies its values, so overwriting
        // the array on the next pass does not change rows already added.
        Object[] objects = new Object[columns.length];
        // id is bumped only after name and display_name parse. With results A valid, B lacking
        // display_name and C valid, the rows get ids 0 and 1.
        int id = 0;

        if (search_query != null) {
            String[] resultList = PlaceSearch.searchSync(getContext(), search_query);

            for (String data : resultList) {

                try {
                    JSONObject obj = new JSONObject(data);
                    String name = obj.getString("name");
                    String display_name = obj.getString("display_name");

                    // ["_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data"]
                    objects[0] = id++ + "";
                    objects[1] = name;
                    objects[2] = display_name;
                    objects[3] = data + "";

                    matrixCursor.addRow(objects);

                } catch (Exception e) {
                    // A result that is not valid JSON or lacks name or display_name is logged and
                    // skipped.
                    Log.e("weatherLogLP", "" + e.getMessage());
                }

            }
        } // else there is no search query, so return an empty result
        return matrixCursor;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d("weatherLogLP", "query: " + uri);
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // Get the query
                String query = uri.getLastPathSegment();
                // getLastPathSegment can return null. A null query gives an empty cursor.
                if (query != null)
                    query = query.toLowerCase();
                Log.d("weatherLogLP", "query: " + query);
                return buildSuggestionCursor(query);
        }
        // A URI that does not match returns null rather than an empty cursor.
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
