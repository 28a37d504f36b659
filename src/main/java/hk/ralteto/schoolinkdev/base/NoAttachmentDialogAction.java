/*
 * Runnable whose constructor ignores the given fragment and whose run does nothing.
 */
package hk.ralteto.schoolinkdev.base;

public class NoAttachmentDialogAction implements Runnable {
    public NoAttachmentDialogAction(final BasePortfolioFormFragment fragment) {
    }

    public void run() {

    }
}
