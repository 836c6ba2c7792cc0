/*
 * Writes a caught database error to Android's error log under the caller's tag, as action and
 * message joined by a colon; context is unused.
 */
package app.bible.db;

import android.content.Context;
import android.util.Log;

/**
 * Reports caught errors of BibleDatabase to Android's log.
 */
public final class ErrorLogger {

    public static final ErrorLogger INSTANCE = new ErrorLogger();

    private ErrorLogger() {
    }

    public void log(Context context, String tag, String action, String message) {
        Log.e(tag, action + ": " + message);
    }
}
