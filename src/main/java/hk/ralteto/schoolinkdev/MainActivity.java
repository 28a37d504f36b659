/*
 * Hosts the app's main screen. On creation it clears the pending notification, checks for an app
 * update, gets the push token when Play services are supported, and broadcasts to
 * PushBootReceiver. While resumed it listens for push and sync broadcasts, asks again for a
 * password on message screens that need one, and starts SyncService. A push broadcast triggers a
 * message fetch, and a sync broadcast either refreshes the shown fragment or forces a logout.
 * Messages and chat tabs appear only when the customer has the chat module and the default user
 * may chat.
 */
package hk.ralteto.schoolinkdev;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Delete;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.messages.AppMessageListDisplay.ParentSelectMessageShowUserFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageListTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageTabFragment;
import hk.ralteto.schoolinkdev.helpers.CustomerHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.UpdateManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.models.leave.LeaveApplications;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends BaseActionBarActivity {

    /**
     * Request code passed to the Play services error dialog; onActivityResult matches it so it can
     * rebroadcast to PushBootReceiver once the user has resolved the problem.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1972;
    /**
     * Set in onCreate and used by clearPreference, so clearPreference must not run before
     * onCreate.
     */
    public SharedPreferences prefs;
    public UpdateManager updateManager;

    @Override
    public void attachBaseContext(Context base) {
        // Every context this activity uses carries the locale MyContextWrapper picks, either from
        // the stored preference or from the device language.
        super.attachBaseContext(MyContextWrapper.wrapWithLanguage(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clear the pending message notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only a notification posted with this exact tag and id 0 is removed.
        notificationManager.cancel("SchooLinkLog", 0);

        updateManager = new UpdateManager(this);
        updateManager.checkVersion();

        prefs = PreferenceHelper.getSharedPreferences(this);
        // Devices without Play services support skip both the availability check and the token
        // request, so no "gcm-token" is stored on them.
        if (SystemHelper.supportsGooglePlayServices(this)) {
            checkGooglePlayService();
            getPushToken(); //Gets unique device token
        }

        // Sent on every creation, whether or not Play services are supported.
        Intent intent = new Intent(this, PushBootReceiver.class);
        this.sendBroadcast(intent);
    }

    public void checkGooglePlayService() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Compares the installed Play services against the version this client library needs; a
        // missing, disabled or outdated install returns a code other than SUCCESS.
        int result = googleAPI.isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        if (result != ConnectionResult.SUCCESS) {
            // Only errors the user can fix get a dialog; other errors are ignored and the activity
            // carries on.
            if (GooglePlayServicesUtilLight.isUserRecoverableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST, null).show();
            }
        }
    }

    /*  Remove a preference called "firstTimeLogin" if it exists on any user logout. */
    public void clearPreference() {
        // apply writes asynchronously; forceLogout calls this method from its background task.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("firstTimeLogin");
        editor.apply();
    }

    public void fetchMessages(boolean scrollToTop) {
        Intent intent = new Intent(this, SyncService.class);
        // The boolean scroll flag travels under the key "fetchMessages"; pushReceiver passes true.
        intent.putExtra("fetchMessages", scrollToTop);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is swallowed so the pause does not crash.
        try {
            unregisterReceiver(this.networkReceiver);
            unregisterReceiver(this.pushReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MyContextWrapper.wrapWithLanguage(getBaseContext());

        // Each message screen type asks for the password again when the activity returns. It does
        // so only if its message type enables password validation and the default user can reply
        // in that type.
        if (mContent instanceof MessageListTabFragment) {
            MessageTypes messageType = ((MessageListTabFragment) mContent).getMessageType();
            if (((messageType != null) && messageType.enablePasswordValidation && AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID))) {
                ((MessageListTabFragment) mContent).showPasswordInputDialog();
            }
        } else if (mContent instanceof MessageTabFragment) {
            MessageTypes messageType = ((MessageTabFragment) mContent).messageType;
            if (((messageType != null) && messageType.enablePasswordValidation && AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID))) {
                ((MessageTabFragment) mContent).showPasswordInputDialog();
            }
        } else if (mContent instanceof ParentSelectMessageShowUserFragment) {
            MessageTypes messageType = ((ParentSelectMessageShowUserFragment) mContent).messageType;
            if (((messageType != null) && messageType.enablePasswordValidation && AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID))) {
                ((ParentSelectMessageShowUserFragment) mContent).showPasswordInputDialog();
            }
        } else if (mContent instanceof BaseMessageDetailFragment) {
            // The detail fragment may not hold its message yet, so the type is found in this
            // order: the held message, then the message looked up from the "Message" and "USER"
            // arguments, then the "MessageType" argument directly.
            Messages message = ((BaseMessageDetailFragment) mContent).message;
            MessageTypes messageType = null;
            if (message != null) {
                messageType = message.getMessageType();
            } else {
                // The chained assignment also stores each id on the fragment.
                int messageId = ((BaseMessageDetailFragment) mContent).messageId = ((BaseMessageDetailFragment) mContent).getArguments().getInt("Message");
                int userId = ((BaseMessageDetailFragment) mContent).userId = ((BaseMessageDetailFragment) mContent).getArguments().getInt("USER");
                message = Messages.findMessage(messageId, userId);
                if (message != null) {
                    messageType = message.getMessageType();
                } else {
                    int messageTypeId = ((BaseMessageDetailFragment) mContent).getArguments().getInt("MessageType");
                    messageType = MessageTypes.findMessageType(messageTypeId);
                }
            }
            if (((messageType != null) && messageType.enablePasswordValidation && AppUser.getDefaultUser().canReplyMessage(messageType.messageTypeID))) {
                ((BaseMessageDetailFragment) mContent).showPasswordInputDialog();
            }
        }

        // Registered here and unregistered in onPause, so push and sync updates reach the screen
        // only while it is in the foreground; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        ContextCompat.registerReceiver(this, this.networkReceiver, new IntentFilter("hk.schoolink.network.data.action"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.pushReceiver, new IntentFilter("hk.schoolink.push.action"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // A sync starts on every resume, without the extra that fetchMessages adds.
        startService(new Intent(this, SyncService.class));
    }

    public void getPushToken() {
        // The token arrives later on the completion listener, after onCreate has returned. On
        // failure nothing is written and any earlier "gcm-token" stays.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    Log.d("SchooLinkLog", "Refreshed token: " + token);
                    SharedPreferences prefs = PreferenceHelper.getSharedPreferences(getApplicationContext());
                    prefs.edit()
                            .putString("gcm-token", token)
                            .apply();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the Play services dialog retries the push setup; a
        // cancelled dialog or any other result code is ignored.
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, PushBootReceiver.class);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void forceLogout() {
        // Resets the launcher badge count to zero before any data is removed.
        ShortcutBadger.applyCount(application, 0);
        // Screens opened on top are closed first, while the data the screen below rebuilds from still exists.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The deletes run on the application's scheduler, off the UI thread. The fragment switch
        // is posted back with runOnUiThread only after every delete has finished, so the startup
        // fragment cannot read the old user's rows.
        application.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                new Delete().from(AppUser.class).execute();
                new Delete().from(Messages.class).execute();
                new Delete().from(AppMenuItems.class).execute();

                new Delete().from(LeaveApplications.class).execute();

                new Delete().from(ChatUsers.class).execute();
                new Delete().from(ChatGroups.class).execute();
                new Delete().from(ChatMessages.class).execute();
                new Delete().from(LocalChatMessages.class).execute();

                new Delete().from(CustomerInfo.class).execute();

                // Drops the in-memory customer along with its rows and resets the stored default
                // customer id to 0.
                application.customer = null;
                CustomerInfo.setDefaultCustomerID(application, 0);

                clearPreference();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tabs are removed before the switch so the startup screen does not keep
                        // the previous user's messages and chat tabs.
                        clearTabs();

                        switchContent(getStartupFragment());
                    }
                });
            }
        });
    }

    /**
     * Any broadcast carrying the push action starts a sync that fetches messages with the
     * scroll-to-top flag set.
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.schoolink.push.action")) {
                fetchMessages(true);
            }
        }
    };

    // Refreshes the shown content when the sync service reports updated data
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.schoolink.network.data.action")) {
                // Each flag is checked on its own, so one intent can trigger several refreshes.
                // For example, UPDATED_MESSAGES plus UPDATED_RELATED_USERS while MainFragment is
                // shown calls loadUsers twice.
                if (SyncService.hasIntentExtra(intent, "UPDATED_MESSAGE_TYPES")) {
                    if (mContent instanceof MainFragment) {
                        ((MainFragment) mContent).loadUsers();
                    }
                    
                    if (mContent instanceof AppMenuFragment) {
                        // The adapter can be null before the menu fragment has built its list,
                        // hence the check.
                        BaseAdapter adapter = ((AppMenuFragment) mContent).adapter;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                if (intent.hasExtra("UPDATED_MESSAGES")) {
                    if (mContent instanceof MainFragment) {
                        ((MainFragment) mContent).loadUsers();
                    } 
                    
                    if (mContent instanceof AppMenuFragment) {
                        BaseAdapter adapter = ((AppMenuFragment) mContent).adapter;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    
                    // Only the messages flag reloads the tabs of a message list.
                    if (mContent instanceof MessageListTabFragment) {
                        ((MessageListTabFragment) mContent).loadTabs();
                    }
                }

                if (intent.hasExtra("UPDATED_RELATED_USERS")) {
                    if (mContent instanceof MainFragment) {
                        ((MainFragment) mContent).loadUsers();
                    }
                }

                // Checked last, so any refresh requested in the same intent runs before the logout
                // clears the data.
                if (intent.hasExtra("FORCE_LOGOUT")) {
                    forceLogout();
                }
            }
        }
    };

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);

        CustomerInfo customerInfo = application.getCustomer();
        // Same test as tabsEnabledForCustomer; without the chat module or chat permission,
        // selecting a tab changes no content.
        if ((customerInfo != null) && customerInfo.hasChatModule()) {
            AppUser user = AppUser.getDefaultUser();
            if ((user != null) && user.canChatMessage()) {
                // Positions follow the order in which showNextContent adds the tabs: 0 is
                // messages, shown by MainFragment, and 1 is chat.
                switch (mTabLayout.getSelectedTabPosition()) {
                    case 0: {
                        switchContent(new MainFragment());
                        break;
                    }
                    case 1: {
                        switchContent(new ChatListFragment());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void showNextContent() {
        super.showNextContent();

        // Tabs are built only when one of the two tab fragments becomes the content and no tabs
        // exist yet; after forceLogout clears them, the next such fragment rebuilds them.
        if ((mContent instanceof MainFragment) || (mContent instanceof ChatListFragment)) {
            if (tabsEnabledForCustomer()) {
                if (mTabLayout.getTabCount() == 0) {
                    
                    // Chooses between two sets of title strings for the same two tabs; the icons
                    // are the same in both branches.
                    if (CustomerHelper.useTabTitles(getApplicationContext())) {
                    	addTabItem(R.string.tab_messages, R.drawable.ic_menu_message);
                        addTabItem(R.string.tab_chat_messages, R.drawable.ic_menu_chat);
                    } else {
                    	addTabItem(R.string.menu_messages, R.drawable.ic_menu_message);
                        addTabItem(R.string.menu_chat_messages, R.drawable.ic_menu_chat);
                    }
                    
                    setUpTablayout();
                }
            }
        }
    }

    /**
     * True only when a customer is loaded, that customer has the chat module, a default user
     * exists and that user may chat; a null at any step gives false.
     */
    public boolean tabsEnabledForCustomer() {
        CustomerInfo customerInfo = application.getCustomer();
        if ((customerInfo != null) && customerInfo.hasChatModule()) {
            AppUser user = AppUser.getDefaultUser();
            if ((user != null) && user.canChatMessage()) {
                return true;
            }
        }

        return false;
    }
}
