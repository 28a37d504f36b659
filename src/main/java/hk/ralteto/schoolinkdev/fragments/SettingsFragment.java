/*
 * Builds the settings list as a flat list of SettingRow records and shows it through one adapter.
 * loadRows runs on every resume and rebuilds the rows from the current customer and default user,
 * so rows appear and disappear as those change. The adapter draws headers, plain rows and switch
 * rows from that list. onItemClick routes a tap by row type: a switch row flips its boolean
 * preference and sends the device settings to the server, and any other row runs its action if it
 * has one. confirmLogout is static, so the side menu uses the same logout path.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen: the account (who is logged in, change or reset password, logout), the
 * notification switches, the app language and the app version, each section shown only with the
 * rows the school and the user allow.
 */
public class SettingsFragment extends BaseCommonListFragment {

    /**
     * Language preference values as MyContextWrapper reads them, with each language's own name.
     */
    public static final List<String> LANGUAGES = Arrays.asList("en", "zh_TW", "zh_CN");
    /**
     * Indexes line up with LANGUAGES: one position gives both the stored value and the name shown,
     * so the two lists must change together.
     */
    public static final String[] LANGUAGE_NAMES = {"English", "繁體中文", "简体中文"};

    /**
     * The adapter draws ROW_HEADER with its own layout, and both other kinds with the shared
     * setting layout.
     */
    public static final int ROW_HEADER = 0;
    public static final int ROW_ITEM = 1;
    public static final int ROW_SWITCH = 2;

    /**
     * One list row. title is a string resource id; detail, when not null, shows as a second line.
     */
    public static class SettingRow {
        public int type;
        public int title;
        public String detail;
        /**
         * Preference key of a switch row, or the action of a plain row (null when not tappable).
         */
        public String preferenceKey;
        /**
         * Run by onItemClick for rows that are not switches; the adapter disables a row that has
         * no action.
         */
        public Runnable action;

        public SettingRow(int type, int title, String detail, String preferenceKey, Runnable action) {
            this.type = type;
            this.title = title;
            this.detail = detail;
            this.preferenceKey = preferenceKey;
            this.action = action;
        }
    }

    /**
     * Rebuilt from scratch by loadRows. onItemClick and the adapter both work by position in this
     * list, so they must read the same list.
     */
    public List<SettingRow> rows = new ArrayList<>();
    public SharedPreferences preferences;
    public SettingsAdapter adapter;

    /**
     * Asks before logging out. A logout unregisters this device for pushes and then wipes the
     * local data, whatever the server answers.
     */
    public static void confirmLogout(final Activity activity) {
        UIHelpers.showConfirmDialog(activity, R.string.logout_title, R.string.logout_message, new Runnable() {
            @Override
            public void run() {
                // With a null callback the unregister result is not awaited, so forceLogout
                // follows at once; the cast on the next line requires the caller's activity to be
                // a MainActivity.
                AppManager.unregisterUserDevice(activity, null);
                ((MainActivity) activity).forceLogout();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched once here; loadRows, chooseLanguage, toggle and the adapter all read this one
        // object.
        preferences = PreferenceHelper.getSharedPreferences(getActivity());
        adapter = new SettingsAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.setting_fragment_title);
        // Rows are rebuilt on each resume, so a user or school change made elsewhere shows on
        // return.
        loadRows();
    }

    public void loadRows() {
        rows.clear();
        CustomerInfo customer = application.getCustomer();
        AppUser user = AppUser.getDefaultUser();

        // Without a default user, the whole account section is left out, header included.
        if (user != null) {
            rows.add(new SettingRow(ROW_HEADER, R.string.setting_category_account, null, null, null));
            // Display only: the row has no action, so the adapter disables it.
            rows.add(new SettingRow(ROW_ITEM, R.string.setting_login_as, user.getName(), null, null));
            // Change password needs both the school setting and the user's permission; reset
            // password needs only the school setting.
            if (customer != null && customer.allowChangePassword && user.canChangePassword()) {
                rows.add(new SettingRow(ROW_ITEM, R.string.setting_account_change_password, null, null, new Runnable() {
                    @Override
                    public void run() {
                        pushFragment(new ChangePasswordFragment());
                    }
                }));
            }
            if (customer != null && customer.allowResetPassword) {
                rows.add(new SettingRow(ROW_ITEM, R.string.setting_account_reset_password, null, null, new Runnable() {
                    @Override
                    public void run() {
                        pushFragment(new ResetPasswordFragment());
                    }
                }));
            }
            if (user.canLogout()) {
                rows.add(new SettingRow(ROW_ITEM, R.string.button_logout, null, null, new Runnable() {
                    @Override
                    public void run() {
                        confirmLogout(getActivity());
                    }
                }));
            }
        }

        rows.add(new SettingRow(ROW_HEADER, R.string.setting_category_notification, null, null, null));
        // The popup switch exists only for schools with the popup feature; without it the
        // preference is kept off when the customer is loaded.
        if (customer != null && customer.androidPopupFeature) {
            rows.add(new SettingRow(ROW_SWITCH, R.string.setting_notification_popup, null, "notificationPopup", null));
        }
        // Sound and vibration rows are always added; their preferences read as on (true) while
        // never set.
        rows.add(new SettingRow(ROW_SWITCH, R.string.setting_notification_sound, null, "notificationSound", null));
        rows.add(new SettingRow(ROW_SWITCH, R.string.setting_notification_vibration, null, "notificationVibration", null));

        rows.add(new SettingRow(ROW_HEADER, R.string.setting_category_general, null, null, null));
        // A missing or unknown stored value gives indexOf -1, which Math.max turns into 0, so
        // English is shown. For example, "zh_CN" gives 2 and shows the third name.
        int languageIndex = Math.max(0, LANGUAGES.indexOf(preferences.getString("language", "en")));
        rows.add(new SettingRow(ROW_ITEM, R.string.setting_label_language, LANGUAGE_NAMES[languageIndex], null, new Runnable() {
            @Override
            public void run() {
                chooseLanguage();
            }
        }));

        rows.add(new SettingRow(ROW_HEADER, R.string.setting_category_about, null, null, null));
        rows.add(new SettingRow(ROW_ITEM, R.string.setting_about_version, SystemHelper.getVersionName(getActivity()), null, null));

        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the chosen language and recreates the activity, which wraps its context in the new
     * locale.
     */
    public void chooseLanguage() {
        // Here -1 is kept for an unknown value, so the dialog opens with nothing selected, while
        // the detail row shows English.
        int selected = LANGUAGES.indexOf(preferences.getString("language", "en"));
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setting_dialog_language_title)
                .setSingleChoiceItems(LANGUAGE_NAMES, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // commit writes synchronously, so the new language is stored before
                        // recreate rebuilds the activity and reads it.
                        preferences.edit().putString("language", LANGUAGES.get(which)).commit();
                        getActivity().recreate();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * Flips a notification switch. Sound and vibration are also sent to the server with the
     * device, as the server decides how pushes arrive.
     */
    public void toggle(SettingRow row) {
        // Default true matches the adapter's default, so an unset switch shows as on and its first
        // tap turns it off.
        boolean value = !preferences.getBoolean(row.preferenceKey, true);
        preferences.edit().putBoolean(row.preferenceKey, value).apply();
        // Without a udid the server update is skipped, but the local preference has already
        // changed.
        String udid = SystemHelper.getDeviceUdid(getActivity());
        if (udid != null) {
            // Every switch, popup included, goes through this call; the stored token may be null
            // when none was saved.
            AppManager.updateUserDevice(getActivity(), udid, preferences.getString("gcm-token", null));
        }
        // Redraws the list so the switch shows the newly stored value.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingRow row = rows.get(position);
        // Switch rows are checked first because they carry a key and no action.
        if (row.type == ROW_SWITCH) {
            toggle(row);
        } else if (row.action != null) {
            row.action.run();
        }
    }

    public class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Headers and the shared row layout are kept apart, so a recycled header view is never
            // reused for an item row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Switch rows and plain rows share type 1 because they use the same layout; getView
            // shows or hides the switch each time.
            return rows.get(position).type == ROW_HEADER ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            SettingRow row = rows.get(position);
            // Headers and display-only rows are disabled, so the list ignores taps on them.
            return row.type == ROW_SWITCH || row.action != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingRow row = rows.get(position);
            if (row.type == ROW_HEADER) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_setting_header, parent, false);
                }
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(row.title);
                return convertView;
            }

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_setting, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            TextView detail = (TextView) convertView.findViewById(android.R.id.text2);
            SwitchCompat switchControl = (SwitchCompat) convertView.findViewById(R.id.switchControl);

            title.setText(row.title);
            // The detail is set even when null, so a recycled row shows no stale text; GONE then
            // collapses the empty line.
            detail.setText(row.detail);
            detail.setVisibility(row.detail == null ? View.GONE : View.VISIBLE);
            if (row.type == ROW_SWITCH) {
                // The switch only shows the stored value; a tap on the row flips it.
                switchControl.setVisibility(View.VISIBLE);
                // Uses the same default of true as toggle, so the shown state and the flip agree.
                switchControl.setChecked(preferences.getBoolean(row.preferenceKey, true));
            } else {
                switchControl.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
