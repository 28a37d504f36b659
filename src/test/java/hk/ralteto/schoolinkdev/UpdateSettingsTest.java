package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.SettingsFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: the update check at start and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSettingsTest {
    AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        // Each test starts the app itself. The update test must change server state between two
        // starts.
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * The server's version equals the installed one: no prompt; a newer one: the prompt hands its
     * download link to UpdateService, which deletes a file that is not this app signed alike and
     * opens no installer.
     */
    @Test
    public void newerVersionOnTheServerPromptsAnUpdate() throws Exception {
        app.start();
        // The server's version equals the installed one, so no prompt appears.
        assertNull(ShadowDialog.getLatestDialog());
        // The first activity is torn down fully so that the next start runs the startup version
        // check again.
        app.controller.pause().stop().destroy();

        JsonObject version = app.server.state("appVersion").getAsJsonObject();
        version.addProperty("Version", "1.1");
        version.addProperty("downloadLink", app.server.getBaseUrl() + "/uploads/app.apk");
        app.server.setState("appVersion", version);
        MainActivity activity = app.start();

        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.update_message_google)));
        // Clearing the started services means getNextStartedService returns the one the button
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        assertEquals(app.server.getBaseUrl() + "/uploads/app.apk", download.getStringExtra("DOWNLOAD_URL"));
        MessagesTest.fetch(download.getStringExtra("DOWNLOAD_URL"));

        UpdateService service = download(download);
        // The downloaded file is not this app signed alike, so it is deleted and the cache
        // directory is left empty.
        assertEquals(0, service.getExternalCacheDir().listFiles().length);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A download that fails ends the same way.
        app.server.stop();
        // With the server stopped the download fails. download() still requires the service to
        // stop itself and leave no notification.
        download(download);
    }

    /** Runs UpdateService on the intent until it stops itself, leaving no notification. */
    private static UpdateService download(Intent intent) {
        // This uses flags 0 and startId 1.
        UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
        // This polls for up to 100 settles while the download runs asynchronously.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            AppTestSupport.settle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(service.notificationManager).size());
        return service;
    }

    /** Settings from the side menu; tapping the sound row stores it off and tells the server with the device. */
    @Test
    public void settingsSwitchIsStoredAndSent() {
        MainActivity activity = app.start();
        app.login("parent1", "parent123");
        app.tapSideMenu(activity.getString(R.string.menu_settings));
        assertTrue(String.valueOf(activity.mContent), activity.mContent instanceof SettingsFragment);

        ListView list = ((SettingsFragment) activity.mContent).listView;
        assertTrue(AppTestSupport.texts(list).contains("Chan Tai Man"));
        AppTestSupport.tapListItem(list, activity.getString(R.string.setting_notification_sound));

        // The default is true, so false can only come from a stored value.
        assertFalse(PreferenceHelper.getSharedPreferences(activity).getBoolean("notificationSound", true));
        JsonObject device = app.server.state("devices").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(0, device.get("enableSound").getAsInt());
    }
}
