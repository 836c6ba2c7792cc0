/*
 * Covers app start: a fresh install copies the bundled database and stores upgrade and book-count
 * preferences, a restart is ready at once, and an install missing the bless table is rebuilt in
 * the background.
 */
package app.bible.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import biblia.jfa.AppState;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = TextCodec.INSTANCE.getPreferences(app);

    @Test
    public void firstStartInstallsTheBundledDatabaseAndALaterStartTakesTheFastPath() throws Exception {
        assertTrue(new File(DATABASE).isFile());
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertEquals(3, prefs.getInt("bookTotal", 0));
        assertTrue(db.isDatabaseOpen());

        stopApp();
        app.onCreate();
        // With isUpgraded already stored, onCreate sets databaseReady before returning.
        assertTrue(AppState.databaseReady);
    }

    @Test
    public void anInstallFromBeforeTheUpgradeGetsItsBlessingsFromBlessSql() throws Exception {
        stopApp();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DROP TABLE bless");
        file.close();
        // Dropping bless and clearing isUpgraded recreates an install from before the upgrade.
        prefs.edit().remove("isUpgraded").commit();

        app.onCreate();
        // This path finishes in the background, so readiness is still false right after onCreate.
        assertFalse(AppState.databaseReady);
        awaitReady();

        file = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READONLY);
        // The rebuilt bless table holds the three rows that PersonalTest expects.
        assertEquals(3, DatabaseUtils.queryNumEntries(file, "bless"));
        file.close();
        assertTrue(prefs.getBoolean("isUpgraded", false));
    }
}
