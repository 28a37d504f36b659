/*
 * Keeps a tree of content pages in the Pages table, linked through parentPageID, where 0 marks a
 * top-level page. handleMultiplePages replaces all rows inside one transaction by passing each
 * JSON object to handlePage, which updates the row with that pageID or creates one. The find
 * methods read the tree back ordered by sortOrder. The getters return the localized title,
 * content, link and banner through LanguageHelper.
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

@Table(name = "Pages")
public class Pages extends Model {

    public final static String TYPE_HTML = "html";
    public final static String TYPE_Link = "link";
    @Column(name = "pageID", unique = true)
    public int pageID;
    @Column(name = "parentPageID")
    public int parentPageID;
    @Column(name = "type")
    public String type;
    @Column(name = "title")
    public String title;
    @Column(name = "titleChi")
    public String titleChi;
    @Column(name = "titleSChi")
    public String titleSChi;
    @Column(name = "content")
    public String content;
    @Column(name = "contentChi")
    public String contentChi;
    @Column(name = "contentSChi")
    public String contentSChi;
    @Column(name = "link")
    public String link;
    @Column(name = "linkChi")
    public String linkChi;
    @Column(name = "linkSChi")
    public String linkSChi;
    @Column(name = "sortOrder")
    public int sortOrder;
    @Column(name = "openInApp")
    public boolean openInApp;
    @Column(name = "appIconImage")
    public String appIconImage;
    @Column(name = "isPublic")
    public boolean isPublic;
    @Column(name = "showListBanner")
    public boolean showListBanner;
    @Column(name = "listBannerImageEng")
    public String listBannerImageEng;
    @Column(name = "listBannerImageTChi")
    public String listBannerImageTChi;
    @Column(name = "listBannerImageSChi")
    public String listBannerImageSChi;

    public static List<Pages> findAllPages(boolean isLoggedIn) {
        // Returns top-level pages whose isPublic column equals 1 when isLoggedIn is true and 0
        // when it is false. Each call therefore yields one of the two groups, never both.
        return CallbackNotifier.selectFrom(Pages.class).where("parentPageID = ? AND isPublic = ?", 0, isLoggedIn ? 1 : 0).orderBy("sortOrder ASC").execute();
    }

    public static Pages findPage(int pageID) {
        // executeSingle returns null when no row has this pageID, and handlePage uses that to
        // choose between updating a row and inserting one.
        return (Pages)CallbackNotifier.selectFrom(Pages.class).where("pageID = ?", pageID).executeSingle();
    }

    public static List<Pages> findSubPages(int parentPageID) {
        return CallbackNotifier.selectFrom(Pages.class).where("parentPageID = ? ", parentPageID).orderBy("sortOrder ASC").execute();
    }

    public static void handleMultiplePages(JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();

        try {
            // The delete is inside the transaction, so if any page fails, the rollback restores
            // the previous rows as well as discarding the new ones.
            new Delete().from(Pages.class).execute();
            for (int index = 0; index < jsonArray.size(); ++index) {
                handlePage(jsonArray.get(index).getAsJsonObject());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is printed and not rethrown, so callers get no sign that the old pages
            // were kept.
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void handlePage(JsonObject object) {
        // pageID is read without the helper, so an object that lacks it throws. Under
        // handleMultiplePages, that aborts the whole batch and rolls it back.
        int pageID = object.get("pageID").getAsInt();
        // When called from handleMultiplePages, the table was just emptied. This lookup then
        // matches only when the same pageID appeared earlier in the array, and the later object
        // overwrites that row instead of adding a duplicate.
        Pages page = findPage(pageID);
        if (page == null) {
            page = new Pages();
            page.pageID = pageID;
        }
        page.parentPageID = APIHelper.getIntValue(object.get("parentPageID"));
        page.type = APIHelper.getStringValue(object.get("type"));
        page.title = APIHelper.getStringValue(object.get("title"));
        page.titleChi = APIHelper.getStringValue(object.get("titleChi"));
        page.titleSChi = APIHelper.getStringValue(object.get("titleSChi"));
        page.content = APIHelper.getStringValue(object.get("content"));
        page.contentChi = APIHelper.getStringValue(object.get("contentChi"));
        page.contentSChi = APIHelper.getStringValue(object.get("contentSChi"));
        page.link = APIHelper.getStringValue(object.get("link"));
        page.linkChi = APIHelper.getStringValue(object.get("linkChi"));
        page.linkSChi = APIHelper.getStringValue(object.get("linkSChi"));
        page.sortOrder = APIHelper.getIntValue(object.get("sortOrder"));
        // Flags arrive as numbers, and only 1 means true.
        page.openInApp = APIHelper.getIntValue(object.get("openInApp")) == 1;
        page.appIconImage = APIHelper.getStringValue(object.get("appIconImage"));
        page.isPublic = APIHelper.getIntValue(object.get("isPublic")) == 1;

        page.showListBanner = APIHelper.getIntValue(object.get("showListBanner")) == 1;
        page.listBannerImageEng = APIHelper.getStringValue(object.get("listBannerImageEng"));
        page.listBannerImageTChi = APIHelper.getStringValue(object.get("listBannerImageTChi"));
        page.listBannerImageSChi = APIHelper.getStringValue(object.get("listBannerImageSChi"));

        // Because page either came from findPage or was newly built, save updates the existing row
        // in the first case and inserts a new one in the second.
        page.save();
    }

    public String getListBanner() {
        // LanguageHelper picks one of the three banner image columns, the same way the other
        // getters pick their text.
        return LanguageHelper.getLocalizedText(listBannerImageEng, listBannerImageTChi, listBannerImageSChi);
    }

    public String getPageContent() {
        return LanguageHelper.getLocalizedText(content, contentChi, contentSChi);
    }

    public String getPageLink() {
        return LanguageHelper.getLocalizedText(link, linkChi, linkSChi);
    }

    public String getPageTitle() {
        return LanguageHelper.getLocalizedText(title, titleChi, titleSChi);
    }

}
