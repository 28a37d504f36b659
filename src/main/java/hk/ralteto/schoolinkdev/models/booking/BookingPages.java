/*
 * Local ActiveAndroid table of booking pages, arranged as a tree through parentPageID, where 0
 * marks a top-level page. handleMultiplePages replaces the whole table in one transaction, passing
 * each JSON page to handlePage, which fills and saves one row. The finders read top-level pages,
 * one page, or the children of one page, ordered by sortOrder. The getters pick text for the
 * current language.
 */
package hk.ralteto.schoolinkdev.models.booking;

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

@Table(name = "BookingPages")
public class BookingPages extends Model {

    public final static String TYPE_HTML = "html";
    public final static String TYPE_Link  = "link";

    /**
     * Declared unique, so two rows cannot share a pageID. handlePage therefore looks up an
     * existing row by this ID before creating a new one.
     */
    @Column(name = "pageID", unique = true)
    public int pageID;

    /**
     * A value of 0 marks a top-level page, which is what findAllPages selects on; findSubPages
     * selects rows whose parent is the given page.
     */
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
     * Returns only top-level pages, lowest sortOrder first; their children must be fetched
     * separately with findSubPages.
     */
    public static List<BookingPages> findAllPages() {
        return CallbackNotifier.selectFrom(BookingPages.class)
                .where("parentPageID = ? ", 0)
                .orderBy("sortOrder ASC")
                .execute();
    }

    /**
     * handlePage treats a null result here as "no stored page" and creates a new row.
     */
    public static BookingPages findPage(int pageID) {
        return CallbackNotifier.selectFrom(BookingPages.class).where("pageID = ?", pageID).executeSingle();
    }

    /**
     * Returns the direct children of one page only, not deeper levels, in ascending sortOrder.
     */
    public static List<BookingPages> findSubPages(int parentPageID) {
        return CallbackNotifier.selectFrom(BookingPages.class)
                .where("parentPageID = ? ", parentPageID)
                .orderBy("sortOrder ASC")
                .execute();
    }

    /**
     * The delete and every save commit together. If any page throws, none of them commit and the
     * previously stored pages remain.
     */
    public static void handleMultiplePages(JsonArray pages) {
        ActiveAndroid.beginTransaction();
        try {
            // Every row is removed first. As a result, findPage in handlePage finds a row only
            // when the same pageID appeared earlier in this array, and the later entry overwrites
            // it instead of clashing with the unique column.
            new Delete().from(BookingPages.class).execute();
            for (int i = 0; i < pages.size(); i++) {
                JsonObject page = pages.get(i).getAsJsonObject();

                handlePage(page);
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();

        }
    }

    /**
     * pageID must be present and numeric, since get returns null for a missing key and getAsInt
     * then throws. Every other field goes through the APIHelper getters instead.
     */
    public static void handlePage(JsonObject page) {
        int pageID = page.get("pageID").getAsInt();
        BookingPages bookingPages = findPage(pageID);
        if (bookingPages == null) {
            bookingPages = new BookingPages();
            bookingPages.pageID = pageID;
        }
        bookingPages.parentPageID =  APIHelper.getIntValue(page.get("parentPageID"));
        bookingPages.type =  APIHelper.getStringValue(page.get("type"));
        bookingPages.title =  APIHelper.getStringValue(page.get("title"));
        bookingPages.titleChi =  APIHelper.getStringValue(page.get("titleChi"));
        bookingPages.titleSChi =  APIHelper.getStringValue(page.get("titleSChi"));
        bookingPages.content =  APIHelper.getStringValue(page.get("content"));
        bookingPages.contentChi =  APIHelper.getStringValue(page.get("contentChi"));
        bookingPages.contentSChi =  APIHelper.getStringValue(page.get("contentSChi"));
        bookingPages.link =  APIHelper.getStringValue(page.get("link"));
        bookingPages.linkChi =  APIHelper.getStringValue(page.get("linkChi"));
        bookingPages.linkSChi =  APIHelper.getStringValue(page.get("linkSChi"));
        bookingPages.sortOrder =  APIHelper.getIntValue(page.get("sortOrder"));

        // Inserts a new row, or updates the row found by findPage when one was loaded.
        bookingPages.save();
    }

    /**
     * Title, content and link each have three language columns; LanguageHelper picks one from each
     * set the same way.
     */
    public String getPageTitle() {
        return LanguageHelper.getLocalizedText(title, titleChi, titleSChi);
    }

    public String getPageContent() {
        return LanguageHelper.getLocalizedText(content, contentChi, contentSChi);
    }

    public String getPageLink() {
        return LanguageHelper.getLocalizedText(link, linkChi, linkSChi);
    }
}
