/*
 * Pairs a prize name with a file path; the constructor sets both, and plain getters and setters
 * read and replace them.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

public class PortfolioPrizeRecord {
    public String prizeName;
    public String filePath;

    public PortfolioPrizeRecord(String name, String path) {
        prizeName = name;
        filePath = path;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPrizeName() {
        return prizeName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPrizeName(String prizeName) {
        this.prizeName = prizeName;
    }

}
