package hk.ralteto.schoolinkdev.base;

/**
 * This posts the progress indicator state to the host activity and does nothing when the fragment
 * has no activity.
 */
public class BaseListFragment$5 implements Runnable {
    public final BaseListFragment fragment;
    public final boolean visible;
    public BaseListFragment$5(final BaseListFragment fragment, final boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }

    public void run() {
        if (fragment.getActivity() != null) {
            ((BaseActionBarActivity) fragment.getActivity()).showProgress(visible);
        }
    }
}
