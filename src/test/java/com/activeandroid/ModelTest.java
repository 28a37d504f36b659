package com.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.ralteto.schoolinkdev.models.message.MessageMarked;

/**
 * The ORM stand-in as the app uses it: SchooLinkApplication creates the tables from the app's
 * models, and a MessageMarked row is saved, found by the app's where clauses, updated and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    @Test
    public void savesFindsUpdatesAndDeletesRows() {
        assertNotNull(MessageMarked.saveMarked(7, 3, 101));
        MessageMarked.saveMarked(8, 3, 102);

        MessageMarked found = MessageMarked.getMessageMarked(7, 101).get(0);
        assertEquals(3, found.messageTypeID);
        assertEquals(1, MessageMarked.getAllMessageMarked(3, 101).size());

        found.messageTypeID = 4;
        found.save();
        new Update(MessageMarked.class).set("userID = ?", 103).where("messageID = ?", 7).execute();
        MessageMarked updated = new Select().from(MessageMarked.class).where("messageTypeID = ?", 4).executeSingle();
        assertEquals(found.getId(), updated.getId());
        assertEquals(103, updated.userID);

        new Delete().from(MessageMarked.class).where("messageID = ?", 7).execute();
        assertEquals(1, new Select().from(MessageMarked.class).count());
    }
}
