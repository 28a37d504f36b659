/*
 * Builds and drives the drawer's side menu. onActivityCreated creates a MenuHelper and a
 * MenuAdapter. buildMenu runs on every resume: it clears the helper, asks it for each item in a
 * fixed order and refreshes the adapter, which reads titles and icons from the helper by position.
 * A tap reads the item's value from the helper. The logout value asks for confirmation; any other
 * value goes through createFragment to a screen that replaces the activity's content, and
 * currentTab remembers that position so the next build checks it again. Page items go through
 * pageFragment, which may open the browser instead of returning a screen.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.UserCommentsFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.MenuHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;

/**
 * The side menu in the drawer. The items come from MenuHelper, which adds each module the school
 * has and the user may use; a tap switches the content to that module's screen.
 */
public class MenuListFragment extends BaseListFragment {

    /**
     * Position of the last item that opened a screen. buildMenu marks it checked again after each
     * rebuild, but only while the menu still has that many items.
     */
    public int currentTab = 0;
    /**
     * Holds every menu item's title, icon and value by position; the adapter and the click handler
     * both read from it. It stays null until onActivityCreated runs.
     */
    public MenuHelper menuHelper;
    public BaseAdapter menuAdapter;
    /**
     * The view with id ralteToMenuButton in the menu layout, kept from onCreateView.
     */
    public View ralteToMenuButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_menu_list, container, false);
        ralteToMenuButton = view.findViewById(R.id.ralteToMenuButton);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The helper is given the application and this fragment. It is created here, so any
        // onResume that comes earlier finds it null.
        menuHelper = new MenuHelper(app, this);
        menuAdapter = new MenuAdapter();
        setListAdapter(menuAdapter);
        // Single choice mode lets setItemChecked in buildMenu highlight exactly one item, the
        // current screen.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Also called by the activity whenever the drawer opens, so the items follow the current user
     * and school.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The activity may call this before onActivityCreated has created the helper; in that case
        // nothing is built yet.
        if (menuHelper != null) {
            buildMenu();
        }
    }

    /**
     * Feature items come first, then about, settings and logout; the Facebook item is inserted in
     * front of settings once its link is known.
     */
    public void buildMenu() {
        // Every resume rebuilds the whole list, so clearing first keeps the items from appearing
        // twice.
        menuHelper.clearMenu();
        AppUser user = AppUser.getDefaultUser();
        // With no default user, none of the item checks run and only checkRalteToButton is asked.
        if (user != null) {
            // Each call may append its item, so moving a call here moves that item in the drawer.
            menuHelper.checkHomePage();
            menuHelper.checkSendMessage();
            menuHelper.checkPhotoAlbum();
            menuHelper.checkCalendar();
            menuHelper.checkAttendance();
            menuHelper.checkCourse();
            menuHelper.checkLeave();
            menuHelper.checkLeaveRecords();
            menuHelper.checkBooking();
            menuHelper.checkSchedule();
            menuHelper.checkEmergency();
            menuHelper.checkActivity();
            menuHelper.checkPayment();
            menuHelper.checkPortfolio();
            menuHelper.checkStamp();
            menuHelper.checkParenting();
            menuHelper.checkSPE();
            menuHelper.checkECA();
            menuHelper.checkTeacherLeave();
            menuHelper.checkHomework();
            menuHelper.checkContact();
            menuHelper.checkSticker();
            menuHelper.checkPages();
            menuHelper.checkAbout();
            menuHelper.checkSetting();
            menuHelper.checkLogout();
            menuHelper.checkFacebook();
        }
        menuHelper.checkRalteToButton();
        // The adapter reads the helper directly, so this notify is what makes the list show the
        // rebuilt items.
        menuAdapter.notifyDataSetChanged();
        // This bound skips the check when the rebuilt menu is shorter. For example, currentTab 5
        // after a rebuild to 4 items marks nothing.
        if (currentTab < menuHelper.getSize()) {
            getListView().setItemChecked(currentTab, true);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The value, not the position, decides what an item does, because positions shift as items
        // are added or left out.
        int value = menuHelper.getValue(position);
        // Value 8192 only shows the logout confirmation: it neither switches the content nor moves
        // currentTab.
        if (value == 8192) {
            SettingsFragment.confirmLogout(getActivity());
            return;
        }
        Fragment fragment = createFragment(value);
        // A null fragment (a page opened in the browser, or an unknown value) leaves both the
        // screen and currentTab unchanged.
        if (fragment != null) {
            // currentTab is set before switching so that buildMenu checks this item the next time
            // the drawer opens.
            currentTab = position;
            ((BaseActionBarActivity) getActivity()).switchContent(fragment);
        }
    }

    /**
     * The screen for a menu value (the values MenuHelper gives its items); null when the item is
     * handled without a screen of this app.
     */
    public Fragment createFragment(int value) {
        // Only cases 3, 4 and 259 read the customer.
        CustomerInfo customer = app.getCustomer();
        switch (value) {
            case 1:
                // The home item returns whatever the activity gives as its main fragment.
                return ((BaseActionBarActivity) getActivity()).getMainFragment();
            case 2:
                // Send message is a web screen: newWebPage opens this path on the OAuth site
                // through PushWebViewFragment.
                return newWebPage("/message/send");
            case 3:
                // The school's setting chooses between the folder grid and the album grid.
                return customer.albumShowFoldersInApp ? new FolderGridFragment() : new AlbumGridFragment();
            case 4:
                // Only calendarType "upload" gets the in-app calendar; any other value shows the
                // web calendar.
                return customer.calendarType.equals("upload") ? new CalendarMainFragment() : new CalendarWebFragment();
            case 5:
                return new SettingsFragment();
            case 6:
                return new AboutSchoolFragment();
            case 7: {
                Bundle args = new Bundle();
                // The Facebook link is read from the helper at tap time and passed to the screen
                // as FB_URL.
                args.putString("FB_URL", menuHelper.getFacebookLink());
                Fragment fragment = new FacebookFragment();
                fragment.setArguments(args);
                return fragment;
            }
            case 8:
                return new AppMenuFragment();
            case 9:
                return new CourseMainFragment();
            case 16:
                return new BookingMainFragment();
            case 17:
            case 18:
                // Two values share the one leave application screen.
                return new LeaveApplicationWebFragment();
            case 19:
                // When any related users exist, a student is picked first; otherwise the portfolio
                // main screen opens directly.
                return AppUser.getRelatedUsers().size() > 0 ? new ParentSelectStudentFragment() : new PortfolioMainFragment();
            case 20:
                return new ScheduleMainFragment();
            case 21:
                return new EmergencyMainFragment();
            case 22:
                return new ActivityMainFragment();
            case 23:
                return new PaymentMainFragment();
            case 24:
                return new StampMainFragment();
            case 25:
                return new ParentingMainFragment();
            case 32:
                return new SPEFragment();
            case 33:
                return new ECAFragment();
            case 34:
                return new TeacherLeaveMainFragment();
            case 35:
                return new HomeworkMainFragment();
            case 257:
                return new CheckInRecordsFragment();
            case 258:
                return new AttendanceMainFragment();
            case 259:
                // contactModuleType 0 opens user comments; any other type opens the contact
                // records.
                return customer.contactModuleType == 0 ? new UserCommentsFragment() : new ContactRecordMainFragment();
            case 260:
                // Sticker is a web screen opened the same way as send message.
                return newWebPage("/sticker/index");
            default:
                // Page items carry 65536 plus their index in the helper's page list.
                if (value >= 65536 && menuHelper.getPages() != null && value - 65536 < menuHelper.getPages().size()) {
                    // For example, value 65538 opens the third page when the helper's list has at
                    // least three pages; with only two pages it falls through to null.
                    return pageFragment(menuHelper.getPages().get(value - 65536));
                }
                return null;
        }
    }

    /**
     * A page with sub-pages opens as a list and a page kept outside the app opens in the browser;
     * any other page opens in the app.
     */
    public Fragment pageFragment(Pages page) {
        // The same Bundle serves both screen kinds; each kind sets only its own key.
        Bundle args = new Bundle();
        // Sub-pages take priority over openInApp: a parent page always opens as a list, even one
        // marked for the browser.
        if (Pages.findSubPages(page.pageID).size() > 0) {
            args.putInt("parentPageID", page.pageID);
            Fragment fragment = new PageListFragment();
            fragment.setArguments(args);
            return fragment;
        }
        if (!page.openInApp) {
            // The browser is started here as a side effect, and returning null tells
            // onListItemClick to keep the current screen and tab.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink())));
            return null;
        }
        args.putInt("pageID", page.pageID);
        Fragment fragment = new PagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public Fragment newWebPage(String path) {
        Bundle args = new Bundle();
        // Stored with putSerializable because PushWebViewFragment reads it back with
        // getSerializable.
        args.putSerializable("path", path);
        Fragment fragment = new PushWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Caches a row's two views in the row's tag so a recycled row skips findViewById.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView title;
    }

    /**
     * Titles are string resources or plain text, icons are drawable resources or image paths on
     * the server; -1 leaves the icon empty.
     */
    public class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Count, items and views all index the helper, so they stay in step with the last run
            // of buildMenu.
            return menuHelper.getSize();
        }

        @Override
        public Object getItem(int position) {
            return menuHelper.getMenu(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_menu, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.menuIcon);
                holder.title = (TextView) convertView.findViewById(R.id.menuTitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Object title = menuHelper.getMenu(position);
            // Integer titles are resource ids resolved by setText(int); any other title is cast to
            // String.
            if (title instanceof Integer) {
                holder.title.setText((Integer) title);
            } else {
                holder.title.setText((String) title);
            }

            Object icon = menuHelper.getIcon(position);
            if (icon instanceof Integer) {
                // -1 maps to resource 0, which clears the image, so a recycled row does not keep
                // the previous item's icon.
                holder.icon.setImageResource((Integer) icon == -1 ? 0 : (Integer) icon);
            } else {
                // Non-integer icons are paths that CloudFrontHelper turns into full URLs; the
                // image loader then fetches and shows them asynchronously.
                ImageLoader.getInstance().displayImage(CloudFrontHelper.getResourceUrl(getActivity(), (String) icon), holder.icon);
            }
            return convertView;
        }
    }
}
