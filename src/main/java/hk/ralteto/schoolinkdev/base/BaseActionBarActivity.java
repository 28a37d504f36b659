/*
 * Runs a one-activity navigation shell made of a toolbar with a drawer toggle, a left drawer
 * holding a MenuListFragment, a tab strip and one content frame whose current fragment is tracked
 * in mContent. switchContent queues a root-level swap that showNextContent performs by clearing
 * the back stack and replacing the frame, waiting for the drawer to close if it is open.
 * pushContent and addContent stack fragments instead, and onBackStackChanged then re-reads the
 * frame and switches the toolbar between back arrow and drawer indicator. Push payloads from the
 * launch intent or onNewIntent are turned by openFromNotification into a screen plus the
 * isOpenFromNotification flag, which sends later back presses through backPageFromNotification.
 * Tab entries collected in tabDatas are inflated by setUpTablayout and are saved and restored
 * across recreation together with the selected index and visibility.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.PushWebViewFragment;
import hk.ralteto.schoolinkdev.fragments.SettingsFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.fragments.messages.PhotoViewFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.TabData;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;
import hk.ralteto.schoolinkdev.push.helpers.PushDataHelper;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers are expected to fill tabDatas through addTabItem before setUpTablayout runs. The start,
 * main and login screens come from three overridable factory methods, so a subclass can change
 * which fragments are used without touching the navigation logic.
 */
public class BaseActionBarActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, TabLayout.OnTabSelectedListener {

    /**
     * Fragment treated as the current screen. It is set directly by showNextContent, pushContent
     * and addContent, and re-read from frame_content by onBackStackChanged and on restore. It is
     * null until the first content is shown.
     */
    public Fragment mContent;
    public Tracker tracker;
    /**
     * When true, back presses and toolbar navigation go to backPageFromNotification instead of the
     * normal back handling. The value is kept in the saved instance state.
     */
    public boolean isOpenFromNotification = false;
    public SchooLinkApplication application;
    public ProgressBar mProgressBar;
    public MenuListFragment mFrag;
    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;
    public Toolbar mToolbar;
    public TabLayout mTabLayout;
    public CharSequence mTitle, mSubTitle;
    /**
     * Pending-swap pair: switchContent sets mNextContent and this flag, and showNextContent
     * consumes and resets both. The swap can wait here until the drawer finishes closing.
     */
    public boolean mChangeContent;
    public Fragment mNextContent;
    /**
     * Tab model kept index-aligned with the tabs in mTabLayout. refreshTabs and getTabView index
     * into it by tab position, so it must hold at least as many entries as the strip has tabs.
     */
    public ArrayList<TabData> tabDatas = new ArrayList<>();
    /**
     * Is -1 before any back-stack event. showNextContent sets it to 0 so that onBackStackChanged,
     * fired by the pop, keeps the new mContent instead of re-reading the frame.
     */
    public int backStackCount = -1;
    /**
     * Index of the selected tab. onTabSelected updates it, and the chat notification path forces
     * it to 1 before the tabs are built.
     */
    public int mSelectedTab = 0;
    public boolean tabShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        application = (SchooLinkApplication) getApplication();
        tracker = application.getTracker();
        // Both HTTP clients load their configuration with this activity before any fragment exists
        // to issue requests.
        APIHttpClient.getInstance().loadConfig(this);
        RestClient.getRestInstance().loadConfig(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Registered before any transaction, so every later back-stack change passes through
        // onBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        mTitle = getTitle();

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Starts the strip empty, because setUpTablayout only builds tabs when getTabCount() is 0.
        mTabLayout.removeAllTabs();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setLogo(R.drawable.toolbar_icon);
        mToolbar.setContentInsetStartWithNavigation(0);
        // ActionBarDrawerToggle ties together the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                mToolbar,              /* toolbar hosting the drawer indicator */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Finishes a swap that switchContent deferred because the drawer was open when it was
            // called.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                BaseActionBarActivity.this.showNextContent();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Refreshes the menu list each time the drawer opens. mFrag is assigned later in
                // onCreate, but the drawer stays locked until enableDrawer or hideBackButton
                // unlocks it.
                mFrag.onResume();
            }
        };

        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view){
                // This listener only fires while the drawer indicator is off. It acts as back in
                // notification mode, with stacked fragments, or on web content, and otherwise
                // toggles the drawer.
                if (isOpenFromNotification || getSupportFragmentManager().getBackStackEntryCount() > 0 || BaseActionBarActivity.this.mContent instanceof BaseWebFragment) {
                    onBackPressed();
                } else {
                    toggleDrawer();
                }
            }
        });

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The drawer starts locked closed with no indicator. enableDrawer, hideBackButton or
        // checkBackButtonState unlock it later.
        disableDrawer();
        // mContent is still null here, so the home-style flag passed to UIHelpers is false.
        updateToolbarStyle();
        // The menu is a fragment declared in the layout, so it can be looked up once
        // setContentView has run.
        mFrag = (MenuListFragment) getSupportFragmentManager().findFragmentById(R.id.menuFragment);
        mProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
    }

    public void enableDrawer() {
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.syncState();
    }

    public void disableDrawer() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.syncState();
    }

    /**
     * Posted to the UI thread so it can be called from any thread. The last argument is true only
     * while the content is a MainFragment or an AppMenuFragment.
     */
    public void updateToolbarStyle(){
        if (mToolbar != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    UIHelpers.setToolBarStyle(BaseActionBarActivity.this, mToolbar,mDrawerToggle, mContent instanceof MainFragment || mContent instanceof AppMenuFragment );
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        APIHttpClient.getInstance().cancelRequest();
        APIHttpClient.cleanInstance();
    }

    @Override
    public void showProgress(boolean show) {
        // Posted to the UI thread so worker threads can call it; the bar is made visible.
        runOnUiThread(new Runnable() {
            public void run() {
                BaseActionBarActivity.this.mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                BaseActionBarActivity.this.mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Replaces the drawer indicator with an up arrow and locks the drawer closed. The arrow is
     * tinted with titleBarTextColor from the default AppSetting when that setting and the
     * navigation icon both exist; otherwise it keeps its default look.
     */
    public void showBackButton() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        ActionBar actionbar = getSupportActionBar();
        AppSetting setting = AppSetting.defaultSetting();
        if (actionbar != null) {
            if (setting != null) {
                if ( setting.titleBarTextColor != null) {
                    Drawable drawer = mToolbar.getNavigationIcon();
                    int arrowColor = UIHelpers.getColorFromString(setting.titleBarTextColor);
                    if ( drawer != null ) {
                        // SRC_ATOP recolours only the icon's existing pixels, so the arrow keeps
                        // its shape and takes the title text colour.
                        drawer.setColorFilter(arrowColor, PorterDuff.Mode.SRC_ATOP);
                        actionbar.setHomeAsUpIndicator(drawer);
                    }
                }
            }
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.syncState();
    }

    /**
     * Inverse of showBackButton: it restores the indicator and unlocks the drawer, even after
     * disableDrawer. onBackStackChanged re-locks it afterwards for login-type screens.
     */
    public void hideBackButton() {
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setHomeButtonEnabled(false);
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.syncState();
    }
    /**
     * In notification mode the back arrow is always shown. Otherwise any back-stack entry means
     * back arrow, and an empty stack means drawer indicator.
     */
    public void checkDrawerStatus() {
        if (!isOpenFromNotification) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                showBackButton();
            } else {
                hideBackButton();
            }
        } else {
            showBackButton();
        }
    }

    /**
     * Works in two stages. If the extras carry the push key, they are rewritten into a small
     * bundle with one OPEN_FROM_* flag and, for some types, the payload JSON. The flag then picks
     * the screen. Extras without the push key go straight to the second stage, so an intent
     * already carrying a flag such as OPEN_FROM_BOOKING is also routed. Returns false when there
     * are no extras, the type is unknown, or the teacher-leave JSON fails to parse.
     */
    public boolean openFromNotification(Intent intent) {
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("google.message_id")) {
                // The whole push bundle is converted once, and several branches below reuse it as
                // their payload string.
                JsonObject messageJson = PushDataHelper.toJsonObject(bundle);
                // The keys are tested in this order, so a push carrying both leaveApplicationID
                // and messageID is handled as a leave notification.
                if (bundle.containsKey("leaveApplicationID")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_LEAVE_NOTIFICATION", true);
                    bundle.putString("LeaveApplication", messageJson.toString());
                } else if (bundle.containsKey("messageID")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_NOTIFICATION", true);
                    // messageID, messageTypeID and users must all be present. Gson's get returns
                    // null for a missing key, and the following getAs call then throws.
                    int messageID = messageJson.get("messageID").getAsInt();
                    int messageTypeID = messageJson.get("messageTypeID").getAsInt();
                    List<AppUser> users = AppUser.findUsers(messageJson.get("users").getAsString());
                    MessageTypes type = MessageTypes.findMessageType(messageTypeID);
                    // An unknown message type drops the bundle, so the method returns false. A
                    // known type with a user count other than one, for example two users from
                    // findUsers, sets the flag without a "Message" entry, and the code later falls
                    // back to showMainPage.
                    if (type != null) {
                        if (users.size() == 1) {
                            bundle.putInt("Message",messageID);
                            bundle.putInt("MessageType",type.messageTypeID);
                            bundle.putInt("USER", users.get(0).userID);
                        }
                    } else {
                        bundle = null;
                    }
                } else if  ( bundle.containsKey("booking")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_BOOKING", true);
                } else if ( bundle.containsKey("schedule")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_SCHEDULE", true);
                    bundle.putString("schedule", messageJson.toString());
                } else if ( bundle.containsKey("emergency")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_EMERGENCY", true);
                    bundle.putString("emergency", messageJson.toString());
                } else if ( bundle.containsKey("chat")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_CHAT", true);
                    bundle.putString("chat", messageJson.toString());
                } else if ( bundle.containsKey("contactRecordID")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_CONTACT", true);
                } else if ( bundle.containsKey("leaveReactUrl")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_TEACHER_LEAVE", true);
                    bundle.putString("teacherLeave", messageJson.toString());
                } else if ( bundle.containsKey("portfolio")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_PORTFOLIO", true);
                } else if ( bundle.containsKey("isWebView")) {
                    bundle = new Bundle();
                    bundle.putBoolean("OPEN_FROM_WEB_VIEW_NOTIFICATION", true);
                    bundle.putString("webView", messageJson.toString());
                } else {
                    bundle = null;
                }
            }

            // Second stage: exactly one branch runs, based on whichever flag is true, checked in
            // this order.
            if (bundle != null) {
                if (bundle.getBoolean("OPEN_FROM_NOTIFICATION", false)) {
                    // "Message" is present only when exactly one user matched in the first stage.
                    if (bundle.containsKey("Message")) {
                        AppUser user = AppUser.getDefaultUser();
                        if (user != null) {
                            SchooLinkApplication application = this.application;
                            if (application != null && application.isNetworkAvailable()) {
                                isOpenFromNotification = bundle.getBoolean("OPEN_FROM_NOTIFICATION", false);
                                Fragment fragment = new FlexibleMessageDetailFragment();
                                fragment.setArguments(bundle);
                                switchContent(fragment);
                                showBackButton();
                                // Sends an analytics event with category Message and action
                                // OpenNotification, using the current epoch milliseconds as its
                                // value.
                                Tracker t = tracker;
                                HitBuilders.EventBuilder hitbuilder = new HitBuilders.EventBuilder();
                                hitbuilder.set("&ec", "Message");
                                hitbuilder.set("&ea", "OpenNotification");
                                hitbuilder.setValue(System.currentTimeMillis());
                                t.send(hitbuilder.build());
                            } else {
                                // When offline, the user sees a dialog and then the main page.
                                // isOpenFromNotification is not changed on this path.
                                UIHelpers.showMessageDialog(this, R.string.network_error_title, R.string.network_error_message, new Runnable() {
                                    @Override
                                    public void run() {
                                        showMainPage();
                                    }
                                });
                            }
                        }
                        // Returns true whenever a Message id is present, including when there is
                        // no default user and no screen was switched.
                        return  true;
                    } else {
                        // Flag without a Message id: the main page is shown and the method reaches
                        // the final return true.
                        showMainPage();
                    }
                } else if ( bundle.getBoolean("OPEN_FROM_LEAVE_NOTIFICATION", false)) {
                    // Both branches open the same fragment with no arguments. Only the branch with
                    // a payload turns on notification mode.
                    if (bundle.containsKey("LeaveApplication")) {
                        isOpenFromNotification = bundle.getBoolean("OPEN_FROM_LEAVE_NOTIFICATION", false);
                        switchContent(new LeaveApplicationWebFragment());
                    } else {
                        switchContent(new LeaveApplicationWebFragment());
                    }
                } else if ( bundle.getBoolean("OPEN_FROM_WEB_VIEW_NOTIFICATION", false)) {
                    try {
                        // The payload must contain "path". A parse failure is only printed, and
                        // the method still returns true at the end.
                        JSONObject webView = new JSONObject(bundle.getString("webView"));
                        System.out.println(webView);
                        isOpenFromNotification = bundle.getBoolean("OPEN_FROM_WEB_VIEW_NOTIFICATION", false);
                        Bundle bundle_webView = new Bundle();
                        bundle_webView.putSerializable("path",webView.getString("path"));
                        bundle_webView.putBoolean("openFromNotification",true);
                        Fragment webViewFragment = new PushWebViewFragment();
                        webViewFragment.setArguments(bundle_webView);
                        switchContent(webViewFragment);
                        // The drawer is unlocked, but notification mode is on. A later back press
                        // therefore goes through backPageFromNotification, which falls to its
                        // final branch and shows the main page.
                        enableDrawer();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ( bundle.getBoolean("OPEN_FROM_BOOKING", false)){
                    switchContent(new BookingMainFragment());
                    enableDrawer();
                } else if ( bundle.getBoolean("OPEN_FROM_SCHEDULE", false)){
                    switchContent(new ScheduleMainFragment());
                    enableDrawer();
                } else if ( bundle.getBoolean("OPEN_FROM_CHAT", false)){
                    // Index 1 is the tab that backPageFromNotification shows together with
                    // ChatListFragment. setUpTablayout selects it if the tabs are built while
                    // showing.
                    mSelectedTab =1;
                    try {
                        JSONObject statusUpdate = new JSONObject(bundle.getString("chat"));
                        System.out.println(statusUpdate);
                        // The group is looked up by groupID. If no group is found nothing is
                        // switched, but the method still returns true.
                        ChatGroups group = ChatGroups.getGroup(statusUpdate.getInt("groupID"));
                        if (group != null ) {
                            isOpenFromNotification = bundle.getBoolean("OPEN_FROM_CHAT", false);
                            Bundle bundle_chat = new Bundle();
                            bundle_chat.putSerializable("chatGroup",group);
                            bundle_chat.putBoolean("openFromNotification",true);
                            Fragment chatMessageFragment = new ChatMessageFragment();
                            chatMessageFragment.setArguments(bundle_chat);
                            switchContent(chatMessageFragment);
                            showBackButton();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if ( bundle.getBoolean("OPEN_FROM_CONTACT", false)){
                    switchContent(new ContactRecordMainFragment());
                    enableDrawer();
                } else if ( bundle.getBoolean("OPEN_FROM_TEACHER_LEAVE", false)){
                    // Only leaveReactUrl is forwarded to the fragment. Unlike the other JSON
                    // branches, a parse failure here returns false, so onPostCreate falls back to
                    // the startup fragment.
                    try {
                        JSONObject statusUpdate = new JSONObject(bundle.getString("teacherLeave"));
                        Bundle bundle_chat = new Bundle();
                        bundle_chat.putString("leaveReactUrl",statusUpdate.getString("leaveReactUrl"));
                        Fragment fragment = new TeacherLeaveMainFragment();
                        fragment.setArguments(bundle_chat);
                        switchContent(fragment);
                        enableDrawer();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                } else if ( bundle.getBoolean("OPEN_FROM_PORTFOLIO", false)){
                    // Users who have related users first pick a student, and the others go
                    // directly to their portfolio.
                    if (AppUser.getRelatedUsers().size() > 0) {
                        switchContent(new ParentSelectStudentFragment());
                    } else {
                        switchContent(new PortfolioMainFragment());
                    }
                    enableDrawer();
                } else {
                    // A bundle with none of the flags, for example ordinary launch extras, returns
                    // false.
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public void showMainPage() {
        // The customer setting decides the home screen: MainFragment when it is the default
        // landing page, otherwise the app menu.
        if (application.getCustomer().isDefaultLandingPage()) {
            switchContent(getMainFragment());
        } else {
            switchContent(new AppMenuFragment());
        }
    }

    /**
     * The three factory methods return a new instance on each call, so switchContent always
     * receives a fresh fragment.
     */
    public StartupFragment getStartupFragment() {
        return new StartupFragment();
    };
    public MainFragment getMainFragment() {
        return new MainFragment();
    };
    public LoginFragment getLoginFragment() {
        return new LoginFragment();
    };


    @Override
    public void setTitle(CharSequence title) {
        // The title is cached in mTitle, so it survives even when no action bar is installed yet.
        mTitle = title;
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setTitle(mTitle);
    }

    public void setSubTitle(CharSequence title) {
        mSubTitle = title;
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setSubtitle(mSubTitle);
    }

    /**
     * After this call the strip is hidden and empty, and selection is back to 0. addTabItem and
     * then setUpTablayout must run to show tabs again.
     */
    public void clearTabs() {
        hideTab();
        mTabLayout.removeAllTabs();
        tabDatas.clear();
        mSelectedTab = 0;
    }

    /**
     * Takes a string resource id and a drawable resource id, and the badge starts at 0. This only
     * adds data; the strip changes when setUpTablayout next builds an empty strip.
     */
    public void addTabItem(int text, int image) {
        tabDatas.add(new TabData(text,image,0));
    }

    /**
     * Positions past the end are ignored, but a negative position is not checked. The visible
     * badge changes only on the next refreshTabs call.
     */
    public void setTabBadge(int tabPosition, int badgeCount) {
        if (tabPosition < tabDatas.size()) {
            TabData data = tabDatas.get(tabPosition);
            data.setBadgeCount(badgeCount);
            tabDatas.set(tabPosition, data);
        }
    }
    /**
     * Each tab's BadgeView is created once and cached in the tag of the tab's custom view, so
     * repeated refreshes reuse it. A count of 0 hides the badge, and a count of 3 shows "3".
     */
    public void refreshTabs() {
        for(int i =0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            View tabView = tab.getCustomView();
            View container = tabView.findViewById(R.id.badgeViewContainer);
            BadgeView badgeView = (BadgeView) tabView.getTag();
            if (badgeView == null) {
                // create a BadgeView for that tab
                badgeView = new BadgeView(this, container);
                // These placement values are passed to BadgeView as they are. The badge starts
                // hidden until the count check below decides.
                badgeView.setBadgePosition(5);
                badgeView.setHorizontalBadgeMargin(100);
                badgeView.setVerticalBadgeMargin(0);
                badgeView.hide();
                tabView.setTag(badgeView);
            }
            TabData data = tabDatas.get(i);
            if ( data.getBadgeCount() == 0) {
                badgeView.hide();
            } else {
                badgeView.setText(""+data.getBadgeCount());
                badgeView.show();
            }
        }
    }
    public void showTab() {
        showTab(-1);
    }

    /**
     * Does nothing while the strip has no tabs. A position outside 0 to count-1, including the
     * default -1, only shows the strip. With three tabs, showTab(1) selects the second tab and
     * showTab(5) leaves the selection unchanged.
     */
    public void showTab(int tabPosition) {
        if (mTabLayout.getTabCount() > 0) {
            mTabLayout.setVisibility(View.VISIBLE);
            tabShowing = true;
            if (tabPosition > -1 && tabPosition < mTabLayout.getTabCount()) {
                TabLayout.Tab tab = mTabLayout.getTabAt(tabPosition);
                if (tab != null) {
                    tab.select();
                }
            }
        }
    }
    public void hideTab() {
        mTabLayout.setVisibility(View.GONE);
        tabShowing = false;
    }

    /**
     * Builds tabs only when data exists and the strip is empty, so repeated calls do not add
     * duplicates. The listener is attached first so the initially selected tab gets its colouring
     * in onTabSelected. No tab is added as selected while tabShowing is false.
     */
    public void setUpTablayout() {
        if (tabDatas.size() > 0) {
            if (mTabLayout.getTabCount() == 0) {
                mTabLayout.setOnTabSelectedListener(this);
                for (int i = 0; i < tabDatas.size(); i++) {
                    mTabLayout.addTab(mTabLayout.newTab().setCustomView(getTabView(i)), i == mSelectedTab && tabShowing);
                }
            }
        }
    }

    public View getTabView(int position) {
        // Inflated with no parent, because TabLayout attaches the view itself when setCustomView
        // is used.
        View v = LayoutInflater.from(this).inflate(R.layout.tablayout_format, null);
        TextView tv = (TextView) v.findViewById(R.id.textView);
        tv.setText(tabDatas.get(position).getText());
        ImageView img = (ImageView) v.findViewById(R.id.imageView);
        img.setImageResource(tabDatas.get(position).getImage());
        return v;
    }

    public void backPageFromNotification() {
        if ( mContent != null) {
            mContent.toString();
        }

        // A photo view keeps notification mode and uses the normal root back logic. The other
        // branches leave notification mode.
        if ( mContent instanceof PhotoViewFragment) {
            checkBackToMainPage();
            showBackButton();
        } else if ( mContent instanceof LeaveApplicationWebFragment) {
            isOpenFromNotification = false;
            // mContent is already a LeaveApplicationWebFragment, so switchContent's class check
            // queues no swap here. In effect this branch only ends notification mode.
            switchContent(new LeaveApplicationWebFragment());
        } else if ( mContent instanceof ChatMessageFragment) {
            isOpenFromNotification = false;
            // Returns to the chat list, selecting the second tab when the main page is the landing
            // page.
            switchContent(new ChatListFragment());
            if ( application.getCustomer().isDefaultLandingPage()) {
                showTab(1);
            }
            hideBackButton();
        } else {
            isOpenFromNotification = false;
            showMainPage();
            hideBackButton();
        }
    }

    /**
     * At the root with a signed-in user, back returns to the home screen instead of leaving the
     * activity. That means the app menu when MainFragment is not the landing page, MainFragment
     * when it is and messages can be sent, and AboutSchoolFragment when messages cannot be sent.
     * If the user is already home, or fragments are stacked, the activity's default back runs. For
     * example, on ScheduleMainFragment with the main landing page and the send-message module,
     * back goes to MainFragment, and a second back goes to the default handling.
     */
    public void checkBackToMainPage() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && AppUser.getDefaultUser() != null) {
            if ( !(mContent instanceof AppMenuFragment) && !application.getCustomer().isDefaultLandingPage()) {
                // Each redirect also moves the drawer menu's checked row to the first item, so the
                // menu matches the home screen.
                mFrag.currentTab = 0;
                mFrag.getListView().setItemChecked(mFrag.currentTab, true);
                switchContent(new AppMenuFragment());
            } else if (!(mContent instanceof MainFragment) && !(mContent instanceof ChatListFragment) && application.getCustomer().isDefaultLandingPage() && application.getCustomer().hasSendMessageModule()) {
                mFrag.currentTab = 0;
                mFrag.getListView().setItemChecked(mFrag.currentTab, true);
                switchContent(getMainFragment());
            } else if ( !(mContent instanceof AboutSchoolFragment) && ! application.getCustomer().hasSendMessageModule()) {
                mFrag.currentTab = 0;
                mFrag.getListView().setItemChecked(mFrag.currentTab, true);
                switchContent(new AboutSchoolFragment());
            } else {
                // super.onBackPressed is called directly so this class's onBackPressed override
                // does not run again.
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Priority order: notification mode, then the web fragment's own handling and history,
        // then closing an open drawer, then the home redirect.
        hideProgress();
        System.out.println("notification: " + isOpenFromNotification);
        if (isOpenFromNotification) {
            backPageFromNotification();
        } else if (mContent instanceof BaseWebFragment) {
            // The chrome client gets the first chance to consume back. Only if it declines does
            // the WebView history come into play.
            boolean handled = ((BaseWebFragment) mContent).webChromeClient.onBackPressed();
            if (!handled) {
                WebView webView = ((BaseWebFragment) mContent).webView;
                if (webView.canGoBack()) {
                    ((BaseWebFragment) mContent).closePDF();
                    webView.goBack();
                } else {
                    checkBackToMainPage();
                }
            }
        } else if ( mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            checkBackToMainPage();
        }
    }


    public void toggleDrawer() {
        if ( mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Only web content is adjusted. With history, the up arrow is shown and the drawer locked. At
     * the root with a signed-in user, the drawer indicator is restored and the drawer unlocked. On
     * SelectCustomerFragment, both are off and the drawer is locked. In any other case the toolbar
     * is left unchanged.
     */
    public void checkBackButtonState() {
        if ( mContent instanceof BaseWebFragment) {
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                if (((BaseWebFragment) mContent).webView.canGoBack()) {
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mDrawerToggle.syncState();
                    actionbar.setDisplayHomeAsUpEnabled(true);
                    actionbar.setHomeButtonEnabled(true);
                } else if (AppUser.getDefaultUser() != null && backStackCount == 0) {
                    actionbar.setDisplayHomeAsUpEnabled(false);
                    actionbar.setHomeButtonEnabled(false);
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mDrawerToggle.syncState();
                } else if (  mContent instanceof SelectCustomerFragment ) {
                    actionbar.setDisplayHomeAsUpEnabled(false);
                    actionbar.setHomeButtonEnabled(false);
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mDrawerToggle.syncState();
                }
            }
        }
    }

    @Override
    public void onBackStackChanged(){
        // When backStackCount is 0, showNextContent has just set mContent and is popping the
        // stack, so the frame is not re-read. In every other case mContent follows what the frame
        // now holds, for example after a pushContent or a pop.
        if (backStackCount != 0) {
            mContent = getSupportFragmentManager().findFragmentById(R.id.frame_content);
            if (mContent != null) {
                getSupportFragmentManager().getBackStackEntryCount();
            }
        }
        backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        // Any entry shows the back arrow. An empty stack restores the indicator and then locks the
        // drawer again on login-type screens. The class check is exact, so subclasses of those
        // screens are not matched.
        if ( backStackCount > 0){
            showBackButton();
        } else {
            hideBackButton();
            if ( mContent != null) {
                if ((mContent.getClass() == LoginFragment.class || mContent.getClass() == PasswordAccessFragment.class || mContent.getClass() == InformationFragment.class || mContent.getClass() == SelectCustomerFragment.class)) {
                    disableDrawer();
                }
            }
        }
        updateToolbarStyle();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. Notification routing runs on
        // every new intent, and its result is ignored here.
        setIntent(intent);
        openFromNotification(intent);

        Fragment content = mContent;

        if(content != null) {
            // A payment screen in front also receives the intent through its wxApi handler.
            if ( content instanceof CommonPaymentFragment ) {
                ((CommonPaymentFragment)content).wxApi.handleIntent(intent, (CommonPaymentFragment)content);
            }
        }
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
        // On a fresh start, notification routing wins and the startup fragment is the fallback.
        // Tabs are then built from whatever tabDatas holds at this point.
        if (savedInstanceState == null) {
            boolean openByNotification = openFromNotification(getIntent());
            if (!openByNotification) {
                StartupFragment fragment = getStartupFragment();
                switchContent(fragment);
            }
            setUpTablayout();
        } else {
            // These keys match the ones written in onSaveInstanceState. The fragment manager has
            // already restored the frame, so mContent is read from it instead of being recreated.
            isOpenFromNotification = savedInstanceState.getBoolean("isOpenFromNotification");
            mSelectedTab = savedInstanceState.getInt("selectedTab");
            tabShowing = savedInstanceState.getBoolean("tabShowing");
            tabDatas = (ArrayList<TabData>) savedInstanceState.getSerializable("tabDatas");
            setUpTablayout();
            mContent = getSupportFragmentManager().findFragmentById(R.id.frame_content);

            if ( tabShowing) {
                showTab();
            } else {
                hideTab();
            }
            // The drawer is unlocked first, and checkDrawerStatus then re-locks it if notification
            // mode or the back stack calls for the back arrow.
            enableDrawer();
            checkDrawerStatus();
            updateToolbarStyle();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the click while its indicator is on. Otherwise an item with id
        // R.id.home is treated as back and then passed on to the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isOpenFromNotification", isOpenFromNotification);
        outState.putInt("selectedTab", mSelectedTab);
        outState.putBoolean("tabShowing", tabShowing);
        // tabDatas is stored as a Serializable, and onPostCreate reads it back with an unchecked
        // cast to the same list type.
        outState.putSerializable("tabDatas", tabDatas);
    }

    @Override
    public void switchContent(Fragment fragment) {
        // A swap is queued only when the class differs from the current content, or for classes
        // that always reload: settings, pages, page list and any OAuth web fragment. For example,
        // switchContent(new MainFragment()) while MainFragment is showing changes nothing. The
        // fragment must not be null once content exists, because getClass is called on it.
        if ( mContent == null || fragment.getClass() != mContent.getClass() || fragment.getClass() == SettingsFragment.class || fragment.getClass() == PagesFragment.class || fragment.getClass() ==  PageListFragment.class || fragment instanceof BaseOAuthWebFragment) {
            mNextContent = fragment;
            mChangeContent = true;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // With the drawer closed the swap happens immediately. Otherwise the drawer is
                // closed and onDrawerClosed performs the swap.
                if ( !mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    BaseActionBarActivity.this.showNextContent();
                } else {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });
    }

    @MainThread
    public void showNextContent() {
        if (mChangeContent) {
            // Set before the pop, so the onBackStackChanged fired by popBackStackImmediate keeps
            // mNextContent as mContent.
            backStackCount = 0;
            mContent = mNextContent;
            try {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // Clears every stacked fragment so the new content becomes a true root with no
                    // back entries.
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
                localFragmentTransaction.replace(R.id.frame_content, mContent);
                localFragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mNextContent = null;
            mChangeContent = false;
            updateToolbarStyle();
        }
    }

    @Override
    public void popContent() {
        // The pop is asynchronous. onBackStackChanged later updates mContent and the toolbar.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void addContent(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // The current fragment is hidden rather than replaced, so its view and state
                    // remain under the new one until back is pressed. mContent is updated only
                    // after the commit call succeeds.
                    localFragmentTransaction.hide(BaseActionBarActivity.this.mContent);
                    localFragmentTransaction.add(R.id.frame_content, fragment);
                    localFragmentTransaction.addToBackStack(null);
                    localFragmentTransaction.commit();
                    BaseActionBarActivity.this.mContent = fragment;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void pushContent(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Unlike addContent, mContent is set before the transaction, and the previous
                // fragment is replaced instead of hidden.
                BaseActionBarActivity.this.mContent = fragment;
                try {
                    FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
                    localFragmentTransaction.replace(R.id.frame_content, fragment);
                    localFragmentTransaction.addToBackStack(null);
                    localFragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public Fragment getContent() {
        return mContent;
    }

    public void reloadMenu() {
        // Calls the menu fragment's onResume directly, the same refresh the drawer-open callback
        // uses.
        mFrag.onResume();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ImageView img = (ImageView) tab.getCustomView().findViewById(R.id.imageView);
        // The drawable is copied and mutated so the tint does not spread to other views sharing
        // the same drawable resource.
        Drawable drawableIcon = img.getDrawable().getConstantState().newDrawable().mutate();
        drawableIcon.setColorFilter(UIHelpers.getArrowColor(this), PorterDuff.Mode.SRC_IN);
        img.setImageDrawable(drawableIcon);
        TextView tv = (TextView) tab.getCustomView().findViewById(R.id.textView);
        tv.setTextColor(UIHelpers.getArrowColor(this));
        // Keeps the selection in mSelectedTab so it can be saved and restored.
        mSelectedTab = tab.getPosition();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        ImageView img = (ImageView) tab.getCustomView().findViewById(R.id.imageView);
        Drawable drawableIcon = img.getDrawable().getConstantState().newDrawable().mutate();
        // Unselected tabs are tinted opaque black, with full alpha in the top byte, for both icon
        // and text.
        drawableIcon.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
        img.setImageDrawable(drawableIcon);
        TextView tv = (TextView) tab.getCustomView().findViewById(R.id.textView);
        tv.setTextColor(0xFF000000);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
