/*
 * Holds a prize entry for an activity: two IDs, two names, a file path and a file name. dummy
 * returns one with activityID and prizeID set to -1.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

public class PortfolioGetPrizeRecord {
    public int activityID;
    public int prizeID;
    public String prizeName;
    public String prizeNameChi;
    public String filePath;
    public String fileName;

    public static PortfolioGetPrizeRecord dummy(String s) {
        PortfolioGetPrizeRecord dummy = new PortfolioGetPrizeRecord();
        dummy.activityID = -1;
        dummy.prizeID = -1;
        return dummy;
    }
}
