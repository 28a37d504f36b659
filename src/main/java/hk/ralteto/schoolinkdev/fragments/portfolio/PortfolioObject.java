/*
 * Holds one selectable portfolio entry: its ID, sort order, title, description, a selection flag
 * that starts false, and a score the constructor does not set.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

public class PortfolioObject {
    public int objectId;
    public int sortOrder;
    public boolean selected = false;
    public String title;
    public String description;
    public double score;

    public PortfolioObject(int objectID, int objectType, int sortOrder, String title, String description) {
        this.objectId = objectID;
        this.sortOrder = sortOrder;
        this.title = title;
        this.description = description;
    }
}
