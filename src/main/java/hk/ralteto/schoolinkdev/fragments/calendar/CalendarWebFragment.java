/*
 * Loads the customer's calendar HTML into the inherited web view, after putting in the current
 * user's ID and matching the language segment to the device locale.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

public class CalendarWebFragment extends BaseWebFragment {

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setTitle(R.string.calendar_title);
        AppUser currentUser = AppUser.getDefaultUser();
        String str = application.getCustomer().calendarContent;
        // Every "userID=0" is replaced, so a user with ID 42 gets "userID=42".
        if (str.contains("userID=0")) {
            StringBuilder userParam = new StringBuilder("userID=");
            userParam.append(currentUser.userID);
            str = str.replace("userID=0", userParam.toString());
        }

        // Switch the language segment of the calendar URL to the device language
        if (str.contains("/calendar/view")) {
            // Chinese with country TW gives "/zh_tw/" and with CN gives "/zh_cn/". Other Chinese
            // countries give an empty string, which removes the segment along with both slashes,
            // and every other language gives "/en/". replaceAll rewrites every match in the
            // content.
            str = str.replaceAll("/(en|zh_tw|zh_cn)/", Locale.getDefault().getLanguage().contains("zh") ? Locale.getDefault().getCountry().equals("TW") ? "/zh_tw/" : Locale.getDefault().getCountry().equals("CN") ? "/zh_cn/" : "" : "/en/");
        }
        // Using the API root as the base URL makes relative links resolve against that server.
        this.webView.loadDataWithBaseURL(APIHttpClient.getAbsoluteUrl(""), UIHelpers.getHTML(str), "text/html", "UTF-8", "");
    }
}
