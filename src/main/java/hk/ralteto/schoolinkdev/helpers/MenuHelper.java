/*
 * Builds the app's side menu as three parallel lists that stay in step: a label, a numeric
 * destination value and an icon for each entry. Each check* method reads the current customer from
 * the application and, where needed, the default AppUser. It appends an entry only when the
 * customer's module flag and the user's permissions allow it, so the order in which a caller runs
 * the checks is the order of the menu. addFacebook inserts relative to the end of the lists, so it
 * relies on checkSetting and checkLogout having already appended their entries. checkFacebook
 * fetches the link once over the network and later reuses the cached value, updating the
 * fragment's adapter on the UI thread.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.TeacherLeave.TeacherLeaveSettings;
import hk.ralteto.schoolinkdev.models.eca.ECASettings;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;
import hk.ralteto.schoolinkdev.models.sticker.StickerSetting;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Every add and remove touches all three lists at the same position, so index i describes one
 * entry across menuList, valueList and iconList; changing only one list would misalign every later
 * entry.
 */
public class MenuHelper {

    /**
     * Holds either a boxed drawable resource id or an icon string taken from settings or pages
     * (for example menu.menuIcon), so readers must check the type.
     */
    public ArrayList<Object> iconList;
    /**
     * Holds either a string resource id (Integer) or an already resolved title (String) from a
     * settings object or page.
     */
    public ArrayList<Object> menuList;
    /**
     * Numeric destination codes; page entries use 65536 plus the page's position in pages.
     */
    public ArrayList<Integer> valueList;

    public SchooLinkApplication application;
    public MenuListFragment menuListFragment;

    /**
     * Set on the first checkFacebook call so the network request goes out at most once per helper;
     * later calls fall back to facebookLink.
     */
    public boolean checkedFacebook = false;
    /**
     * Stays null until a response with HTTP 200 and a non-empty link arrives.
     */
    public String facebookLink = null;

    /**
     * Filled by checkPages; position i here matches menu value 65536 + i, so value 65537 maps to
     * pages.get(1).
     */
    public List<Pages> pages;

    public MenuHelper(SchooLinkApplication application, MenuListFragment menuListFragment) {
        this.application = application;
        this.menuListFragment = menuListFragment;

        menuList = new ArrayList<>();
        iconList = new ArrayList<>();
        valueList = new ArrayList<>();
    }

    /**
     * indexOf compares with equals, so an Integer argument matches the boxed values stored here;
     * for example findMenuIndex(5) gives the Settings entry's position, or -1 when that entry is
     * absent.
     */
    public int findMenuIndex(Object menuID) {
        return valueList.indexOf(menuID);
    }

    public String getFacebookLink() {
        return facebookLink;
    }

    public Object getIcon(int index) {
        return iconList.get(index);
    }

    public Object getMenu(int index) {
        return menuList.get(index);
    }

    public List<Pages> getPages() {
        return pages;
    }

    public int getSize() {
        return menuList.size();
    }

    /**
     * Unboxes the stored Integer; an index outside 0..getSize()-1 throws
     * IndexOutOfBoundsException.
     */
    public int getValue(int index) {
        return valueList.get(index);
    }

    /**
     * The int argument selects List.remove(int), so valueList drops the entry at that position
     * rather than the first element equal to the number.
     */
    public void removeItemAtIndex(int index) {
        menuList.remove(index);
        valueList.remove(index);
        iconList.remove(index);
    }

    /**
     * Uses value 7. With lists [..., Settings, Logout] of size 10 and offset 2, all three lists
     * get the entry at position 8, just ahead of Settings; if fewer entries than offset exist, add
     * throws IndexOutOfBoundsException.
     */
    final void addFacebook() {
        CustomerInfo customer = application.getCustomer();
        Integer menuID = 7;
        if (customer != null && application.getCustomer().hasSettingModule()) {
            // Insert before the trailing settings item, and before logout too when it is shown
            int offset = 1;
            AppUser user = AppUser.getDefaultUser();
            if (user != null && user.canLogout()) {
                offset = 2;
            }
            // The three lists are always the same length, so size() - offset gives the same
            // position in each.
            menuList.add(menuList.size() - offset, R.string.menu_facebook);
            valueList.add(valueList.size() - offset, menuID);
            iconList.add(iconList.size() - offset, R.drawable.ic_menu_facebook);
        } else {
            menuList.add(R.string.menu_facebook);
            valueList.add(menuID);
            iconList.add(R.drawable.ic_menu_facebook);
        }
    }

    /**
     * The value comes straight from menu.menuType; a null or empty icon string falls back to the
     * generic page drawable.
     */
    public void addCustomMenu(MobileSideMenu menu) {
        if (menu.menuIcon == null || menu.menuIcon.isEmpty()) {
            addMenuItem(menu.getTitle(), menu.menuType, R.drawable.ic_menu_page);
        } else {
            addMenuItem(menu.getTitle(), menu.menuType, menu.menuIcon);
        }
    }

    /**
     * Stores -1 in iconList as the icon placeholder for this entry.
     */
    public void addMenuItem(Object name, int value) {
        addMenuItem(name, value, -1);
    }

    /**
     * Valid index is 0..getSize(); inserting shifts every later entry by one, so positions found
     * earlier with findMenuIndex no longer match.
     */
    public void addMenuItemToIndex(int index, Object name, int value, Object icon) {
        menuList.add(index, name);
        valueList.add(index, value);
        iconList.add(index, icon);
    }

    // Page menu values start at 65536 plus the page index
    public void addPage(MobileSideMenu menu, int index) {
        if (menu.menuIcon == null || menu.menuIcon.isEmpty()) {
            // For example index 2 gives value 65538.
            addMenuItem(menu.getTitle(), 65536 + index, R.drawable.ic_menu_page);
        } else {
            addMenuItem(menu.getTitle(), 65536 + index, menu.menuIcon);
        }
    }

    /**
     * Depends only on the customer flag, not on the landing page or any user; adds value 6.
     */
    public void checkAbout() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null) {
            if (customer.showAboutButtonInApp) {
                addMenuItem(R.string.menu_about_us, 6, R.drawable.ic_menu_about);
            }
        }
    }

    /**
     * Like most checks here it needs the default landing page, the module flag, a default user and
     * that user's permission; any failed condition adds nothing. Adds value 22.
     */
    public void checkActivity() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasActvityModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canEnrollActivity()) {
                    addMenuItem(R.string.menu_activity, 22, R.drawable.ic_menu_activity);
                }
            }
        }
    }

    /**
     * Attendance types 2 and 3 add the record entry (257) with no user check; types 5 and 6 add
     * the attendance entry (258) only after the visibility and permission checks; any other type
     * adds nothing.
     */
    public void checkAttendance() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasAttendanceModule()) {
            if (customer.attendanceType == 2 ||
                    customer.attendanceType == 3) {
                addMenuItem(R.string.menu_attendance_record, 257, R.drawable.ic_menu_attendance);
            } else if (customer.attendanceType == 5
                    || customer.attendanceType == 6) {
                AppUser user = AppUser.getDefaultUser();
                if (user != null) {
                    // User type is matched by a lowercase substring of its name, so a parent
                    // hidden by showToParentsDefault returns before any permission is looked at.
                    if (user.getUserType().name.toLowerCase().contains("parent") && !customer.showToParentsDefault) {
                        return;
                    }
                    if (user.getUserType().name.toLowerCase().contains("student") && !customer.showToStudentsDefault) {
                        return;
                    }
                    // One related user able to take attendance is enough; an empty list leaves the
                    // flag false.
                    List<AppUser> users = AppUser.getRelatedUsers();
                    boolean childCanTakeCourse = false;
                    for (int i = 0; i < users.size(); i++) {
                        if (users.get(i).canTakeAttendance()) {
                            childCanTakeCourse = true;
                            break;
                        }
                    }
                    // Any one of the user's own two permissions or a qualifying related user adds
                    // the entry.
                    if (user.canMarkAttendance() || user.canTakeAttendance() || childCanTakeCourse) {
                        addMenuItem(R.string.menu_attendance, 258, R.drawable.ic_menu_attendance);
                    }
                }
            }
        }
    }

    /**
     * Adds value 16 when the default user can book resources.
     */
    public void checkBooking() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasBookingModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canBookResources()) {
                    addMenuItem(R.string.menu_booking, 16, R.drawable.ic_menu_booking);
                }
            }
        }
    }

    /**
     * No user check is made; adds value 4 whenever the customer conditions hold.
     */
    public void checkCalendar() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasCalendarModule()) {
            addMenuItem(R.string.menu_calendar, 4, R.drawable.ic_menu_calendar);
        }
    }

    /**
     * Contact type 1 needs a default user who can create or view records; type 0 adds the entry
     * even with no default user, since the else-if is also reached when the user is null. All
     * three add paths give the same entry, value 259.
     */
    public void checkContact() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasContactModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null && customer.contactModuleType == 1) {
                if (user.canCreateContactRecord()) {
                    addMenuItem(R.string.menu_contact, 259, R.drawable.ic_menu_chat);
                } else if (user.canViewContactRecord()) {
                    addMenuItem(R.string.menu_contact, 259, R.drawable.ic_menu_chat);
                }
            } else if (customer.contactModuleType == 0) {
                addMenuItem(R.string.menu_contact, 259, R.drawable.ic_menu_chat);
            }
        }
    }

    /**
     * Adds value 9 with the attendance icon when the user can mark attendance or take courses, or
     * when any related user can take courses.
     */
    public void checkCourse() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasCourseModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                List<AppUser> users = AppUser.getRelatedUsers();
                boolean childCanTakeCourse = false;
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).canTakeCourse()) {
                        childCanTakeCourse = true;
                        break;
                    }
                }
                if (user.canMarkAttendance() || user.canTakeCourse() || childCanTakeCourse) {
                    addMenuItem(R.string.menu_course, 9, R.drawable.ic_menu_attendance);
                }
            }
        }
    }

    /**
     * The label comes from ECASettings, so a permitted user still gets no entry when those
     * settings are absent. Adds value 33.
     */
    public void checkECA() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasECAModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canManageECA()) {
                    ECASettings e = ECASettings.ecaSettings();
                    if (e != null) {
                        addMenuItem(e.getName(), 33, R.drawable.ic_menu_eca);
                    }
                }
            }
        }
    }

    /**
     * Adds value 21 when the default user can send emergencies.
     */
    public void checkEmergency() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasEmergencyModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canSendEmergency()) {
                    addMenuItem(R.string.menu_emergency, 21, R.drawable.ic_menu_emergency);
                }
            }
        }
    }

    /**
     * The first call starts the request; later calls, for example after clearMenu and a rebuild,
     * re-add the entry from the cached link without a request. A call made while the first request
     * is still pending finds facebookLink null and adds nothing; the entry then appears when the
     * callback runs.
     */
    public void checkFacebook() {
        if (!checkedFacebook) {
            checkedFacebook = true;
            APIHttpClient.getString("/api/getFacebookLink", new APIHttpClient.FutureCallback() {
                @Override
                public void onGetData(int statusCode, Object json) {
                    String link = (String) json;
                    // The list change and adapter refresh are posted to the UI thread so they
                    // happen alongside the adapter's own reads of these lists.
                    menuListFragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The entry is added only for HTTP 200 with a non-empty link;
                            // addFacebook reads the list end at that moment, so Settings and
                            // Logout must already be in place.
                            if (statusCode == HttpURLConnection.HTTP_OK && !link.isEmpty()) {
                                addFacebook();
                                facebookLink = link;
                                menuListFragment.menuAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                @Override
                public void onException(int statusCode, Exception ex) {
                    // Only a 404 is logged; because checkedFacebook is already true, no later call
                    // repeats the request.
                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        Log.d("SchooLinkLog", "No Facebook Record Found.");
                    }
                }
            });
        } else if (facebookLink != null) {
            addFacebook();
            menuListFragment.menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the opposite condition to the module checks: the home entry (value 8) appears only when
     * the customer does not use the default landing page.
     */
    public void checkHomePage() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null) {
            if (!customer.isDefaultLandingPage()) {
                addMenuItem(R.string.menu_home, 8, R.drawable.ic_menu_home);
            }
        }
    }

    /**
     * The homework setting must exist and be open to the user's type id. After that, managing,
     * submitting or having any related user who can submit each add the same entry, value 35,
     * labelled with the setting's name.
     */
    public void checkHomework() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasHomeworkModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                HWSetting homeworkSetting = HWSetting.hwSetting();
                if (homeworkSetting != null) {
                    if (!homeworkSetting.openToUserType(user.userTypeID)) {
                        return;
                    }
                    if (user.canManageHomework()) {
                        addMenuItem(homeworkSetting.getName(), 35, R.drawable.ic_menu_homework);
                    } else if (user.canSubmitHomework()) {
                        addMenuItem(homeworkSetting.getName(), 35, R.drawable.ic_menu_homework);
                    } else {
                        List<AppUser> users = AppUser.getRelatedUsers();
                        boolean childCanSubmitHW = false;
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).canSubmitHomework()) {
                                childCanSubmitHW = true;
                                break;
                            }
                        }
                        if (childCanSubmitHW) {
                            addMenuItem(homeworkSetting.getName(), 35, R.drawable.ic_menu_homework);
                        }
                    }
                }
            }
        }
    }

    /**
     * Apply (17) and records (18 in checkLeaveRecords) share the module flag but use separate
     * permissions, so a user may get one, both or neither.
     */
    public void checkLeave() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasLeaveApplicationModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canApplyLeave()) {
                    addMenuItem(R.string.menu_leave_application, 17, R.drawable.ic_menu_attendance);
                }
            }
        }
    }

    public void checkLeaveRecords() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasLeaveApplicationModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canViewLeaveRecords()) {
                    addMenuItem(R.string.menu_leave_records, 18, R.drawable.ic_menu_attendance);
                }
            }
        }
    }

    /**
     * Adds value 8192. When canLogout is true this is meant to be the last entry, which is the
     * layout addFacebook's offset of 2 expects.
     */
    public void checkLogout() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canLogout()) {
                    addMenuItem(R.string.menu_logout, 8192, R.drawable.ic_menu_logout);
                }
            }
        }
    }

    /**
     * Replaces pages on every call while the conditions hold; otherwise pages keeps whatever it
     * held before. Value 65536 + i keeps each entry tied to its page's position.
     */
    public void checkPages() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasPagesModule()) {
            pages = Pages.findAllPages(false);
            for (int i = 0; i < pages.size(); i++) {
                Pages p = pages.get(i);
                if (p.appIconImage == null || p.appIconImage.isEmpty()) {
                    addMenuItem(p.getPageTitle(), 65536 + i, R.drawable.ic_menu_page);
                } else {
                    addMenuItem(p.getPageTitle(), 65536 + i, p.appIconImage);
                }
            }
        }
    }

    /**
     * Needs both the join permission and a parenting setting for the customer; parents are left
     * out when showToParents is false. Adds value 25.
     */
    public void checkParenting() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasParentingModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canJoinParenting()) {
                    ParentingSetting parentingSetting = ParentingSetting.findByCustomer(application.getCustomer().customerID);
                    if (parentingSetting == null) {
                        return;
                    }
                    if (user.getUserType().name.toLowerCase().contains("parent") && !parentingSetting.showToParents) {
                        return;
                    }

                    String menuName = parentingSetting.getName();
                    String menuIcon = parentingSetting.menuIcon;
                    // The conditional yields either a boxed drawable id or the icon string,
                    // matching the mixed contents of iconList.
                    addMenuItem(menuName, 25, menuIcon == null || menuIcon.isEmpty() ? R.drawable.ic_menu_stamp : parentingSetting.menuIcon);
                }
            }
        }
    }

    /**
     * Either the payment module or the mobile payment flag opens this check. Parent and student
     * visibility flags are applied before the permission checks, then value 23 is added.
     */
    public void checkPayment() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && (customer.hasPaymentModule() || customer.enableMobilePayment)) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.getUserType().name.toLowerCase().contains("parent") && !customer.paymentShowToParents) {
                    return;
                }
                if (user.getUserType().name.toLowerCase().contains("student") && !customer.paymentShowToStudents) {
                    return;
                }
                List<AppUser> users = AppUser.getRelatedUsers();
                boolean childCanPay = false;
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).canMakePayment()) {
                        childCanPay = true;
                        break;
                    }
                }
                if (user.canViewClassPayment() || user.canMakePayment() || childCanPay) {
                    addMenuItem(R.string.menu_account_balance, 23, R.drawable.ic_menu_account_balance);
                }
            }
        }
    }

    /**
     * No user check is made; adds value 3.
     */
    public void checkPhotoAlbum() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasPhotoAlbumModule()) {
            addMenuItem(R.string.menu_photo_album, 3, R.drawable.ic_menu_album);
        }
    }

    /**
     * Each user-type test whose visibility flag is false returns before the permission check. The
     * label comes from PortfolioSettings when present, otherwise from the default string resource;
     * both paths add value 19.
     */
    public void checkPortfolio() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasPortfolioModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.getUserType().name.toLowerCase().contains("parent") && !customer.portfolioShowToStudents) {
                    return;
                }
                if (user.getUserType().name.toLowerCase().contains("student") && !customer.portfolioShowToStudents) {
                    return;
                }
                if (user.getUserType().name.toLowerCase().contains("teacher") && !customer.portfolioShowToTeachers) {
                    return;
                }
                if (user.canViewPortfolio()) {
                    PortfolioSettings portfolioSettings = PortfolioSettings.findByCustomer(application.getCustomer().customerID);
                    if (portfolioSettings != null) {
                        addMenuItem(portfolioSettings.getMenuName(), 19, R.drawable.ic_menu_booking);
                    } else {
                        addMenuItem(R.string.menu_portfolio, 19, R.drawable.ic_menu_booking);
                    }
                }
            }
        }
    }

    /**
     * Needs the mark-evaluation permission and existing SPE settings, whose name becomes the
     * label; adds value 32.
     */
    public void checkSPE() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasSPEModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                System.out.println(user.canMarkEvaluation());
                if (user.canMarkEvaluation()) {
                    SPESettings settings = SPESettings.speSettings();
                    if (settings != null) {
                        addMenuItem(settings.getName(), 32, R.drawable.ic_menu_spe);
                    }
                }
            }
        }
    }

    /**
     * Adds value 20 when the default user can teach courses.
     */
    public void checkSchedule() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasScheduleModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canTeachCourse()) {
                    addMenuItem(R.string.menu_schedule, 20, R.drawable.ic_menu_schedule);
                }
            }
        }
    }

    /**
     * Leaves the three lists untouched and only controls a separate button on the fragment. The
     * button is shown, with a click that opens a fixed web address through ACTION_VIEW, when there
     * is no settings module and the logo flag is on; it is hidden otherwise and left unchanged
     * when there is no customer.
     */
    public void checkRalteToButton() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null) {
            if (!customer.hasSettingModule() && customer.showRalteToLogo) {
                menuListFragment.ralteToMenuButton.setVisibility(View.VISIBLE);
                menuListFragment.ralteToMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                        menuListFragment.startActivity(intent);
                    }
                });
            } else {
                menuListFragment.ralteToMenuButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The messages entry (value 1) goes to every user once the module is on, and its label depends
     * on whether circulars are enabled. The send entry (value 2) needs canSendMessage.
     */
    public void checkSendMessage() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasSendMessageModule()) {
            if (CustomerHelper.isCircularEnabled(menuListFragment.getContext())) {
                addMenuItem(R.string.menu_circular_and_messages, 1, R.drawable.ic_menu_message);
            } else {
                addMenuItem(R.string.menu_messages, 1, R.drawable.ic_menu_message);
            }
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canSendMessage()) {
                    addMenuItem(R.string.menu_send_messages, 2, R.drawable.ic_menu_message);
                }
            }
        }
    }

    /**
     * Adds value 5. addFacebook expects this entry at the end, or just before Logout, so this
     * check must run before it.
     */
    public void checkSetting() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null) {
            if (customer.hasSettingModule()) {
                addMenuItem(R.string.menu_settings, 5, R.drawable.ic_menu_setting);
            }
        }
    }

    /**
     * Needs a stamp permission on the user or any related user can take stamps, plus stamp
     * settings for the customer; adds value 24.
     */
    public void checkStamp() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasStampModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                List<AppUser> users = AppUser.getRelatedUsers();
                boolean childCanTakeStamp = false;
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).canTakeStamp()) {
                        childCanTakeStamp = true;
                        break;
                    }
                }
                if (user.canTakeStamp() || user.canMarkStamp() || childCanTakeStamp) {
                    StampSettings stampSettings = StampSettings.findByCustomer(application.getCustomer().customerID);
                    if (stampSettings != null) {
                        addMenuItem(stampSettings.getMenuName(), 24, R.drawable.ic_menu_stamp);
                    }
                }
            }
        }
    }

    /**
     * Unlike most checks there is no landing-page or user condition; adds value 260 labelled from
     * the customer's sticker setting.
     */
    public void checkSticker() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.hasStickerModule()) {
            StickerSetting stickerSetting = StickerSetting.findByCustomer(application.getCustomer().customerID);
            addMenuItem(stickerSetting.getMenuName(), 260, R.drawable.ic_sticker);
        }
    }

    /**
     * Needs the teacher-leave permission and existing settings, whose name becomes the label; adds
     * value 34.
     */
    public void checkTeacherLeave() {
        CustomerInfo customer = application.getCustomer();
        if (customer != null && customer.isDefaultLandingPage() && customer.hasTeacherLeaveModule()) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                if (user.canApplyTeacherLeave()) {
                    TeacherLeaveSettings settings = TeacherLeaveSettings.teacherLeaveSettings();
                    if (settings != null) {
                        addMenuItem(settings.getName(), 34, R.drawable.ic_menu_attendance);
                    }
                }
            }
        }
    }

    /**
     * Leaves checkedFacebook, facebookLink and pages as they are, so a rebuild after clearing
     * re-adds Facebook from the cache without a new request.
     */
    public void clearMenu() {
        menuList.clear();
        valueList.clear();
        iconList.clear();
    }

    /**
     * Appends to the end of all three lists together, so the entry's position is the size of the
     * lists before the call.
     */
    public void addMenuItem(Object name, int value, Object icon) {
        menuList.add(name);
        valueList.add(value);
        iconList.add(icon);
    }
}
