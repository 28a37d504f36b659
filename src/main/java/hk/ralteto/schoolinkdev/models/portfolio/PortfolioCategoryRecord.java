/*
 * Links a portfolio activity to a category by their IDs; dummy returns a record with both IDs set
 * to -1.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

public class PortfolioCategoryRecord {
    public int activityID;
    public int categoryID;

    public static PortfolioCategoryRecord dummy(String s) {
        PortfolioCategoryRecord dummy = new PortfolioCategoryRecord();
        dummy.activityID = -1;
        dummy.categoryID = -1;
        return dummy;
    }
}
