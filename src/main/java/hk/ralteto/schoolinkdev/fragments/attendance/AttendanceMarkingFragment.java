/*
 * Opens the server's attendance-taking page for one lesson. createWithItem stores the lesson's
 * JSON in the arguments, and onTokenReceived parses it back and builds the URL from the token, the
 * user ID and the lesson's group, date and period time.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;

import shared.code.text.format.StringFormatUtils;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Class Attendance Marking
 */
public class AttendanceMarkingFragment extends BaseOAuthWebFragment {

    /**
     * The JSON is kept in its string form because a Bundle stores strings, not JsonObject values.
     */
    public static AttendanceMarkingFragment createWithItem(JsonObject data) {
        Bundle bundle = new Bundle();
        bundle.putString("item", data.toString());

        AttendanceMarkingFragment fragment = new AttendanceMarkingFragment();
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();

            JsonObject dataObj = APIHttpClient.parseForJsonObject(getArguments().getString("item"));

            StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
            // The item must hold an integer groupID plus date and periodTime strings; these fill
            // the third to fifth placeholders in that order.
            String url = StringFormatUtils.appendFormatted("/attendance/takeAttendance?access_token=%s&userID=%d&groupID=%d&date=%s&periodTime=%s", new Object[]{token, user.userID, dataObj.get("groupID").getAsInt(), dataObj.get("date").getAsString(), dataObj.get("periodTime").getAsString()}, builder);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_check_records);
    }
}
