/*
 * Drives push handling in a Robolectric app run by AppTestSupport and logged in as a parent. The
 * push helper hands a data Bundle to GcmHandleService, whose queued job work the
 * WorkKeepingJobScheduler shadow captures in a static list, then gives that intent to
 * PushHandleService and settles. Tests then read the posted notification by tag and id, or take
 * the next started activity and build it to check popups, ringing and web pages. One test starts
 * the MQTT path from the boot receiver with Play services shadowed away. setUp clears the captured
 * work and started intents, so each test sees only its own pushes.
 */
package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.push.NotificationService;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;
import hk.ralteto.schoolinkdev.push.PushHandleService;
import hk.ralteto.schoolinkdev.push.gcm.GcmHandleService;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Push messages from Firebase and MQTT become notifications and popups; the boot receiver starts MQTT. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.WorkKeepingJobScheduler.class)
public class PushTest {
    AppTestSupport app;
    Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
        app.start();
        app.login("parent1", "parent123");
        // Login may start activities and services; clearing them leaves the next started intent to
        // the push under test.
        shadowOf(context).clearNextStartedActivities();
        shadowOf(context).clearStartedServices();
        // The list is static, so entries left by an earlier test would otherwise be handed to
        // PushHandleService.
        WorkKeepingJobScheduler.work.clear();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void messagePushShowsNotificationAndPopup() {
        PreferenceHelper.getSharedPreferences(context).edit().putBoolean("notificationPopup", true).commit();
        push("messageID", "1", "messageTypeID", "1", "users", "201", "messageTitle", "Welcome back");

        // Message notifications use id 0 and join a name with the pushed title; the popup's dialog
        // then shows that same name.
        assertEquals("Chan Siu Ming: Welcome back", text(notification(0)));
        Intent popup = shadowOf(context).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        Robolectric.buildActivity(PopupActivity.class, popup).setup();
        AppTestSupport.settle();
        assertTrue(AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Chan Siu Ming"));
    }

    @Test
    public void emergencyPushRingsUntilAcknowledged() {
        push("emergency", "1", "recordID", "1", "title", "Fire drill", "content", "Leave by the nearest exit");

        assertEquals("Leave by the nearest exit", text(notification(5)));
        // The shadow player only plays sources it has been told about, so the default ringtone
        // gets a 1000 ms clip with no preparation delay, and the ring stream a volume of 5, before
        // the activity is built.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Intent popup = shadowOf(context).getNextStartedActivity();
        ReceiveEmergencyActivity activity = Robolectric.buildActivity(ReceiveEmergencyActivity.class, popup).setup().get();
        AppTestSupport.settle();
        assertTrue(activity.mediaPlayer.isPlaying());
        // Confirming must record the acknowledgement on the server for user 101, stop the ringtone
        // and finish the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        AppTestSupport.settle();
        assertTrue(app.server.state("emergencyRecords").toString().contains("\"userID\":101"));
        assertFalse(activity.mediaPlayer.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = {WorkKeepingJobScheduler.class, NoPlayServices.class})
    public void bootStartsMqttNotificationsWithoutPlayServices() throws Exception {
        // With Play services shadowed as unavailable, the boot broadcast must start
        // NotificationService.
        new PushBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        // no broker listens here, so the connection fails and the message is handed to the callback
        ServerSocket closed = new ServerSocket(0);
        // Port 0 asks the system for a free port; closing it straight away leaves a port that
        // refuses connections.
        closed.close();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("mqttServerUri", "tcp://127.0.0.1:" + closed.getLocalPort()).commit();
        // startCommand(0, 1) passes no flags and start id 1.
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
        String leave = "{\"leaveApplicationID\":5,\"action\":\"newLeaveApplication\",\"title\":\"Leave\",\"content\":\"Leave approved\"}";
        // The MQTT callback is called directly on the device's message topic; a
        // newLeaveApplication payload becomes notification id 1.
        service.messageArrived("/messages/" + SystemHelper.getPushTopicId(context), new MqttMessage(leave.getBytes()));
        assertEquals("Leave approved", text(notification(1)));
    }

    /** A substitution push opens its page in a popup; a popup left before the page's token arrives shows nothing. */
    @Test
    public void schedulePushOpensTheSubstitutionUnlessLeftFirst() {
        push("schedule", "1", "title", "Substitution", "content", "You cover 3B", "scheduleAction", "new", "substituteScheduleID", "7");
        Intent popup = shadowOf(context).getNextStartedActivity();
        SchedulePopupActivity shown = Robolectric.buildActivity(SchedulePopupActivity.class, popup).setup().get();
        AppTestSupport.settle();
        // This popup is fully set up and settled, so its loaded URL carries substitution id 7 and
        // the access token.
        String url = shadowOf(shown.webView).getLastLoadedUrl();
        assertTrue(url, url.contains("/schedule/viewSubstitution/7?access_token="));

        // created only: its token request is still out when the user presses back
        SchedulePopupActivity left = Robolectric.buildActivity(SchedulePopupActivity.class, popup).create().get();
        // Going back before settling means the token reply arrives after the activity is
        // finishing, and no dialog may be left behind.
        left.onBackPressed();
        AppTestSupport.settle();
        assertTrue(left.isFinishing());
        assertNull(left.dialog);
    }

    /** A message push and then an emergency: the message's notification still opens the message. */
    @Test
    public void eachNotificationKeepsItsOwnPush() {
        push("messageID", "1", "messageTypeID", "1", "users", "201", "messageTitle", "Welcome back");
        // Advances the main looper one second between the two pushes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        push("emergency", "1", "recordID", "1", "title", "Fire drill", "content", "Leave by the nearest exit");

        // Each content intent is read back: the message's lacks the emergency flag while the
        // emergency's, id 5, carries it.
        assertFalse(shadowOf(notification(0).contentIntent).getSavedIntent().getBooleanExtra("OPEN_FROM_EMERGENCY", false));
        assertTrue(shadowOf(notification(5).contentIntent).getSavedIntent().getBooleanExtra("OPEN_FROM_EMERGENCY", false));
    }

    /** Hands a data push to the app the way Firebase does, then runs the work it queued. */
    void push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments alternate key then value; an odd count throws when reading the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(GcmHandleService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Expects the Firebase service to have queued a work item; an empty list throws here.
        Robolectric.buildService(PushHandleService.class).create().get().onHandleWork(WorkKeepingJobScheduler.work.remove(0));
        AppTestSupport.settle();
    }

    Notification notification(int id) {
        // Looks the notification up under the tag SchooLinkLog with the given id.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("SchooLinkLog", id);
    }

    static String text(Notification notification) {
        // String.valueOf turns missing text into the word null, so the assertion fails instead of
        // throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The job scheduler keeps the queued work, which the host would hand to the job service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Keeps the work's intent, then lets the shadow scheduler record the job as usual.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** A device without Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class NoPlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // Every call gets this fixed result in place of a real availability check.
            return 1;
        }
    }
}
