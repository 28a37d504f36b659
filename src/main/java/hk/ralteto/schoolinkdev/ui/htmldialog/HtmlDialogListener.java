package hk.ralteto.schoolinkdev.ui.htmldialog;

/**
 * Told which button of an HtmlDialogFragment was pressed; both default to doing nothing.
 */
public interface HtmlDialogListener {

    /**
     * Both have empty bodies, so an implementer overrides only the button it cares about.
     */
    default void onPositiveButtonClicked() {
    }

    default void onNegativeButtonClicked() {
    }
}
