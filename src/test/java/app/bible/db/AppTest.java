/*
 * Base for Robolectric tests: before each test it waits for the start-up work AppState began, then
 * opens the database; afterwards it drops the singleton, static flags and database files so the
 * next test sees a fresh install.
 */
package app.bible.db;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import biblia.jfa.AppState;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test runs on an app that the host has just started through AppState, from a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String DATABASE = "data/data/biblia.jfa/databases/bible.db";

    protected BibleDatabase db;

    @Before
    public void openStartedDatabase() throws Exception {
        db = BibleDatabase.getInstance(RuntimeEnvironment.getApplication());
        awaitReady();
        db.openDatabase();
    }

    /** Runs the main looper, as the host does, until InitTask has finished. */
    static void awaitReady() throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, draining the main looper's queued work
        // each round.
        for (int i = 0; i < 500 && !AppState.databaseReady; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("database ready", AppState.databaseReady);
    }

    /** Ends the app's process: its next start makes a new BibleDatabase. */
    static void stopApp() throws Exception {
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        BibleDatabase running = (BibleDatabase) instance.get(null);
        if (running != null) {
            running.close();
        }
        // Clearing the static field makes the next getInstance build a new object, as a restart
        // would.
        instance.set(null, null);
        // The static flags outlive the singleton, so they are reset by hand.
        AppState.databaseReady = false;
        AppState.blessingAttempts = 0;
    }

    @After
    public void uninstall() throws Exception {
        stopApp();
        for (String suffix : new String[] {"", "-journal", "-wal", "-shm"}) {
            new File(DATABASE + suffix).delete();
        }
        // Removes the databases directory once its files are gone; the delete fails quietly if
        // anything remains.
        new File(DATABASE).getParentFile().delete();
    }
}
