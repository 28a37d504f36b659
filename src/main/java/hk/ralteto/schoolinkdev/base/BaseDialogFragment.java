/*
 * Dialog base that stores the SchooLinkApplication and calls getTracker on attach, so subclasses
 * can use application from onAttach onward.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import hk.ralteto.schoolinkdev.SchooLinkApplication;

public class BaseDialogFragment extends DialogFragment {
    public SchooLinkApplication application;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.application = (SchooLinkApplication)this.getActivity().getApplication();
        this.application.getTracker();
    }
}
