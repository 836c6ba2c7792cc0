/*
 * A single shared SQLiteOpenHelper that ships a prebuilt SQLite file in the app assets, copies it
 * into the app's databases folder on first run, and serves verse, book, note, mark and bookmark
 * queries. initialize() checks the file and the "isUpgraded" preference and either marks the data
 * ready at once or starts InitTask, which copies the file or applies the bless upgrade in the
 * background before setting AppState.databaseReady. All query methods use the shared db field,
 * which only openDatabase() assigns; openDatabase() and releaseDatabase() must be paired, since
 * openCount decides when the file is really opened and closed. Stored text and book names are
 * decoded with TextCodec and AppState.textKey, and book lookups are cached in SharedPreferences so
 * repeat calls skip the query.
 */
package app.bible.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.jfa.AppState;
import biblia.jfa.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Opens the database by file path instead of through the helper's own open path, so onCreate and
 * onUpgrade never run.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance; the constructor is public too, so direct construction makes a
     * separate instance with its own db and openCount.
     */
    private static BibleDatabase instance;
    private final TextCodec codec = TextCodec.INSTANCE;
    private final ErrorLogger logger = ErrorLogger.INSTANCE;
    private Context context;
    /**
     * Null until the first openDatabase(); after releaseDatabase() closes it the field still holds
     * the closed object, which is why callers test isOpen() and not just null.
     */
    private SQLiteDatabase db;
    private SharedPreferences prefs;
    /**
     * Mirrors the "isUpgraded" preference; applyBlessUpgrade and getRandomBlessing reread it
     * because InitTask can change the preference after construction.
     */
    private boolean upgraded;
    // Reference count of openDatabase() calls; the database is closed when it drops to zero
    private AtomicInteger openCount = new AtomicInteger();

    public BibleDatabase(Context c) {

        // Version 1 with no cursor factory; because onCreate and onUpgrade are empty, the helper's
        // versioning has no effect here.
        super(c, "bible.db", null, 1);
        this.context = c;
        this.prefs = codec.getPreferences(context);
        // Read once here; it is refreshed only when isUpgraded is reread elsewhere.
        this.upgraded = prefs.getBoolean("isUpgraded", false);
        // Puts the decode key into global state so every decode in this class and elsewhere uses
        // the same value; "DEFAULT" is used when the preference is absent.
        AppState.textKey = prefs.getString("mcarnePegad", "DEFAULT");
        // Creates the app's databases folder when it is missing
        context.getDatabasePath("bible.db");
    }

    /**
     * Runs only from InitTask, off the main thread, when databaseFileExists() is false; it
     * overwrites whatever is at the target path.
     */
    private void copyDatabaseFromAssets() {
        // A fresh install has no databases folder yet
        new File("data/data/biblia.jfa/databases").mkdirs();
        // db file in the assets folder, and the target db file as the output stream; the try
        // closes both, on the error path too
        try (InputStream myInput = context.getAssets().open("bible.db");
             OutputStream myOutput = new FileOutputStream("data/data/biblia.jfa/databases/bible.db")) {
            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // For a non-empty buffer, read returns at least one byte or -1 at end of stream, so
            // this condition ends the loop only at end of stream.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();

        } catch (IOException e) {
            logger.log(context, "DB Helper", "Copy db file", "Error: " + e);
            // An Error is not caught by the IOException handlers around it, so a failed copy ends
            // the background task instead of leaving a half-written file that looks ready.
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Reads the whole stream into one String as UTF-8; the finally closes the input stream whether
     * or not reading fails.
     */
    private static String readStream(InputStream in) throws IOException {
        StringWriter sw = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            int n;
            while ((n = r.read(buffer)) != -1) {
                sw.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return sw.toString();
    }

    /**
     * Synchronized so two threads racing on first use get the same object; the first caller's
     * Context is kept for the life of the process.
     */
    public static synchronized BibleDatabase getInstance(Context c) {
        if (instance == null) {
            instance = new BibleDatabase(c);
        }
        return instance;
    }

    /**
     * Adds the bless table and fills it from bless.sql at most once per install, as guarded by the
     * "isUpgraded" preference.
     */
    private void applyBlessUpgrade() {

        // Reread because the field can be stale after InitTask or an earlier call wrote the
        // preference.
        upgraded = prefs.getBoolean("isUpgraded", false);

        if (!upgraded) {

            try {
                // Adds one to openCount; the matching releaseDatabase() is in the finally, so a
                // caller that already holds the database keeps it open.
                openDatabase();
                // A non-exclusive transaction, so under the WAL mode set in openDatabase readers
                // can keep reading while the inserts run.
                db.beginTransactionNonExclusive();
                db.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                String st = readStream(context.getResources().getAssets().open("bless.sql"));
                // bless.sql holds one SQL statement per line
                Scanner s = new Scanner(st);
                while (s.hasNextLine()) {
                    String sql = s.nextLine();
                    db.execSQL(sql);
                }
                s.close();

            } catch (IOException e) {
                logger.log(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                // The finally commits, releases and sets "isUpgraded" on the IOException path as
                // well, so the upgrade is not tried again either way.
                db.setTransactionSuccessful();
                db.endTransaction();
                this.releaseDatabase();
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("isUpgraded", true);
                e.apply();
            }
        }
    }

    /**
     * True only when the path exists, is a regular file and opens read/write; a directory gives
     * false, and an open failure is logged and also gives false.
     */
    private boolean databaseFileExists() {

        SQLiteDatabase checkDb = null;
        try {
            String path = "data/data/biblia.jfa/databases/bible.db";
            File file = new File(path);
            if (file.exists()) {
                if (file.isDirectory()) {
                    checkDb = null;
                } else {
                    checkDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                    checkDb.setLocale(Locale.getDefault());
                    checkDb.setLockingEnabled(true);
                    // Stamps version 1, matching the version passed to the helper constructor.
                    checkDb.setVersion(1);
                }
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            logger.log(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (null != checkDb)
            checkDb.close();
        return checkDb != null;
    }

    /**
     * Takes a book number, not a libros _id: getBookId maps it first, so getVerseCursor(n, 3, 16)
     * filters on libro = getBookId(n), capitulo = 3, numero = 16. The cursor is returned on its
     * first row with texto still encoded, and the caller must close it.
     */
    public Cursor getVerseCursor(int bookNumber, int c, int v) {

        int bookId = getBookId(bookNumber);

        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        // Values are inserted into the selection as int literals, so no bind arguments are needed.
        Cursor cursor = db.query(
                "versiculos",
                columns,
                "libro = " + bookId + " AND capitulo = " + c + " AND numero = " + v,
                null,
                null,
                null,
                null
        );

        if (null != cursor) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Looks up by the versiculos primary key; unlike getVerseCursor it has no mark column, and the
     * text is still encoded.
     */
    public Cursor getVerseById(int id) {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};

        Cursor cursor = db.query(
                "versiculos",
                columns,
                "_id = " + id,
                null,
                null,
                null,
                null
        );

        if (null != cursor) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * False before the first open and after the last release has closed the database.
     */
    public boolean isDatabaseOpen() {
        if (db != null) {
            return db.isOpen();
        } else {
            return false;
        }
    }

    /**
     * Selects bookmarked rows, matching the "1" that toggleBis writes into bis.
     */
    public Cursor getBookmarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        Cursor cursor = db.query(
                "versiculos",
                columns,
                "bis = 1",
                null,
                null,
                null,
                null
        );

        if (null != cursor) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Closes only when the count reaches zero, so nested open/release pairs share one connection.
     * Calling it more often than openDatabase pushes the count below zero; after that openDatabase
     * no longer reaches 1 and does not reopen.
     */
    public void releaseDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * Looks up by book number, chapter and verse, and gives null when the comentarios table or the
     * row is missing; only the first matching row is decoded.
     */
    public String getComment(int bookNumber, int c, int v) {
        String comment = null;
        boolean tableExists = tableExists(db, "comentarios");
        if (tableExists) {
            Cursor cursor = db.rawQuery("SELECT text FROM comentarios WHERE book_number = " + bookNumber + " AND chapter_number_from = " + c + " AND verse_number_from = " + v, null);
            if (cursor != null && cursor.moveToFirst()) {
                comment = codec.decode(cursor.getString(0), AppState.textKey);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return comment;
    }

    /**
     * Gives 0 when the database was never opened; InitTask stores the result as "bookTotal".
     */
    public int getBookCount() {
        int count = 0;
        if (null != db) {
            Cursor cursor = db.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns five strings in this order: verse number, libros _id, chapter, book name and decoded
     * verse text; an empty list means no blessing was found. The least-sent row is chosen, with
     * RANDOM() breaking ties, and its sent count is then raised, so rows rotate. Example: with
     * sent values 0, 0 and 1, one of the two 0 rows is picked at random and becomes 1.
     */
    public ArrayList<String> getRandomBlessing() {
        ArrayList<String> verseInfo = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (db != null) {
            if (upgraded && this.tableExists(db, "bless")) {
                try {
                    Cursor cursor = db.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // The bless columns are read by position, matching the CREATE TABLE in
                        // applyBlessUpgrade: 0 id, 1 book, 2 chapter, 3 verse, 4 sent. The book
                        // value goes through getVerseCursor's book-number-to-id mapping.
                        Cursor c = this.getVerseCursor(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
                        if (c != null && c.moveToFirst()) {
                            verseInfo.add(c.getString(c.getColumnIndexOrThrow("numero")));
                            verseInfo.add(c.getString(c.getColumnIndexOrThrow("libro")));
                            verseInfo.add(c.getString(c.getColumnIndexOrThrow("capitulo")));
                            // The libro column holds the libros _id, so the name comes from
                            // getBookNameById and not from getBookName.
                            verseInfo.add(this.getBookNameById(Integer.parseInt(c.getString(c.getColumnIndexOrThrow("libro")))));
                            verseInfo.add(codec.decode(c.getString(c.getColumnIndexOrThrow("texto")), AppState.textKey));
                            ContentValues cv = new ContentValues();
                            // Writes the sent value read by the outer cursor plus one.
                            cv.put("sent", cursor.getInt(4) + 1);
                            String[] args = new String[]{String.valueOf(cursor.getInt(0))};
                            try {
                                db.beginTransaction();
                                db.update("bless", cv, "id=?", args);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // Retry with another random blessing, at most 10 attempts in total
                if (verseInfo.isEmpty()) {
                    // This method only increments the shared counter. Example: starting at 0, each
                    // empty result adds 1 and recurses while the count is below 10.
                    AppState.blessingAttempts++;

                    if (AppState.blessingAttempts < 10) {
                        verseInfo = getRandomBlessing();
                    }
                }

            } else if (!tableExists(db, "bless")) {
                this.applyBlessUpgrade();
            }
        }
        return verseInfo;
    }

    /**
     * Takes a libros _id. Grouping by capitulo gives one row per chapter, and its _id is that of
     * one verse in the chapter, chosen by SQLite.
     */
    public Cursor getChapterList(int bookId) {

        String[] columns = {"_id", "capitulo"};

        Cursor cursor = db.query(
                "versiculos",
                columns,
                "libro = " + bookId,
                null,
                "capitulo",
                null,
                null,
                null
        );

        if (null != cursor) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Returns the new state: true when markId was written, false when the mark was cleared. A
     * markId of 0 leaves the verse unmarked but still returns true.
     */
    public boolean toggleMark(String verseId, int markId) {
        ContentValues cv = new ContentValues();
        boolean result;
        if (!isMarked(verseId)) {
            cv.put("mark", markId);
            result = true;
        } else {
            // 0 is the value that isMarked and getMarkedVerses treat as unmarked.
            cv.put("mark", "0");
            result = false;
        }
        try {
            db.beginTransaction();
            // An id that matches no row updates nothing, yet the computed result is still
            // returned.
            db.update("versiculos", cv, "_id = ?", new String[]{verseId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Any mark other than 0 counts as marked; a verse id with no row gives false.
     */
    public boolean isMarked(String verseId) {
        String[] columns = {"mark"};
        String[] args = {verseId};
        Cursor c = db.query(
                "versiculos",
                columns,
                "_id = ?",
                args,
                null,
                null,
                null
        );
        boolean result = false;
        if (null != c && c.moveToFirst()) {
            result = (c.getInt(0) != 0);
        }

        if (c != null) {
            c.close();
        }

        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Also closes the directly opened db, which the base helper does not track; openCount is left
     * as it is.
     */
    @Override
    public synchronized void close() {
        if (null != db) {
            db.close();
        }
        super.close();
    }

    /**
     * Takes an inclusive range of libros _id values; the names are returned still encoded. Returns
     * null if the database could not be opened.
     */
    public Cursor getBookNames(int begin, int end) {

        String[] columns = {"_id", "nombre"};
        Cursor cursor = null;
        // This on-demand open, like those in the book lookups below, adds to openCount with no
        // release in the same method.
        if (db == null || !db.isOpen()) {
            openDatabase();
        }

        if (db != null && db.isOpen()) {

            cursor = db.query(
                    "libros",
                    columns,
                    "_id BETWEEN " + begin + " AND " + end,
                    null,
                    null,
                    null,
                    null
            );

            if (null != cursor) {
                cursor.moveToFirst();
            }

        }
        return cursor;
    }

    /**
     * 0 means no note for that verse; saveNote relies on this to choose between insert and update.
     */
    public int getNoteId(int book, int c, int v) {
        int id = 0;
        Cursor cursor = db.rawQuery(
                "SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = " + c + " AND verse = " + v, null
        );

        if (null != cursor && cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        if (null != cursor) {
            cursor.close();
        }
        return id;
    }

    /**
     * Builds one row per note, ordered by note _id, by fetching each note's verse in Java. The
     * columns are those of the chapter cursor plus the note text and its date. The note's
     * book_number goes through getVerseCursor's number-to-id mapping, and the verse text stays
     * encoded.
     */
    public Cursor getAllNotes() {

        MatrixCursor mx = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});

        String[] columns = {"_id", "book_number", "chapter", "verse", "text", "date"};

        Cursor c = db.query(
                "notas",
                columns,
                null,
                null,
                null,
                null,
                "_id"
        );

        Cursor v = null;
        if (null != c) {

            c.moveToFirst();

            while (!c.isAfterLast()) {

                // Closes the previous verse cursor before the next query, so at most one verse
                // cursor is open at a time.
                if (v != null) {
                    v.close();
                }
                v = getVerseCursor(c.getInt(c.getColumnIndexOrThrow("book_number")), c.getInt(c.getColumnIndexOrThrow("chapter")), c.getInt(c.getColumnIndexOrThrow("verse")));

                int id = v.getInt(v.getColumnIndexOrThrow("_id"));
                int num = v.getInt(v.getColumnIndexOrThrow("numero"));
                int chap = v.getInt(v.getColumnIndexOrThrow("capitulo"));
                int book = v.getInt(v.getColumnIndexOrThrow("libro"));
                String text = v.getString(v.getColumnIndexOrThrow("texto"));
                int bis = v.getInt(v.getColumnIndexOrThrow("bis"));
                int mark = v.getInt(v.getColumnIndexOrThrow("mark"));
                // The stored date is the "yyyy-MM-dd HH:mm:ss" string written by saveNote; the
                // formatted result is wrapped in parentheses.
                String date = "(" + codec.formatDate(c.getString(c.getColumnIndexOrThrow("date"))) + ")";
                String note = c.getString(c.getColumnIndexOrThrow("text"));
                mx.addRow(new Object[]{id, num, chap, book, text, bis, mark, note, date});
                c.moveToNext();

            }
            c.close();
        }
        if (v != null) {
            v.close();
        }

        return mx;
    }

    /**
     * Looks up by book number and caches the decoded name in preferences; a name that is not found
     * is not cached, so the next call queries again.
     */
    public String getBookName(int bookNumber) {
        String name = prefs.getString("lmortoSimea_" + bookNumber, null);
        if (name == null) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }

            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = codec.decode(cursor.getString(0), AppState.textKey);
                    prefs.edit().putString("lmortoSimea_" + bookNumber, name).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Creates or updates the note for a book, chapter and verse, found through getNoteId, and
     * stamps it with the device's local time.
     */
    public void saveNote(int book, int c, int v, String note) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        int id = getNoteId(book, c, v);

        ContentValues cv = new ContentValues();
        cv.put("book_number", book);
        cv.put("chapter", c);
        cv.put("verse", v);
        cv.put("text", note);
        cv.put("date", dateFormat.format(date));

        if (id == 0) {
            try {
                db.beginTransaction();
                db.insert("notas", null, cv);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            try {
                db.beginTransaction();
                db.update("notas", cv, "_id = " + id, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Takes a libros _id. It decodes each text and copies the rows into a MatrixCursor, so the
     * caller gets plain text and the database cursor is closed before return. An empty chapter
     * gives an empty MatrixCursor.
     */
    public Cursor getChapterVerses(int bookId, int chapter) {

        // Reloads the preferences object on every call.
        prefs = codec.getPreferences(context);
        MatrixCursor mx = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        Cursor c = db.query(
                "versiculos",
                columns,
                "libro = " + bookId + " AND capitulo = " + chapter,
                null,
                null,
                null,
                null
        );

        if (null != c) {

            c.moveToFirst();

            while (!c.isAfterLast()) {

                String text = c.getString(c.getColumnIndexOrThrow("texto"));
                text = codec.decode(text, AppState.textKey);
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int num = c.getInt(c.getColumnIndexOrThrow("numero"));
                int chap = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int book = c.getInt(c.getColumnIndexOrThrow("libro"));
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));
                mx.addRow(new Object[]{id, num, chap, book, text, bis, mark});
                c.moveToNext();
            }
            c.close();
        }

        return mx;
    }

    /**
     * Returns "text|date|id" for the verse's note, or null when there is none. Example: text
     * "Amen", date d and id 7 give "Amen|d|7".
     */
    public String getNoteText(int book, int c, int v) {
        String info = null;
        Cursor cursor = db.rawQuery(
                "SELECT _id,text,date FROM notas WHERE book_number = " + book + " AND chapter = " + c + " AND verse = " + v, null
        );

        if (null != cursor && cursor.moveToFirst()) {
            info = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (null != cursor) {
            cursor.close();
        }

        return info;
    }

    /**
     * Only the call that raises the count to 1 opens the file. On an SQLiteException the failure
     * is logged, the count stays raised, and db keeps its previous value.
     */
    public void openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                String path = "data/data/biblia.jfa/databases/bible.db";
                db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging lets reads go on while a write transaction is open.
                db.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.log(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Maps a libros _id to its book number and caches the result; 0 is the "not cached" marker, so
     * a lookup that finds nothing runs again on every call.
     */
    public int getBookNumber(int bookId) {
        int bookNumber = prefs.getInt("paperfAchar_" + bookId, 0);

        if (bookNumber == 0) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }

            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    prefs.edit().putInt("paperfAchar_" + bookId, bookNumber).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookNumber;
    }

    /**
     * The inverse of getBookNumber, mapping a book number to its libros _id. It gives 0 when the
     * number is unknown, and verse queries on id 0 then return no rows.
     */
    public int getBookId(int bookNumber) {
        int bookId = prefs.getInt("qobrasGuard_" + bookNumber, 0);

        if (bookId == 0) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }

            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookId = cursor.getInt(0);
                    prefs.edit().putInt("qobrasGuard_" + bookNumber, bookId).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookId;
    }

    /**
     * Same caching as getBookName, but keyed by libros _id under its own preference prefix.
     */
    public String getBookNameById(int bookId) {
        String name = prefs.getString("rinvocamInterpr_" + bookId, null);
        if (name == null) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }

            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = codec.decode(cursor.getString(0), AppState.textKey);
                    prefs.edit().putString("rinvocamInterpr_" + bookId, name).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    /**
     * Checks sqlite_master with a bound argument; it takes the database explicitly, so the caller
     * decides which handle is used.
     */
    public boolean tableExists(SQLiteDatabase database, String tableName) {

        Cursor cursor = database.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?"
                , new String[]{String.valueOf(tableName)});

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like toggleMark, writing "1" or "0" into bis and returning the new state.
     */
    public boolean toggleBis(String verseId) {
        ContentValues cv = new ContentValues();

        boolean result;
        if (!isBis(verseId)) {
            cv.put("bis", "1");
            result = true;
        } else {
            cv.put("bis", "0");
            result = false;
        }

        try {
            db.beginTransaction();
            db.update("versiculos", cv, "_id = ?", new String[]{verseId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Only a stored bis of exactly "1" counts as bookmarked; a missing row gives false.
     */
    public boolean isBis(String verseId) {
        String[] columns = {"bis"};
        String[] args = {verseId};
        Cursor c = db.query(
                "versiculos",
                columns,
                "_id = ?",
                args,
                null,
                null,
                null
        );
        boolean result = false;
        if (null != c && c.moveToFirst()) {
            result = (c.getString(0).equals("1"));
        }

        if (c != null) {
            c.close();
        }

        return result;
    }

    /**
     * Any non-zero mark counts, so all mark ids come back together.
     */
    public Cursor getMarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        Cursor cursor = db.query(
                "versiculos",
                columns,
                "mark != 0",
                null,
                null,
                null,
                null
        );

        if (null != cursor) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Creating cabezales on demand means the query below never fails on a missing table, but it
     * needs a writable handle. Returns the decoded subheading or null.
     */
    public String getSubheading(int book, int c, int v) {
        String subheading = null;

        db.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        Cursor cursor = db.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book + " AND chapter = " + c + " AND verse = " + v, null);
        if (cursor != null && cursor.moveToFirst()) {
            subheading = codec.decode(cursor.getString(0), AppState.textKey);
        }
        if (cursor != null) {
            cursor.close();
        }

        return subheading;
    }

    /**
     * Fast path: when the file opens and the upgrade flag is set, the data is ready at once.
     * Otherwise readiness is set later in InitTask.onPostExecute.
     */
    public void initialize() {
        if (this.databaseFileExists() && upgraded) {
            prefs.edit().putBoolean("operecerJulgaio", true).apply();
            AppState.databaseReady = true;
        } else {
            new InitTask(this).execute();
        }
    }

    /**
     * A delete by id in its own transaction; an unknown id removes nothing.
     */
    public void deleteNote(int id) {

        try {
            db.beginTransaction();
            db.delete("notas", "_id = " + id, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Masking drops the alpha byte, so a color of 0xFFFFEB3B becomes "ffeb3b" for the markup.
     */
    public Cursor searchVerses(int bookId, int chapter, String query) {

        int color = ContextCompat.getColor(context, R.color.highlightText);
        String textColor = Integer.toHexString(0x00FFFFFF & color);
        color = ContextCompat.getColor(context, R.color.highlightBackground);
        String backgroundColor = Integer.toHexString(0x00FFFFFF & color);

        MatrixCursor mx = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        Cursor c = this.getChapterVerses(bookId, chapter);

        if (null != c) {

            int count = 0;
            c.moveToFirst();

            // Wrap every case-insensitive match in highlight markup; only verses with a match are kept
            while (!c.isAfterLast()) {
                String inputText = c.getString(c.getColumnIndexOrThrow("texto"));
                // Pattern.quote makes the query literal, (?i) ignores case, and $0 reinserts the
                // matched text with its own case. Example: query "lord" in "The LORD said" wraps
                // "LORD". A null query is searched as the text "null".
                String outputText = inputText.replaceAll("(?i)" + Pattern.quote(String.valueOf(query)), "<span style='background-color: #" + backgroundColor + "'><font color='#" + textColor + "'>$0</font></span>");
                int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int num = c.getInt(c.getColumnIndexOrThrow("numero"));
                int chap = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int book = c.getInt(c.getColumnIndexOrThrow("libro"));
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));
                // Unchanged text means no match in that verse.
                if (!outputText.equals(inputText)) {
                    mx.addRow(new Object[]{id, num, chap, book, outputText, bis, mark});
                    count++;
                }
                c.moveToNext();
            }
            // A search with no hits returns an empty, closed cursor, which callers must expect.
            if (count == 0) {
                mx.close();
            }
        }

        return mx;
    }

    /**
     * Counts the distinct chapters of a libros _id and caches the count; 0 means not cached, so a
     * book with no verses is queried on every call.
     */
    public int getChapterCount(int bookId) {

        int count = prefs.getInt("ydestesSirvam_" + bookId, 0);

        if (count == 0) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }

            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                    prefs.edit().putInt("ydestesSirvam_" + bookId, count).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * An inner class, so it reads the outer prefs and calls the outer methods directly.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BibleDatabase> bibDb;

        InitTask(BibleDatabase db) {
            this.bibDb = new WeakReference<>(db);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // On a new install the copied file is marked as upgraded, so applyBlessUpgrade does
            // not run on it.
            if (!databaseFileExists()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                applyBlessUpgrade();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the background work, so readiness is published only
            // once the copy or upgrade has finished.
            prefs.edit().putBoolean("operecerJulgaio", true).apply();
            AppState.databaseReady = true;
            // The book total is computed once, inside its own open/release pair, and then read
            // from "bookTotal".
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }
    }
}
