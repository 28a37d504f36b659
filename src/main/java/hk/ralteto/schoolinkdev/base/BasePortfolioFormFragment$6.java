package hk.ralteto.schoolinkdev.base;

/**
 * The fragment passed in is not kept and run does nothing.
 */
public class BasePortfolioFormFragment$6 implements Runnable {
    public BasePortfolioFormFragment$6(final BasePortfolioFormFragment fragment) {
    }

    public void run() {

    }
}
