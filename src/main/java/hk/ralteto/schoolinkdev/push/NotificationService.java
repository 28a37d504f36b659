/*
 * Maintains a long-lived MQTT subscription to a per-device topic and turns each incoming JSON
 * payload into a notification through PushNotificationHelper. The first start command loads API
 * configuration, initializes the database, builds the helpers, connects and subscribes, then sets
 * a two-minute repeating alarm and a connectivity receiver. Later starts only reconnect if the
 * client has dropped. The alarm and the receiver both restart the service, so recovery always goes
 * through onStartCommand. Payloads are dispatched by the first key they contain, checked in a
 * fixed order.
 */
package hk.ralteto.schoolinkdev.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.PendingIntentHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class NotificationService extends BaseNotificationService implements MqttCallback {

    public MqttClient mqttClient;
    public NetworkConnectionIntentReceiver networkConnectionMonitor;

    public final static String TOPIC_PREFIX = "/messages/";
    /**
     * In milliseconds: 1000 * 60 * 2 = 120000, used as both the first delay and the repeat period
     * of the alarm.
     */
    public final static long KEEP_ALIVE_INTERVAL = 1000 * 60 * 2;

    private String getTopic() {

        // With a topic id abc this gives /messages/abc; subscribe checks for a null id before
        // calling it.
        return TOPIC_PREFIX + SystemHelper.getPushTopicId(this);
    }

    private void keepAlive() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setClass(this, NotificationService.class);
        // With a fixed action, request code and FLAG_UPDATE_CURRENT, each start reuses the same
        // PendingIntent, so setRepeating replaces the alarm instead of adding one.
        intent.setAction("notification." + getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntentHelper.getServicePendingIntent(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pendingIntent);
    }

    private void registerBroadcastReceivers() {

        // Guarded so that running the first-start branch again does not register a second
        // receiver.
        if (networkConnectionMonitor == null) {
            networkConnectionMonitor = new NetworkConnectionIntentReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkConnectionMonitor, filter);
        }
    }

    private void unregisterBroadcastReceivers() {

        if (networkConnectionMonitor != null) {
            unregisterReceiver(networkConnectionMonitor);
            networkConnectionMonitor = null;
        }
    }

    /**
     * Used by the connectivity receiver so that a restart happens only when a usable network
     * exists.
     */
    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    private void subscribe() throws MqttException {

        // With no topic id yet, the client connects but subscribes to nothing until a later
        // reconnect calls this again.
        if (SystemHelper.getPushTopicId(this) != null) {
            String topic = this.getTopic();
            // QoS 1 gives at-least-once delivery, so the same payload may arrive more than once.
            mqttClient.subscribe(topic, 1);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MqttConnectOptions options = new MqttConnectOptions();
        // A clean session drops subscriptions on disconnect, so each connect is followed by
        // subscribe.
        options.setCleanSession(true);
        options.setKeepAliveInterval(30);
        options.setUserName("YOUR_MQTT_USERNAME");
        options.setPassword("YOUR_MQTT_PASSWORD".toCharArray());

        // First start on this instance; if the client constructor throws, mqttClient stays null
        // and this branch, including config and database setup, runs again on the next start.
        if (this.mqttClient == null) {

            // Config and database are set up here because starts from PushBootReceiver or the
            // alarm reach this method directly.
            APIHttpClient.getInstance().loadConfig(this);
            ActiveAndroid.initialize(DatabaseManager.createConfiguration(this));
            this.notificationHelper = getNotificationHelper(this);
            this.pushNotificationHelper = new PushNotificationHelper(this.notificationHelper, this, false);
            String clientId = MqttAsyncClient.generateClientId();

            try {
                this.mqttClient = new MqttClient(getServerUri(), clientId, new MemoryPersistence());
                // deliver mqtt callbacks to this service
                this.mqttClient.setCallback(this);

                this.mqttClient.connect(options);
                this.subscribe();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // Scheduled even when connecting failed, so the alarm keeps retrying later.
            this.keepAlive();
            this.registerBroadcastReceivers();

        } else {

            if (!this.mqttClient.isConnected()) {

                try {
                    this.mqttClient.connect(options);
                    this.subscribe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        if (this.mqttClient != null) {

            try {
                this.mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            this.unregisterBroadcastReceivers();
        }

        super.onDestroy();
    }

    @Override
    public void connectionLost(Throwable cause) {

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

        // Nothing is caught here, so an exception from handling, such as a payload that fails to
        // parse, goes back to the MQTT client.
        this.handleMessage(topic, message);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    private void handleMessage(String topic, MqttMessage message) {

        // Drops messages for any other topic, e.g. one left over after the topic id changed.
        if (!topic.equals(this.getTopic()))
            return;

        message.toString();
        JsonObject data = APIHttpClient.parseForJsonObject(message.toString());
        // The first matching key wins, so a payload with both leaveApplicationID and messageID is
        // handled as a leave; a payload with none of these keys is ignored.
        if (data.has("leaveApplicationID")) {
            this.pushNotificationHelper.handleLeave(data);
        } else if (data.has("messageID")) {
            this.pushNotificationHelper.handlePushMessage(data);
        } else if (data.has("booking")) {
            this.pushNotificationHelper.handleBooking(data);
        } else if (data.has("schedule")) {
            // This branch and the chat and teacher-leave branches call the notification helper
            // directly and then call stopSelf on the helper's service.
            this.pushNotificationHelper.notificationHelper.handleSchedule(data);
            this.pushNotificationHelper.service.stopSelf();
        } else if (data.has("chat")) {
            this.pushNotificationHelper.notificationHelper.handleChatMessage(data);
            this.pushNotificationHelper.service.stopSelf();
        } else if (data.has("contactRecordID")) {
            this.pushNotificationHelper.handleContact(data);
        } else if (data.has("leaveReactUrl")) {
            this.pushNotificationHelper.notificationHelper.handleTeacherLeave(data);
            this.pushNotificationHelper.service.stopSelf();
        }
    }

    /**
     * Starts the service again, with no extras, when a connectivity change leaves the device
     * online.
     */
    public class NetworkConnectionIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isOnline()) {
                Intent i = new Intent(getApplicationContext(), NotificationService.class);
                startService(i);
            }
        }
    }
}
