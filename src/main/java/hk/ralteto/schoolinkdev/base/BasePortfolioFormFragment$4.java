package hk.ralteto.schoolinkdev.base;

/**
 * The fragment passed in is not kept and run does nothing.
 */
public class BasePortfolioFormFragment$4 implements Runnable {
    public BasePortfolioFormFragment$4(final BasePortfolioFormFragment fragment) {
    }

    public void run() {

    }
}
