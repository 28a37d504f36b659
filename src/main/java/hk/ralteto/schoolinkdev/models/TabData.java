/*
 * Holds one tab's text ID, image resource ID and badge count as a Serializable value.
 */
package hk.ralteto.schoolinkdev.models;

import java.io.Serializable;

public class TabData implements Serializable {

    public int textID;
    public int imageResID;
    public int badgeCount;

    public TabData(int textID, int imageResID, int badgeCount) {
        this.textID = textID;
        this.imageResID = imageResID;
        this.badgeCount = badgeCount;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    /**
     * Lets the same instance show a new badge number, which getBadgeCount then returns.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public int getImage() {
        return imageResID;
    }


    public int getText() {
        return textID;
    }

}
