/*
 * Keeps an MQTT subscription to one chat group's topic and rebroadcasts messages from other users
 * as a local intent carrying the stored chat message. A start command with a chatGroup extra
 * either sets up the client, a two-minute repeating alarm and a connectivity receiver on first
 * use, or reconnects an existing client that has dropped. The alarm and the receiver both restart
 * the service with a chatGroup extra, so every recovery path goes back through onStartCommand.
 * onDestroy disconnects, unregisters the receiver and cancels the alarm.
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

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.PendingIntentHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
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

public class ChatService extends BaseNotificationService implements MqttCallback {

    public MqttClient mqttClient;
    public NetworkConnectionIntentReceiver connectionReceiver;
    public AppUser appUser;
    /**
     * Replaced on every accepted start command, so getTopic and messageArrived follow the group of
     * the latest intent.
     */
    public ChatGroups chatGroup;

    public final String getTopic() {

        // Joins the API key and group id, e.g. key k1 and group 7 give /chatMessages/k1/7;
        // chatGroup must be set first.
        return "/chatMessages/" + APIHttpClient.getInstance().apiKey + "/" + chatGroup.groupID;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without a group there is no topic, and START_NOT_STICKY stops the system from recreating
        // the service for this start.
        if (intent == null || !intent.hasExtra("chatGroup"))
            return START_NOT_STICKY;

        MqttConnectOptions options = new MqttConnectOptions();
        // A clean session keeps no subscriptions on the broker, which is why each connect below is
        // followed by a fresh subscribe.
        options.setCleanSession(true);
        // This MQTT ping interval is in seconds and is separate from the two-minute alarm below.
        options.setKeepAliveInterval(30);
        options.setUserName("YOUR_MQTT_USERNAME");
        options.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
        chatGroup = (ChatGroups) intent.getSerializableExtra("chatGroup");

        // First start: if the client constructor throws, mqttClient stays null and this whole
        // branch runs again on the next start.
        if (this.mqttClient == null) {

            this.appUser = AppUser.getDefaultUser();
            this.notificationHelper = getNotificationHelper(this);
            this.pushNotificationHelper = new PushNotificationHelper(this.notificationHelper, this, false);

            // connect to the mqtt server
            String clientId = MqttAsyncClient.generateClientId();
            try {
                this.mqttClient = new MqttClient(getServerUri(), clientId, new MemoryPersistence());
                // deliver mqtt callbacks to this service
                this.mqttClient.setCallback(this);

                this.mqttClient.connect(options);
                // QoS 0 delivers at most once, so messages published while disconnected are not
                // received.
                this.mqttClient.subscribe(getTopic(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // schedule alarm every 2 minutes to keep mqtt alive
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(getApplicationContext(), ChatService.class);
            i.putExtra("chatGroup", chatGroup);
            // The fixed request code with FLAG_UPDATE_CURRENT lets a later start update the stored
            // extra, and lets onDestroy build a matching intent to cancel.
            PendingIntent pi = PendingIntentHelper.getServicePendingIntent(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // First fires two minutes from now, then every 2 * 60 * 1000 = 120000 ms; RTC_WAKEUP
            // wakes the device.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2 * 60 * 1000, 2 * 60 * 1000, pi);

            // register network status update
            if (this.connectionReceiver == null) {
                this.connectionReceiver = new NetworkConnectionIntentReceiver(chatGroup);
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(this.connectionReceiver, filter);
            }
        } else {

            // Later starts only reconnect; a client that is still connected is left alone, so a
            // changed chatGroup does not trigger a new subscription.
            if (!this.mqttClient.isConnected()) {

                try {
                    this.mqttClient.connect(options);
                    this.mqttClient.subscribe(getTopic(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // may bring a null intent, handled at the top.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        if (this.mqttClient != null) {

            try {
                // A failed disconnect is only logged, and the rest of the cleanup still runs.
                this.mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        if (this.connectionReceiver != null) {
            unregisterReceiver(this.connectionReceiver);
            this.connectionReceiver = null;
        }

        // This intent has no extras but matches the alarm's by component and request code, which
        // is enough for cancel.
        Intent i = new Intent(getApplicationContext(), ChatService.class);
        PendingIntent pi = PendingIntentHelper.getServicePendingIntent(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        super.onDestroy();
    }

    @Override
    public void connectionLost(Throwable cause) {

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {

        // Drops any other topic, such as an older group's subscription left in place after
        // chatGroup changed.
        if (!topic.equals(getTopic()))
            return;

        message.toString();
        JsonObject data = APIHttpClient.parseForJsonObject(message.toString());

        // Skips the current user's own messages by comparing numeric user ids; a payload without
        // userID would throw here.
        if (this.appUser.userID != data.get("userID").getAsInt()) {

            // The stored message is broadcast so any receiver registered for this action string
            // gets it.
            ChatMessages chatMessage = ChatMessages.createOrUpdateMessage(this.appUser, data);

            Intent intent = new Intent("hk.schoolink.chat.service.action");
            intent.putExtra("chatMessage", chatMessage);
            sendBroadcast(intent);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * Restarts the service with the group it was built with whenever a connectivity change leaves
     * a usable network.
     */
    public class NetworkConnectionIntentReceiver extends BroadcastReceiver {

        public final ChatGroups chatGroup;

        public NetworkConnectionIntentReceiver(ChatGroups chatGroup) {
            this.chatGroup = chatGroup;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Counts only a network that is both available and connected.
            boolean connected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
            if (connected) {

                Intent i = new Intent(getApplicationContext(), ChatService.class);
                i.putExtra("chatGroup", chatGroup);
                startService(i);
            }
        }
    }
}
