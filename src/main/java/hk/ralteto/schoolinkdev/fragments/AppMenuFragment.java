/*
 * Builds the home-screen grid of menu items for the current customer and user, and routes each tap
 * to the matching feature screen by the item's menu type. After the grid is wired up,
 * onActivityCreated starts background work that updates the grid in place: notification counts for
 * API-backed items (type 100), a chat sync, and an optional menu refresh from the REST endpoint.
 * The fields are filled in onCreateView and onActivityCreated and shared with the callbacks and
 * with onItemClick, which indexes menuItems by grid position. onResume and onPause register and
 * unregister a push broadcast receiver, and onResume also refreshes the title and the launcher
 * badge.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AppMenuGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.UserCommentsFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageTabFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.FormBody;

public class AppMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Assigned in onCreateView, so it exists before onActivityCreated pads it and sets its
     * adapter.
     */
    public GridView gridView;
    public Activity activity;
    public LayoutInflater inflater;
    public AppMenuGridAdapter adapter;
    public AppUser user;
    public AppSetting setting;
    /**
     * The same list the adapter shows. onItemClick relies on grid positions matching its indexes,
     * and the count callbacks change its elements in place.
     */
    public List<AppMenuItems> menuItems;

    /**
     * Public no-argument constructor, which Android uses when it recreates the fragment.
     */
    public AppMenuFragment(){

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        enableSlidingMenu();

        user = AppUser.getDefaultUser();

        setting = AppSetting.defaultSetting();

        activity = getActivity();
        inflater = activity.getLayoutInflater();

        // Menu type 1 lays the grid out with a top offset and spacing taken from the app settings.
        if(setting.appMenuType == 1){
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float screenHeight = metrics.heightPixels;
            // appMenuTopPadding is a percentage of screen height. On a 2000-pixel-tall screen, a
            // value of 15 gives 2000 * 15 / 100 = 300 pixels of top padding, and the cast drops
            // any fraction.
            int topMargin = (int)(screenHeight * setting.appMenuTopPadding / 100);
            // Item spacing is given in dp. The same pixel value pads the left and right edges and
            // separates rows and columns, while the bottom padding keeps the layout's value.
            int paddingPixel = UIHelpers.dpToPixels(activity, setting.appMenuItemSpacing);
            gridView.setPadding(paddingPixel, topMargin,paddingPixel,gridView.getPaddingBottom());
            gridView.setVerticalSpacing(paddingPixel);
            gridView.setHorizontalSpacing(paddingPixel);
        }

        menuItems = AppMenuItems.getAllMenuItems(application.getCustomer(), user);

        // The adapter is bound here, after menuItems is loaded, so the count and chat callbacks
        // below can refresh it with notifyDataSetChanged.
        if(activity != null && inflater != null){
            adapter = new AppMenuGridAdapter(activity, inflater, menuItems);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
        }

        // Fetch notification counts for API-backed menu items
        for(final AppMenuItems items : menuItems){
            // Only type 100 items are queried, with one request per item.
            if(items.menuType == 100) {
                int userID = user.userID;
                String apiEndPoint = items.apiEndPoint;
                AppManager.GetJsonCallback callback = new AppManager.GetJsonCallback() {
                    @Override
                    public void onData(JsonElement data) {
                        // The reply is read as an object with an integer count field. The count is
                        // stored on the item and saved before the grid is redrawn.
                        int count = data.getAsJsonObject().get("count").getAsInt();
                        items.notificationCount = count;
                        items.save();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Adapter changes are posted to the UI thread, because views may
                                // only be touched there.
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception error) {

                    }
                };
                // userID and path are sent as form fields, and the handler wraps the callback
                // above.
                APIHttpClient.post("/api/getWebViewNotificationCount",
                        new FormBody.Builder()
                                .add("userID", "" + userID)
                                .add("path", apiEndPoint)
                                .build(), new AppManager.APINotificationCountHttpResponseHandler(callback));
            }
        }

        // Chat messages are synced only when the customer has the chat module and the user may
        // chat. The grid is redrawn after both success and failure, so it reflects whatever the
        // sync stored.
        if(application.getCustomer().hasChatModule() && user.canChatMessage()) {
            ChatManager.syncChatMessages(user.userID, new AppManager.CompletionCallback() {
                @Override
                public void onFailure() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });

                }

                @Override
                public void onSuccess() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
        // When the application asks for a menu refresh, the items are requested from the REST
        // endpoint and the background is reapplied. The callback is empty, so the grid on screen
        // is not rebuilt from the result here.
        if(application.shouldRefreshAppMenu()) {
            AppManager.CompletionCallback callback = new AppManager.CompletionCallback() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess() {
                }
            };
            RestClient.getRestJsonObject("/rest/appMenuItems", new AppManager.AppMenuItemCallback(callback));
            UIHelpers.setAppBackground(activity, getView());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means the layout parameters on the root of fragment_appmenu
        // are not applied against a container.
        View view = inflater.inflate(R.layout.fragment_appmenu, null);
        gridView = view.findViewById(R.id.appMenuGrid);
        return view;
    }

    /**
     * Routes a tap by the tapped item's menuType. Most types push a new fragment, types 14 and 15
     * switch to theirs instead, type 1 may open a browser, and unlisted types are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        CustomerInfo info = application.getCustomer();

        AppMenuItems items = menuItems.get(position);
        int menuType = items.menuType;

        switch (menuType) {

            case 0: {
                Bundle bundle = new Bundle();
                // menuReferenceID selects which message type the tab screen shows.
                bundle.putInt("MessageType", items.menuReferenceID);
                Fragment fragment = new MessageTabFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment);
                break;
            }
            case 2: {

                // Albums open as folders or as a flat grid, depending on the customer's
                // albumShowFoldersInApp setting.
                if (info.albumShowFoldersInApp) {

                    pushFragment(new FolderGridFragment());

                } else {

                    pushFragment(new AlbumGridFragment());
                }
                break;
            }
            // Types 3 and 4 both open the leave application screen.
            case 3:
            case 4: {
                pushFragment(new LeaveApplicationWebFragment());
                break;
            }
            case 1: {
                // A page with sub-pages opens as a list under its ID. A page without sub-pages
                // opens in an external viewer unless openInApp is set, in which case it loads in
                // PagesFragment. If no page is found, nothing happens.
                Pages pages = Pages.findPage(items.menuReferenceID);
                if (pages != null) {
                    List<Pages> subPages = Pages.findSubPages(pages.pageID);
                    if (subPages.size() > 0) {
                        Fragment fragment = new PageListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("parentPageID", pages.pageID);
                        fragment.setArguments(bundle);
                        pushFragment(fragment);
                    } else {
                        if (!pages.openInApp) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pages.getPageLink()));
                            startActivity(intent);
                        } else {

                            Fragment fragment = new PagesFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("pageID", pages.pageID);
                            fragment.setArguments(bundle);
                            pushFragment(fragment);
                        }
                    }
                }
                break;
            }
            case 5: {
                // Only a calendarType of exactly "upload" uses the native calendar; any other
                // value uses the web calendar.
                if (info.calendarType.equals("upload")) {
                    pushFragment(new CalendarMainFragment());
                } else {
                    pushFragment(new CalendarWebFragment());
                }
                break;
            }
            case 6: {
                pushFragment(new ChatListFragment());
                break;
            }
            case 7: {
                // Contact module type 0 uses the comments screen; every other value uses contact
                // records.
                if(info.contactModuleType == 0) {
                    pushFragment(new UserCommentsFragment());
                }
                else {
                    pushFragment(new ContactRecordMainFragment());
                }
                break;
            }
            case 10: {
                // When related users exist, a student selection screen is shown before the
                // portfolio.
                if (AppUser.getRelatedUsers().size() > 0) {
                    pushFragment(new ParentSelectStudentFragment());
                } else {
                    pushFragment(new PortfolioMainFragment());
                }
                break;
            }
            case 9: 
            {
                pushFragment(new BookingMainFragment());
                break;
            }
            case 11: {
                pushFragment(new ScheduleMainFragment());
                break;
            }
            case 12: 
            {
                pushFragment(new EmergencyMainFragment());
                break;
            }
            case 13: 
            {
                pushFragment(new ActivityMainFragment());
                break;
            }
            case 14: 
            {
                // Payment and stamp screens use switchFragment rather than pushFragment.
                switchFragment(new PaymentMainFragment());
                break;
            }
            case 15: 
            {
                switchFragment(new StampMainFragment());
                break;
            }
            case 16: 
            {
                pushFragment(new ParentingMainFragment());
                break;
            }
            case 17:
            {
                pushFragment(new ECAFragment());
                break;
            }
            case 8:
            {
                pushFragment(new SPEFragment());
                break;
            }
            case 18:
            {
                pushFragment(new AttendanceMainFragment());
                break;
            }
            // API-backed menu item shown in a web view
            case 100:
            {
                Fragment fragment = new AppMenuAPIFragment();
                Bundle bundle = new Bundle();
                // The whole menu item is passed as a Serializable, so AppMenuAPIFragment can build
                // its URL from it.
                bundle.putSerializable("menuItem", items);
                fragment.setArguments(bundle);
                pushFragment(fragment);
                break;

            }
            default:
                break;

        }

    }

    /**
     * Registered for the push action in onResume and released in onPause.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("hk.schoolink.push.action")) {

            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws.
        activity.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        activity.registerReceiver(receiver, new IntentFilter("hk.schoolink.push.action"));
        // The title is re-read from the stored customer info on each resume.
        CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(getContext());
        setTitle(customerInfo.getName());
        int messageCount = Messages.countAllUnreadMessages();
        int chatMessageCount = ChatMessages.countAllUnread();
        // The launcher badge shows unread messages plus unread chat messages; for example, 3 and 2
        // give 5.
        ShortcutBadger.applyCount(getActivity(), messageCount + chatMessageCount);
        showWatermark("home");
    }
}
