/*
 * Stores the pages shown at startup in the StartupPage table as a tree linked through
 * parentPageID, with 0 for top-level entries, plus button and text colors. handleMultiplePages
 * clears and rebuilds the table in one transaction, sending each object through handlePage. The
 * find methods read rows back ordered by sortOrder, and the getters return localized text through
 * LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

@Table(name = "StartupPage")
public class StartupPage extends Model {

    public final static String TYPE_HTML = "html";
    public final static String TYPE_Link = "link";
    @Column(name = "pageID", unique = true)
    public int pageID;
    @Column(name = "parentPageID")
    public int parentPageID;
    @Column(name = "type")
    public String type;
    @Column(name = "titleEng")
    public String titleEng;
    @Column(name = "titleChi")
    public String titleChi;
    @Column(name = "titleSChi")
    public String titleSChi;
    @Column(name = "contentEng")
    public String contentEng;
    @Column(name = "contentChi")
    public String contentChi;
    @Column(name = "contentSChi")
    public String contentSChi;
    @Column(name = "linkEng")
    public String linkEng;
    @Column(name = "linkChi")
    public String linkChi;
    @Column(name = "linkSChi")
    public String linkSChi;
    @Column(name = "sortOrder")
    public int sortOrder;
    @Column(name = "openInApp")
    public boolean openInApp;
    @Column(name = "buttonColor")
    public String buttonColor;
    @Column(name = "textColor")
    public String textColor;

    public static List<StartupPage> findAllPages() {
        // Unlike Pages.findAllPages, there is no login or isPublic filter, so every top-level row
        // is returned.
        return CallbackNotifier.selectFrom(StartupPage.class).where("parentPageID = ?", 0).orderBy("sortOrder ASC").execute();
    }

    public static StartupPage findPage(int pageID) {
        return (StartupPage)CallbackNotifier.selectFrom(StartupPage.class).where("pageID = ?", pageID).executeSingle();
    }

    public static List<StartupPage> findSubPages(int parentPageID) {
        // Returns only direct children; passing 0 returns the same rows as findAllPages.
        return CallbackNotifier.selectFrom(StartupPage.class).where("parentPageID = ? ", parentPageID).orderBy("sortOrder ASC").execute();
    }

    public static void handleMultiplePages(JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();

        try {
            // Because the delete is inside the transaction, a failed item rolls back both the
            // delete and any rows already saved, which leaves the previous startup pages in place.
            new Delete().from(StartupPage.class).execute();
            for (int index = 0; index < jsonArray.size(); ++index) {
                handlePage(jsonArray.get(index).getAsJsonObject());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // Errors are only printed, so callers cannot see that the update was dropped.
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void handlePage(JsonObject object) {
        // Read directly, so an object without pageID throws and aborts the surrounding batch.
        int pageID = object.get("pageID").getAsInt();
        // The rows were cleared above, so within a batch this matches only a pageID repeated
        // earlier in the same array, and the later object then overwrites that row.
        StartupPage page = findPage(pageID);
        if (page == null) {
            page = new StartupPage();
            page.pageID = pageID;
        }
        page.parentPageID = APIHelper.getIntValue(object.get("parentPageID"));
        page.type = APIHelper.getStringValue(object.get("type"));
        // Only the number 1 turns openInApp on.
        page.openInApp = APIHelper.getIntValue(object.get("openInApp")) == 1;
        page.titleEng = APIHelper.getStringValue(object.get("titleEng"));
        page.titleChi = APIHelper.getStringValue(object.get("titleChi"));
        page.titleSChi = APIHelper.getStringValue(object.get("titleSChi"));
        page.contentEng = APIHelper.getStringValue(object.get("contentEng"));
        page.contentChi = APIHelper.getStringValue(object.get("contentChi"));
        page.contentSChi = APIHelper.getStringValue(object.get("contentSChi"));
        page.linkEng = APIHelper.getStringValue(object.get("linkEng"));
        page.linkChi = APIHelper.getStringValue(object.get("linkChi"));
        page.linkSChi = APIHelper.getStringValue(object.get("linkSChi"));
        page.sortOrder = APIHelper.getIntValue(object.get("sortOrder"));
        // Colors are stored as the strings sent, with no parsing here.
        page.buttonColor = APIHelper.getStringValue(object.get("buttonColor"));
        page.textColor = APIHelper.getStringValue(object.get("textColor"));
        page.save();
    }

    public String getPageContent() {
        return LanguageHelper.getLocalizedText(contentEng, contentChi, contentSChi);
    }

    public String getPageLink() {
        // Returns the link that LanguageHelper selects from the Eng, Chi and SChi columns.
        return LanguageHelper.getLocalizedText(linkEng, linkChi, linkSChi);
    }

    public String getPageTitle() {
        return LanguageHelper.getLocalizedText(titleEng, titleChi, titleSChi);
    }

}
