/*
 * Keeps per-user copies of app policies from the server and lists the ones a user has not accepted
 * yet. handlePolicy upserts one policy keyed by policyID and userID, and handleMultiplePolicies
 * runs it over an array inside one transaction.
 */
package hk.ralteto.schoolinkdev.models;

import support.common.callback.notifier.CallbackNotifier;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

@Table(name = "AppPolicy")
public class AppPolicy extends Model {
    @Column(name = "policyID")
    public int policyID;
    @Column(name = "userID")
    public int userID;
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
    @Column(name = "isAccepted")
    public boolean isAccepted;

    /**
     * Returns only this user's rows with isAccepted false, with no ordering set.
     */
    public static List<AppPolicy> findPolicies(int userID) {
        return CallbackNotifier.selectFrom(AppPolicy.class)
                .where("isAccepted = 0 AND userID = ?", userID)
                .execute();
    }

    public static AppPolicy findPolicy(int policyID, int userID) {
        return (AppPolicy) CallbackNotifier.selectFrom(AppPolicy.class)
                .where("policyID = ? AND userID = ?", policyID, userID)
                .executeSingle();
    }

    /**
     * Saves every policy in the array for the given user in one transaction.
     */
    public static void handleMultiplePolicies(JsonArray jsonArray, int userID) {
        // If any policy throws, the transaction is not marked successful, so nothing from the
        // batch is saved; the error is printed, not rethrown.
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < jsonArray.size(); i++) {
                handlePolicy(jsonArray.get(i).getAsJsonObject(), userID);
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Can also run on its own, outside any transaction. A missing policyID key throws before
     * anything is saved.
     */
    public static void handlePolicy(JsonObject jsonObject, int userID) {
        int policyID = jsonObject.get("policyID").getAsInt();
        AppPolicy appPolicy = findPolicy(policyID, userID);
        // isAccepted is never written here, so a policy that was already accepted stays accepted
        // when its text is refreshed, and a new row starts as not accepted.
        if (appPolicy == null) {
            appPolicy = new AppPolicy();
            appPolicy.policyID = policyID;
            appPolicy.userID = userID;
        }
        appPolicy.title = APIHelper.getStringValue(jsonObject.get("title"));
        appPolicy.titleChi = APIHelper.getStringValue(jsonObject.get("titleChi"));
        appPolicy.titleSChi = APIHelper.getStringValue(jsonObject.get("titleSChi"));
        appPolicy.content = APIHelper.getStringValue(jsonObject.get("content"));
        appPolicy.contentChi = APIHelper.getStringValue(jsonObject.get("contentChi"));
        appPolicy.contentSChi = APIHelper.getStringValue(jsonObject.get("contentSChi"));
        appPolicy.save();
    }

    public String getTitle() {
        return LanguageHelper.getLocalizedText(title, titleChi, titleSChi);
    }

    public String getContent() {
        return LanguageHelper.getLocalizedText(content, contentChi, contentSChi);
    }
}
