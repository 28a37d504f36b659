/*
 * Caches a tree of portfolio pages in the SLPPages table; each row is keyed by a unique pageID and
 * linked to its parent through parentPageID. handleMultiplePages clears the table and refills it
 * from a JSON array by calling handlePage for each element, all inside one ActiveAndroid
 * transaction. findAllPages returns the top-level pages and findSubPages the children of a given
 * page, both sorted by sortOrder. The getPage methods hand each text's three language variants to
 * LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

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

@Table(name = "SLPPages")
public class PortfolioPages extends Model {
    /**
     * String values for the type column. handlePage copies type from the feed as it is and does
     * not check it against these.
     */
    public static final String TYPE_HTML = "html";
    public static final String TYPE_Link = "link";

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

    /**
     * Top-level pages are the rows with parentPageID 0. Rows that share a sortOrder come back in
     * no defined order.
     */
    public static List<PortfolioPages> findAllPages() {
        return CallbackNotifier.selectFrom(PortfolioPages.class)
                .where("parentPageID = ? ", 0)
                .orderBy("sortOrder ASC")
                .execute();
    }

    public static PortfolioPages findPage(int pageID) {
        return CallbackNotifier.selectFrom(PortfolioPages.class).where("pageID = ?", pageID).executeSingle();
    }

    public static List<PortfolioPages> findSubPages(int parentPageID) {
        return CallbackNotifier.selectFrom(PortfolioPages.class)
                .where("parentPageID = ? ", parentPageID)
                .orderBy("sortOrder ASC").execute();
    }

    /**
     * If parsing or saving any element throws, the exception is only printed.
     * setTransactionSuccessful is then skipped and endTransaction rolls back, so the delete is
     * undone and the previous pages stay. The caller is not told.
     */
    public static void handleMultiplePages(JsonArray array) {
        ActiveAndroid.beginTransaction();
        try {
            // Delete existing pages first
            new Delete().from(PortfolioPages.class).execute();

            // The table was emptied earlier in this same transaction, so findPage inside
            // handlePage finds nothing unless a pageID appears twice in the array. In that case
            // the later element overwrites the row saved for the earlier one.
            for (int i = 0; i < array.size(); i++) {
                JsonObject object = array.get(i).getAsJsonObject();
                PortfolioPages.handlePage(object);
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Upserts one page: a row with this pageID is updated in place if it exists, otherwise a new
     * row is created. pageID must be present, because a missing key makes get return null and
     * getAsInt throw.
     */
    public static void handlePage(JsonObject object) {
        int pageID = object.get("pageID").getAsInt();
        PortfolioPages page = PortfolioPages.findPage(pageID);
        if (page == null) {
            page = new PortfolioPages();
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
        page.save();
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
