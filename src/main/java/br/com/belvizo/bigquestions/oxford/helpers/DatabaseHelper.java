/*
 * Opens the prebuilt SQLite database db.sqlite3 that ships in the app's assets, through
 * SQLiteAssetHelper; the version number drives the library's upgrade handling.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseHelper extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "db.sqlite3";
    private static final int DATABASE_VERSION = 5;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

}
