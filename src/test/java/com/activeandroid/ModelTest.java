package com.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ORM stand-in as the app's models use it: a row saved, found by where clauses (chained ones
 * are joined with AND), updated through save() and Update, and deleted. The model mirrors the
 * app's column types (int, String, boolean, float) while the app's models are outside the build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelTest {
    @Table(name = "Notes")
    public static class Note extends Model {
        @Column(name = "noteID", unique = true)
        public int noteID;

        @Column(name = "title")
        public String title;

        @Column(name = "isRead")
        public boolean isRead;

        @Column(name = "score")
        public float score;
    }

    @Test
    public void savesFindsUpdatesAndDeletesRows() {
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .addModelClass(Note.class).create());
        Note note = new Note();
        note.noteID = 7;
        note.title = "trip";
        note.score = 1.5f;
        assertNotNull(note.save());
        Note duplicate = new Note();
        duplicate.noteID = 7;
        assertNull(duplicate.save());

        Note found = new Select().from(Note.class).where("noteID = ?", 7).where("isRead = ?", false).executeSingle();
        assertEquals(note.getId(), found.getId());
        assertEquals("trip", found.title);
        assertEquals(1.5f, found.score, 0f);

        found.title = "school trip";
        found.save();
        new Update(Note.class).set("isRead = ?", true).where("noteID = ?", 7).execute();
        Note updated = new Select().from(Note.class).where("title LIKE ?", "%school%").executeSingle();
        assertTrue(updated.isRead);
        assertEquals(1, new Select().from(Note.class).count());

        new Delete().from(Note.class).where("noteID = ?", 7).execute();
        assertEquals(0, new Select().from(Note.class).count());
    }
}
