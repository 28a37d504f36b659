/*
 * Holds a year range; getName joins startYear and endYear with " - ", so 5 and 6 give "5 - 6".
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import java.io.Serializable;

public class PortfolioYear implements Serializable {
    public int startYear;
    public int endYear;

    public String getName() {
        return startYear + " - " + endYear;
    }
}
