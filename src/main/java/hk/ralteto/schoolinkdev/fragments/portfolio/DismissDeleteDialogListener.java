/*
 * Closes the delete confirmation dialog on its cancel button; the fragment passed to the
 * constructor is not kept.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.content.DialogInterface;

public class DismissDeleteDialogListener implements DialogInterface.OnClickListener {
    public DismissDeleteDialogListener(PortfolioEditRequest portfolioEditRequest) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
