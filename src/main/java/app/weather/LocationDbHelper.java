/*
 * Opens atable.db at schema version 1 and creates table AT with integer key _id and seven text
 * columns. An upgrade drops and recreates the table, so every stored location is lost on a version
 * change.
 */
package app.weather;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LocationDbHelper extends SQLiteOpenHelper {
    LocationDbHelper(Context context) {
        super(context, "atable.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE AT ( _id INTEGER PRIMARY KEY, n TEXT, w TEXT, s TEXT, p TEXT, d TEXT, t TEXT, g TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS AT");
        onCreate(database);
    }
}
