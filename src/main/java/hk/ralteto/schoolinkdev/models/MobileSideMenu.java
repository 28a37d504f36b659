/*
 * Stores side menu entries in the MobileSideMenu table through ActiveAndroid and turns them into
 * localized titles and request URLs. handleJsonArray replaces the whole table from a server JSON
 * array, and getAllMenuItems reads the enabled rows back in display order. For one entry,
 * getApiUrl builds a URL from webUrl, an access token and the query string that getApiParamString
 * derives from webParams and the given AppUser.
 */
package hk.ralteto.schoolinkdev.models;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.List;

@Table(name = "MobileSideMenu")
public class MobileSideMenu extends Model implements Serializable {


    @Column(name = "menuID", unique = true)
    public int menuID;
    @Column(name = "menuIcon")
    public String menuIcon;
    @Column(name = "sortOrder")
    public int sortOrder;
    @Column(name = "titleEng")
    public String titleEng;
    @Column(name = "titleTChi")
    public String titleTChi;
    @Column(name = "titleSChi")
    public String titleSChi;

    @Column(name = "webParams")
    public String webParams;
    @Column(name = "isEnabled")
    public boolean isEnabled;
    @Column(name = "applyUserTypes")
    public String applyUserTypes;
    @Column(name = "pageID")
    public int pageID;
    @Column(name = "menuType")
    public int menuType;
    @Column(name = "webUrl")
    public String webUrl;

    public static List<MobileSideMenu> getAllMenuItems() {
        // Disabled entries are left out, and rows with equal sortOrder come back in no set order.
        return new Select().from(MobileSideMenu.class).where("isEnabled = 1").orderBy("sortOrder ASC").execute();
    }

    public static void handleJsonArray(JsonArray jsonArray) {
        // This delete runs before the transaction starts, so it is committed on its own. If an
        // item later fails, the new rows roll back but the old ones are already gone, which leaves
        // the table empty.
        new Delete().from(MobileSideMenu.class).execute();
        ActiveAndroid.beginTransaction();

        try {
            for (int index = 0; index < jsonArray.size(); ++index) {
                JsonObject dataItem = jsonArray.get(index).getAsJsonObject();
                MobileSideMenu mobileSideMenu = new MobileSideMenu();
                // These keys are read directly. A missing key makes get return null, and the
                // exception that follows ends the loop through the catch below.
                mobileSideMenu.menuID = dataItem.get("menuID").getAsInt();
                mobileSideMenu.menuType = dataItem.get("menuType").getAsInt();
                mobileSideMenu.menuIcon = dataItem.get("menuIcon").getAsString();
                // Only the value 1 counts as enabled; any other number stores false.
                mobileSideMenu.isEnabled = dataItem.get("isEnabled").getAsInt() == 1;
                mobileSideMenu.sortOrder = dataItem.get("sortOrder").getAsInt();
                mobileSideMenu.titleEng = APIHelper.getStringValue(dataItem.get("titleEng"));
                mobileSideMenu.titleTChi = APIHelper.getStringValue(dataItem.get("titleTChi"));
                mobileSideMenu.titleSChi = APIHelper.getStringValue(dataItem.get("titleSChi"));
                mobileSideMenu.applyUserTypes = APIHelper.getStringValue(dataItem.get("applyUserTypes"));
                mobileSideMenu.webUrl = APIHelper.getStringValue(dataItem.get("webUrl"));
                mobileSideMenu.webParams = APIHelper.getStringValue(dataItem.get("webParams"));
                mobileSideMenu.pageID = APIHelper.getIntValue(dataItem.get("pageID"));
                mobileSideMenu.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The failure is printed and swallowed, so callers cannot tell that the menu was not
            // refreshed.
            e.printStackTrace();
        } finally {

            ActiveAndroid.endTransaction();
        }
    }

    public String getApiParamString(AppUser appUser) {
        StringBuilder stringBuilder = new StringBuilder();
        // Every name except the exact string username gets the user's userID as its value. Each
        // pair comes from CallbackNotifier.joinToBuilder with the & separator, the name and =,
        // followed by the value.
        for (String param : webParams.split(",")) {
            if (param.equals("username")) {
                stringBuilder.append(CallbackNotifier.joinToBuilder("&", param, "=").append(appUser.username).toString());
            } else {
                stringBuilder.append(CallbackNotifier.joinToBuilder("&", param, "=").append(appUser.userID).toString());
            }
        }
        return stringBuilder.toString();
    }

    public String getApiUrl(String tokenString, AppUser appUser) {
        String queryString = getApiParamString(appUser);
        String urlString = "";

        // With a fragment, the token and parameters go before the #. For example, webUrl a/b#c
        // with token T and query Q gives a/b?access_token=TQ/#c. Text after a second # is not
        // carried over.
        if (this.webUrl.contains("#")) {
            String[] urlArray = this.webUrl.split("#");
            String resultFormat = "%s?access_token=%s%s/#%s";
            urlString = String.format(resultFormat, urlArray[0], tokenString, queryString, urlArray[1]);
        } else {
            String resultFormat = "%s?access_token=%s%s";
            urlString = String.format(resultFormat, this.webUrl, tokenString, queryString);
        }

        return urlString;
    }

    public String getTitle() {
        return LanguageHelper.getLocalizedText(this.titleEng, this.titleTChi, this.titleSChi);
    }

    public boolean isExternalURL() {
        return this.webUrl.startsWith("http://") || this.webUrl.startsWith("https://");
    }
}
