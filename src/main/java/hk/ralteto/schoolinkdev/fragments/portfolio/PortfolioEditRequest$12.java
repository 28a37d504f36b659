package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.content.DialogInterface;

/**
 * The cancel button only dismisses the dialog; nothing is sent.
 */
public class PortfolioEditRequest$12 implements DialogInterface.OnClickListener {
    public PortfolioEditRequest$12(PortfolioEditRequest portfolioEditRequest) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
