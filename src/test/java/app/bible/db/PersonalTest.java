/*
 * Checks personal data on the started database: bookmarks and marks toggle by verse id, one note
 * per position is overwritten in place, and blessings are handed out without repeats until every
 * row is used.
 */
package app.bible.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;

public class PersonalTest extends AppTest {

    @Test
    public void bookmarksToggleAndList() {
        // Toggling returns the new state: true when the verse was just bookmarked, false when the
        // second call removes it.
        assertTrue(db.toggleBis("5"));
        assertTrue(db.isBis("5"));
        Cursor bookmarked = db.getBookmarkedVerses();
        assertEquals(1, bookmarked.getCount());
        // The cursor comes back already on its first row, and column 0 holds the verse id given as
        // text.
        assertEquals(5, bookmarked.getInt(0));
        bookmarked.close();
        assertFalse(db.toggleBis("5"));
        assertFalse(db.isBis("5"));
    }

    @Test
    public void aMarkKeepsItsIdAndTogglesOff() {
        assertTrue(db.toggleMark("4", 2));
        assertTrue(db.isMarked("4"));
        Cursor marked = db.getMarkedVerses();
        assertEquals(1, marked.getCount());
        // Column 6 of a marked verse holds the mark id passed to toggleMark.
        assertEquals(2, marked.getInt(6));
        marked.close();
        assertFalse(db.toggleMark("4", 2));
        assertFalse(db.isMarked("4"));
    }

    @Test
    public void aNoteIsSavedOverwrittenListedAndDeleted() throws Exception {
        // 0 means there is no note at this position yet.
        assertEquals(0, db.getNoteId(10, 1, 2));
        db.saveNote(10, 1, 2, "primera");
        int id = db.getNoteId(10, 1, 2);
        // getNoteText packs text, saved timestamp and note id, separated by pipes.
        String[] first = db.getNoteText(10, 1, 2).split("\\|");
        assertEquals("primera", first[0]);
        assertEquals(String.valueOf(id), first[2]);

        // Stored timestamps have one-second resolution, so waiting over a second makes the
        // overwrite's time differ.
        Thread.sleep(1100);
        db.saveNote(10, 1, 2, "segunda");
        String[] second = db.getNoteText(10, 1, 2).split("\\|");
        assertEquals("segunda", second[0]);
        assertNotEquals(first[1], second[1]);
        assertEquals(String.valueOf(id), second[2]);

        Cursor all = db.getAllNotes();
        assertEquals(1, all.getCount());
        all.moveToFirst();
        // Column 0 reads 2, the last of the three position values passed to saveNote.
        assertEquals(2, all.getInt(0));
        assertEquals("segunda", all.getString(7));
        String shown = DateFormat.getDateTimeInstance().format(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(second[1]));
        assertEquals("(" + shown + ")", all.getString(8));
        all.close();

        db.deleteNote(id);
        assertNull(db.getNoteText(10, 1, 2));
    }

    @Test
    public void blessingsRotateThroughEveryRowBeforeAnyRepeats() {
        Set<List<String>> sent = new HashSet<>();
        // Three calls against the three sample blessing rows; any repeat would shrink the set and
        // fail the comparison.
        for (int i = 0; i < 3; i++) {
            sent.add(db.getRandomBlessing());
        }
        assertEquals(Set.of(
                List.of("2", "1", "1", "Génesis", "El río corre y la Luz lo sigue."),
                List.of("1", "2", "1", "Éxodo", "Un pueblo sale de viaje al amanecer."),
                List.of("2", "10", "1", "Rut", "Recogen espigas en el campo.")), sent);
    }
}
