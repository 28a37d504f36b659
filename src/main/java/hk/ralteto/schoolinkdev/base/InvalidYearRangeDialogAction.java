/*
 * A Runnable that takes a portfolio form fragment; its run has no steps.
 */
package hk.ralteto.schoolinkdev.base;

public class InvalidYearRangeDialogAction implements Runnable {
    public InvalidYearRangeDialogAction(final BasePortfolioFormFragment fragment) {
    }

    public void run() {

    }
}
