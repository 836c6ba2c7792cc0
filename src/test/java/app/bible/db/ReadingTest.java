/*
 * Reads the sample bible of three books: names, chapters, verses, case-insensitive search with
 * highlighting, comments and subheadings, each checked against known sample rows.
 */
package app.bible.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class ReadingTest extends AppTest {

    @Test
    public void booksAndChaptersByBookIdAndByBookNumber() {
        assertEquals(3, db.getBookCount());
        // getBookNames returns a cursor already on its first row, so getString works without
        // moveToFirst.
        Cursor names = db.getBookNames(1, 2);
        assertEquals(2, names.getCount());
        assertEquals("Génesis", names.getString(1));
        names.close();
        // 10 is Génesis's book number and Rut's book id; the second pass reads the caches.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals("Génesis", db.getBookName(10));
            assertEquals("Rut", db.getBookNameById(10));
            // Book id 10 is Rut, whose book number is 80; book number 10 maps back to id 1,
            // Génesis.
            assertEquals(80, db.getBookNumber(10));
            assertEquals(1, db.getBookId(10));
        }
        assertEquals(2, db.getChapterCount(1));
        Cursor chapters = db.getChapterList(1);
        assertEquals(2, chapters.getCount());
        chapters.close();
    }

    @Test
    public void readsAChapterAndSingleVerses() {
        Cursor chapter = db.getChapterVerses(1, 2);
        assertEquals(2, chapter.getCount());
        chapter.moveToFirst();
        assertEquals("Segundo capítulo, primer versículo de muestra.", chapter.getString(4));
        chapter.close();
        Cursor verse = db.getVerseCursor(10, 1, 3);
        // Arguments are book number, chapter and verse; the returned cursor is already positioned
        // and column 0 reads back 3.
        assertEquals(3, verse.getInt(0));
        verse.close();
        Cursor byId = db.getVerseById(8);
        assertEquals("Dos mujeres vuelven a casa.", byId.getString(4));
        byId.close();
    }

    @Test
    public void searchHighlightsMatchesInAnyCaseAndClosesAnEmptyResult() {
        // Matching ignores case, and each hit is wrapped in the highlight markup with its original
        // case kept, as the second row's Luz shows.
        Cursor found = db.searchVerses(1, 1, "luz");
        assertEquals(2, found.getCount());
        found.moveToFirst();
        assertEquals("Texto de ejemplo: la <span style='background-color: #ffeb3b'><font color='#1a1a1a'>luz</font></span> llega con la mañana.",
                found.getString(4));
        found.moveToNext();
        assertTrue(found.getString(4).startsWith("El río corre y la <span style='background-color: #ffeb3b'><font color='#1a1a1a'>Luz</font>"));
        found.close();

        Cursor none = db.searchVerses(1, 1, "montaña");
        // An empty result comes back already closed, and getCount on it still reads 0.
        assertTrue(none.isClosed());
        assertEquals(0, none.getCount());
    }

    @Test
    public void commentOfAVerse() {
        assertEquals("Comentario de muestra sobre la luz.", db.getComment(10, 1, 1));
        // null means the verse has no comment.
        assertNull(db.getComment(10, 1, 2));

        SQLiteDatabase file = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping the table behind the open connection shows getComment returns null instead of
        // failing when the table is missing.
        file.execSQL("DROP TABLE comentarios");
        file.close();
        assertNull(db.getComment(10, 1, 1));
    }

    @Test
    public void subheadingOfAVerse() {
        assertEquals("El comienzo", db.getSubheading(10, 1, 1));
        // Nothing is found at book number 20, chapter 1, verse 1, so the result is null.
        assertNull(db.getSubheading(20, 1, 1));
    }
}
