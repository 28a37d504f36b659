/*
 * Builds an AlertDialog whose body is a WebView rendering an HTML string taken from the fragment
 * arguments, adding a title and buttons only when their arguments ask for them. Presses go to one
 * static listener shared by every instance, so it must be set before a press and hears presses
 * from any open dialog. With no arguments the page is blank, there is no title and no button, and
 * the dialog is cancelable.
 */
package hk.ralteto.schoolinkdev.ui.htmldialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog showing HTML text with optional accept and reject buttons. Arguments: keyHtmlResId (the
 * HTML itself), keyTitle, keyShowPositiveButton / keyPositiveButtonText, keyShowNegativeButton /
 * keyNegativeButtonText and keyCancelable. Button presses go to the static listener.
 */
public class HtmlDialogFragment extends DialogFragment {

    /**
     * Shared by all instances and never cleared here; while it is null, presses only close the
     * dialog.
     */
    public static HtmlDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty bundle makes every lookup below return its default instead of failing on null
        // arguments.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        WebView webView = new WebView(requireActivity());
        // A null base URL is passed, and a missing key loads an empty string, so the page is
        // blank.
        webView.loadDataWithBaseURL(null, args.getString("keyHtmlResId", ""), "text/html", "utf-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setView(webView);
        String title = args.getString("keyTitle");
        if (title != null) {
            builder.setTitle(title);
        }
        // getBoolean defaults to false, so a button appears only when its flag was set to true.
        if (args.getBoolean("keyShowPositiveButton")) {
            builder.setPositiveButton(args.getString("keyPositiveButtonText"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveButtonClicked();
                    }
                }
            });
        }
        if (args.getBoolean("keyShowNegativeButton")) {
            builder.setNegativeButton(args.getString("keyNegativeButtonText"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeButtonClicked();
                    }
                }
            });
        }
        // Set on the fragment rather than the builder, because DialogFragment controls cancelling
        // by back press or outside touch; it defaults to true when the key is absent.
        setCancelable(args.getBoolean("keyCancelable", true));
        return builder.create();
    }
}
