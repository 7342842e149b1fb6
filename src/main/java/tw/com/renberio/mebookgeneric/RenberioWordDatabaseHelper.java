package tw.com.renberio.mebookgeneric;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bundled dictionary, an SQLite file shipped as the asset dictionary.db with the tables
 * Wordlist(Entry, KK, Explain, IPA, GEPT, CEEC, TOEIC, WF) and Form(Derivative, Original).
 * createDataBase copies it once to the app's database path; openDataBase opens that copy read only.
 */
public class RenberioWordDatabaseHelper {

    private static final String DB_NAME = "dictionary.db";

    private final Context mContext;
    private SQLiteDatabase mDataBase;

    public RenberioWordDatabaseHelper(Context context) {
        mContext = context;
    }

    /**
     * Copies the asset to the database path unless a copy is already there.
     */
    public void createDataBase() throws IOException {
        File dbFile = mContext.getDatabasePath(DB_NAME);
        if (dbFile.exists()) {
            return;
        }
        dbFile.getParentFile().mkdirs();

        InputStream input = mContext.getAssets().open(DB_NAME);
        OutputStream output = new FileOutputStream(dbFile);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } finally {
            output.close();
            input.close();
        }
    }

    /**
     * Returns the opened dictionary, or null when it cannot be opened.
     */
    public SQLiteDatabase openDataBase() {
        try {
            mDataBase = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            e.printStackTrace();
            mDataBase = null;
        }
        return mDataBase;
    }

    public void close() {
        if (mDataBase != null) {
            mDataBase.close();
            mDataBase = null;
        }
    }
}
