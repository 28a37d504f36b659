/*
 * Base for list fragments that share setup with the rest of the app. Once the fragment is attached
 * it caches the SchooLinkApplication and calls its getTracker. It offers title setters and a
 * runOnUiThread wrapper that drops work when the fragment is detached. It forwards pushFragment to
 * the host activity, and on pause it dismisses every ScreenWatermark added to watermarks.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.interfaces.ControlFragmentInterface;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.util.ArrayList;

/**
 * Abstract base list fragment for common property init and lifecycle management.
 *
 */
public abstract class BaseListFragment extends ListFragment implements
        ControlFragmentInterface {
    public SchooLinkApplication app;
    public ArrayList<ScreenWatermark> watermarks = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // app stays null when the fragment is not added, so subclasses must not assume it is set.
        if (!isAdded()) {
            return;
        }
        app = ((SchooLinkApplication) getActivity().getApplication());
        // The returned value is discarded, so the call is made only for its effect.
        app.getTracker();
    }

    public void setTitle(final String title) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity() != null)
                    getActivity().setTitle(title);
            }
        });
    }

    public void setTitle(final int titleResId) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity() != null)
                    getActivity().setTitle(getString(titleResId));
            }
        });
    }

    /**
     * The host activity must be a BaseActionBarActivity, or the cast throws ClassCastException.
     */
    @Override
    public void pushFragment(Fragment fragment) {
        ((BaseActionBarActivity) getActivity()).pushContent(fragment);
    }

    /**
     * The runnable is dropped without running when there is no activity or the fragment is not
     * added.
     */
    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Watermarks are not kept across a pause. The list is emptied so that anything shown again
        // must be added again.
        for (ScreenWatermark wm : watermarks) {
            wm.dismiss();
        }
        watermarks.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
