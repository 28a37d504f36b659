/*
 * Runnable that shows or hides the host BaseActionBarActivity's progress according to visible, and
 * does nothing once the fragment has no activity.
 */
package hk.ralteto.schoolinkdev.base;

public class ProgressVisibilityTask implements Runnable {
    public final BaseListFragment fragment;
    public final boolean visible;
    public ProgressVisibilityTask(final BaseListFragment fragment, final boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }

    public void run() {
        if (fragment.getActivity() != null) {
            ((BaseActionBarActivity) fragment.getActivity()).showProgress(visible);
        }
    }
}
