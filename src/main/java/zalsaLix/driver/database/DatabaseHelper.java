/*
 * Keeps one SQLiteOpenHelper for the app's SQLite database, which holds a session table of image
 * blobs with an update time and a taximeter table of image blobs keyed by booking transaction id.
 * onCreate builds both tables on a fresh install, and onUpgrade adds the taximeter table to a
 * version 1 database.
 */
package zalsaLix.driver.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    /**
     * Synchronized so two threads cannot both see null and build two helpers; the application
     * context is kept rather than the caller's.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static final String DATABASE_NAME = "zalsaLix.db";
    /**
     * Raising this makes existing installs run onUpgrade; only new installs run onCreate.
     */
    public static final int DATABASE_VERSION = 2;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSessionTable(db);
        createTaximeterTable(db);
    }

    private void createSessionTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE session (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "session_image BLOB," +
                "last_update DATETIME" +
                ");";

        db.execSQL(sql);
    }

    private void createTaximeterTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE taximeter (" +
                "booking_transaction_id INTEGER PRIMARY KEY NOT NULL," +
                "taximeter_image BLOB" +
                ");";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int versionFrom, int versionTo) {
        // Only the step from version 1 to 2 has a migration; any other pair of versions leaves the
        // schema unchanged.
        if (versionFrom == 1) {
            if (versionTo == 2) {
                createTaximeterTable(sqLiteDatabase);
            }
        }
    }
}
