/*
 * Starts the bundled database when the process starts and keeps process-wide flags that the
 * database code reads and tests reset.
 */
package biblia.jfa;

import android.app.Application;

import app.bible.db.BibleDatabase;

/**
 * The Application named in AndroidManifest.xml. Its start installs or opens the bundled database.
 */
public class AppState extends Application {

    // Key handed to TextCodec.decode for all stored text.
    public static String textKey;
    // Counts getRandomBlessing retries.
    public static int blessingAttempts;
    // Set once the database is copied or upgraded and ready to open.
    public static boolean databaseReady;

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize can return before databaseReady turns true, so readers must wait for that
        // flag.
        BibleDatabase.getInstance(this).initialize();
    }
}
