/*
 * Holds stateless helpers that BibleDatabase reaches through the shared INSTANCE: the default
 * preferences store, a pass-through for stored text, and a formatter that turns saved timestamps
 * into the user's locale form.
 */
package app.bible.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Preferences, stored text and dates for BibleDatabase. decode hands the text back as it is
 * stored: the encoding of the stored text is not reproduced here and no decoder is written.
 */
public final class TextCodec {

    public static final TextCodec INSTANCE = new TextCodec();

    private TextCodec() {
    }

    /**
     * The app's default preferences, which also hold the lookup caches.
     */
    public SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the text as stored; key is not used.
     */
    public String decode(String text, String key) {
        return text;
    }

    /**
     * Shows a "yyyy-MM-dd HH:mm:ss" date, as saveNote stores it, in the default locale's date and
     * time format. Text in another form is returned as it is.
     */
    public String formatDate(String stored) {
        try {
            // A fresh parser per call keeps SimpleDateFormat, which is not thread-safe, from being
            // shared between callers.
            SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // parse reads from the start and may leave trailing characters unread, so text with
            // extra characters after the seconds still formats.
            return DateFormat.getDateTimeInstance().format(storedFormat.parse(stored));
        } catch (ParseException e) {
            return stored;
        }
    }
}
