package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Job 4: the sync that SyncService runs each time the app comes back to the front. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        app.start();
        app.runServices();
        app.login("parent1", "parent123");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The user leaves and comes back: MainActivity starts SyncService, which runs here. */
    void comeBackToTheApp() {
        app.controller.pause().resume();
        app.runServices();
        AppTestSupport.settle();
    }

    /** The school gives the parent a second child: the sync stores the child and its messages and registers it on the device. */
    @Test
    public void syncStoresWhatTheServerHolds() {
        JsonArray users = app.server.state("users").getAsJsonArray();
        users.get(0).getAsJsonObject().getAsJsonArray("relatedUserIDs").add(202);
        app.server.setState("users", users);

        comeBackToTheApp();

        assertEquals(2, AppUser.getRelatedUsers().size());
        int statuses = 0;
        for (JsonElement st : app.server.state("messageStatus").getAsJsonArray()) {
            statuses += st.getAsJsonObject().get("appUserID").getAsInt() == 202 ? 1 : 0;
        }
        assertTrue(statuses > 0);
        assertEquals(statuses, new Select().from(Messages.class).where("userID = ?", "202").count());
        JsonObject device = app.server.state("devices").getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(device.toString(), device.getAsJsonArray("userIDs").contains(new JsonPrimitive(202)));
        JsonObject parent = app.server.state("users").getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(parent.toString(), parent.has("lastLoginTime"));
    }

    /** A message read elsewhere after the first sync: the updates-only sync brings the change. */
    @Test
    public void syncPicksUpAChangeMadeAfterLogin() {
        comeBackToTheApp();
        assertEquals(0, new Select().from(Messages.class).where("statusID = 1 AND isRead = 1").count());
        JsonArray statuses = app.server.state("messageStatus").getAsJsonArray();
        JsonObject status = statuses.get(0).getAsJsonObject();
        status.addProperty("read", 1);
        status.addProperty("lastUpdateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        app.server.setState("messageStatus", statuses);

        comeBackToTheApp();

        assertEquals(1, new Select().from(Messages.class).where("statusID = 1 AND isRead = 1").count());
    }

    /** The server fails every message list: the sync gives up after a few tries and the service stops. */
    @Test
    public void syncEndsWhenTheMessageListKeepsFailing() {
        JsonArray statuses = app.server.state("messageStatus").getAsJsonArray();
        statuses.add("not a status");
        app.server.setState("messageStatus", statuses);

        comeBackToTheApp();
        app.runServices();

        assertFalse(app.services.containsKey(SyncService.class.getName()));
    }
}
