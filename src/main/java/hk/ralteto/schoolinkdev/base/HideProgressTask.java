/*
 * Runnable that hides the host BaseActionBarActivity's progress, and does nothing once the
 * fragment has no activity.
 */
package hk.ralteto.schoolinkdev.base;

public class HideProgressTask implements Runnable {
    public final BaseListFragment fragment;
    public HideProgressTask(final BaseListFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        if (fragment.getActivity() != null) {
            ((BaseActionBarActivity) fragment.getActivity()).hideProgress();
        }
    }
}
