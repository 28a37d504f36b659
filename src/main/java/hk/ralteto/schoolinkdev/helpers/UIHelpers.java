package hk.ralteto.schoolinkdev.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import support.common.callback.notifier.CallbackNotifier;

import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 *  This class is a helper class to store some particular required methods
 */
public class UIHelpers {

    /**
     * Changes the visibility of a view to hidden (not visible).
     *
     * @param view The view that changes its visibility.
     */
    public static void hideView(View view) {
        // GONE also removes the view from layout, so siblings reflow into its space; use INVISIBLE
        // to keep the space.
        view.setVisibility(View.GONE);
    }

    /**
     * A recursive method that hides every descendant view of the view group
     * whose tag equals the given value.
     *
     * @param viewGroup The view group that holds all the views that are going to be changed.
     * @param tagValue  The tag value that marks the views that are going to be changed.
     */
    public static void hideViewsByTag(ViewGroup viewGroup, String tagValue) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                // Children are searched before the tag check, so a matching group is hidden along
                // with any matching descendants inside it. The root group itself is never tested.
                hideViewsByTag((ViewGroup) view, tagValue);
            }
            Object tag = view.getTag();
            // Tags are matched with equals on the tag object, so only views tagged with an equal
            // String match; a view with no tag is skipped.
            if (tag != null && tag.equals(tagValue)) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the view.
     *
     * @param view The view that needs to changes its visibility.
     */
    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * A recursive method that shows every descendant view of the view group
     * whose tag equals the given value.
     *
     * @param viewGroup The view group that holds all the views that are going to be changed.
     * @param tagValue  The tag value that marks the views that are going to be changed.
     */
    public static void showViewsByTag(ViewGroup viewGroup, String tagValue) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                // Recursion goes below every nested group, so a matching child shows even when an
                // ancestor stays GONE and therefore remains unseen on screen.
                showViewsByTag((ViewGroup) view, tagValue);
            }
            Object tag = view.getTag();
            if (tag != null && tag.equals(tagValue)) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A recursive method that changes the background color of every
     * descendant view of the view group whose tag equals the given value.
     *
     * @param viewGroup The view group that holds all the views that are going to be changed.
     * @param tagValue  The tag value that marks the views that are going to be changed.
     * @param color     The new color that is going to be applied to the views.
     */
    public static void setViewsBackgroundByTag(ViewGroup viewGroup, String tagValue, int color) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                // The walk is depth first with no early exit, so every matching view at any depth
                // receives the color.
                setViewsBackgroundByTag((ViewGroup) view, tagValue, color);
            }
            Object tag = view.getTag();
            if (tag != null && tag.equals(tagValue)) {
                view.setBackgroundColor(color);
            }
        }
    }

    /**
     * Shows a dialog pop up.
     * 
     * @param activity The activity context that the pop up should be displayed on.
     * @param title The int resource id referencing to title
     * @param message The int resource id referencing to message
     * @param onOk The runnable is going to run when the ok button is pressed.
     */
    public static void showMessageDialog(final Activity activity, final int title, final int message, final Runnable onOk) {
        // A null activity makes this a silent no-op, and onOk is then never run.
        if (activity == null) {
            return;
        }
        // The dialog is posted to the UI thread, so this can be called from network callbacks; it
        // returns before the dialog appears.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before onOk runs, so onOk may open another
                        // dialog without stacking on this one.
                        dialog.dismiss();
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                });
                // Not cancelable, so back or an outside tap cannot close it; the OK button is the
                // only way out and onOk always runs on dismissal.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            }
        });
    }

    /**
     * Shows a dialog pop up.
     *
     * @param activity The activity context that the pop up should be displayed on.
     * @param title The string title that will be displayed on the dialog.
     * @param message The string message that will be displayed on the dialog.
     * @param onOk The runnable is going to run when the ok button is pressed.
     */
    public static void showMessageDialog(final Activity activity, final String title, final String message, final Runnable onOk) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                });
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            }
        });
    }

    /**
     * Shows an interactive dialog pop up.
     *
     * @param activity The activity context that the pop up should be displayed on.
     * @param title The int resource id referencing to title
     * @param message   The int resource id referencing to message
     * @param onConfirm If the confirm button is pressed.
     */
    public static void showConfirmDialog(Activity activity, final int title, final int message, Runnable onConfirm) {
        // Passes a null onCancel, so Cancel only closes the dialog.
        showConfirmDialog(activity, title, message, onConfirm, null);
    }

    /**
     * Shows an interactive dialog pop up.
     *
     * @param activity The activity context that the pop up should be displayed on.
     * @param title The int resource id referencing to title
     * @param message The int resource id referencing to message
     * @param onConfirm If the confirm button is pressed.
     * @param onCancel If the cancel button is pressed.
     */
    public static void showConfirmDialog(final Activity activity, final int title, final int message, final Runnable onConfirm, final Runnable onCancel) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                });
                // With cancel disabled, exactly one of onConfirm or onCancel runs for each dialog
                // shown.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            }
        });
    }

    /**
     * Shows an interactive dialog pop up.
     *
     * @param activity The activity context that the pop up should be displayed on.
     * @param title The string title that will be displayed on the dialog.
     * @param message The string message that will be displayed on the dialog.
     * @param onConfirm If the confirm button is pressed.
     */
    public static void showConfirmDialog(Activity activity, final String title, final String message, Runnable onConfirm) {
        showConfirmDialog(activity, title, message, onConfirm, null);
    }

    /**
     * Shows an interactive dialog pop up.
     *
     * @param activity The activity context that the pop up should be displayed on.
     * @param title The string title that will be displayed on the dialog.
     * @param message The string message that will be displayed on the dialog.
     * @param onConfirm If the confirm button is pressed.
     * @param onCancel If the cancel button is pressed.
     */
    public static void showConfirmDialog(final Activity activity, final String title, final String message, final Runnable onConfirm, final Runnable onCancel) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                });
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            }
        });
    }

    /**
     * Shows a message dialog with error message
     * 
     * @param activity The activity the message dialog should be displayed on.
     * @param onOk Run when the ok button is pressed.
     * 
     */
    public static void showNetworkErrorDialog(final Activity activity, final Runnable onOk) {
        showMessageDialog(activity, R.string.network_error_title, R.string.network_error_message, onOk);
    }

    /**
     * Shows a dialog that asks the user if want to retry.
     *
     * @param activity The activity the message dialog should be displayed on.
     * @param onConfirm If the confirm button is pressed.
     * @param onCancel If the cancel button is pressed.
     */
    public static void showNetworkRetryDialog(Activity activity, Runnable onConfirm, Runnable onCancel) {
        showConfirmDialog(activity, R.string.network_retry_title, R.string.network_retry_message, onConfirm, onCancel);
    }
    
    /**
     * Interface anything that confirms the password
     */
    public interface ConfirmPasswordInterface extends Runnable{
        void onPasswordConfirmed(EditText passwordInput);
    }
    
    /**
     * Interface anything that confirms the password for the message list tab
     */
    public interface MessageListTabInputPasswordInterface extends Runnable {
        void onValidated(JsonElement jsonElement);

        void onCancel(Dialog dialog);
    }
    
    /**
     * Shows a dialog with one edit text view.
     * 
     * @param activity The activity the dialog should be displayed on.
     * @param title The int resource ID referencing the message displays on the title bar of the dialog
     * @param hint The hint message of the edittext.
     * @param listener The ConfirmPasswordInterface object, looks like an runnable.
     */
    public static void showPasswordConfirmDialog(final Activity activity, final int title, final int hint, final ConfirmPasswordInterface listener) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @SuppressLint("InflateParams")
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                alertDialogBuilder.setTitle(title);

                View dialogLayout = activity.getLayoutInflater().inflate(R.layout.ui_dialog_password, null);

                final EditText passwordInput = (EditText) dialogLayout.findViewById(R.id.password);
                // findViewById gives null if ui_dialog_password has no R.id.password view, and
                // setHint would then throw.
                passwordInput.setHint(hint);
                alertDialogBuilder.setView(dialogLayout);

                alertDialogBuilder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            // The EditText itself is passed, not its text, so the listener reads
                            // the value after the dialog is dismissed.
                            listener.onPasswordConfirmed(passwordInput);
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only dismisses; the listener gets no call at all on cancel.
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
            }
        });
    }

    /**
     * Show the dialog with a simple password EditText
     * @param activity The activity context the dialog is displaying on.
     * @param passwordInterface An runnable that will be invoked
     */
    public static void showMessageListTabPasswordInputDialog(final Activity activity, final MessageListTabInputPasswordInterface passwordInterface) {
        if (activity == null) {
            return;
        }

        // The dialog is built by MessagePasswordDialogTask; the validation result comes back later
        // through passwordInterface.
        activity.runOnUiThread(new MessagePasswordDialogTask(activity, passwordInterface));
    }
    
    /**
     * Shows a small toast in the middle of the screen.
     * @param context The context of the toast;
     * @param message A simple string of message that should be displayed on the toast.
     */
    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    /**
     * Shows a small toast in the middle of the screen.
     * @param context The context of the toast;
     * @param message A int resource id that represents a particular message in strings.xml
     */
    public static void showToast(Context context, int message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    /**
     * Converts the DP to PIXEL unit by multiplying with the display density
     * and rounding.
     * 
     * @param context The context of the dp that are going to be converted.
     * @param dp The value in DP
     * @return The value in PIXEL
     */
    public static int dpToPixels(Context context, float dp) {
        Resources r = context.getResources();
        // The 0.5 rounds positive values to the nearest pixel, e.g. 4dp at density 2.625 gives
        // 10.5 + 0.5 = 11 px. Negative values are not rounded symmetrically.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * Converts the SP to PIXEL unit by multiplying with the scaled display
     * density and rounding.
     * 
     * @param context The context of the sp that are going to be converted.
     * @param sp The value in SP
     * @return The value in PIXEL
     */
    public static int spToPixels(Context context, float sp){
        Resources r = context.getResources();
        // scaledDensity also includes the user's font scale, so the result changes with that
        // setting as well as with screen density.
        return (int) (sp * r.getDisplayMetrics().scaledDensity + 0.5f);
    }
    
    /**
     * Wraps the content in an HTML page.
     * 
     * @param content A string that is going to insert inside the HTMLs
     * @return The html file that is valid and ready to be used.
     */
    public static String getHTML(String content)
    {
        // Each "100%" is sent out as written because concat does no formatting.
        // Images get a click handler that navigates to "native:loadImage:" plus the src, which the
        // hosting WebView is expected to intercept.
        return CallbackNotifier.concat("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1'><style type='text/css'>table { width: 100% !important;} p {margin: 0 0 10px; max-width: 100%;} * {word-wrap: break-word; word-break: keep-all;} body { margin: 0px; padding: 0px; line-height: 1.3; } img {max-width: 100%; height: auto;} </style><script src='https://ajax.googleapis.com/ajax/libs/jquery/2.2.0/jquery.min.js'></script></head><body>",
                content,
                "<script>$(document).ready(function(){$('img').click(function(){location.href = 'native:loadImage:' + $(this).attr('src');});});</script></body></html>");
    }
    
    /**
     * Wraps the content in an HTML page with a padded body.
     *
     * @param content A string that is going to insert inside the HTMLs
     * @return The html file that is valid and ready to be used.
     */
    public static String getHTMLWithPadding(String content)
    {
        // Same as getHTML except for the 10px body padding; keep both templates in step.
        return CallbackNotifier.concat("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, initial-scale=1'><style type='text/css'>table { width: 100% !important;} p {margin: 0 0 10px; max-width: 100%;} * {word-wrap: break-word; word-break: keep-all;} body { margin: 0px; padding: 10px; line-height: 1.3; } img {max-width: 100%; height: auto;} </style><script src='https://ajax.googleapis.com/ajax/libs/jquery/2.2.0/jquery.min.js'></script></head><body>",
                content,
                "<script>$(document).ready(function(){$('img').click(function(){location.href = 'native:loadImage:' + $(this).attr('src');});});</script></body></html>");
    }
    
    /**
     * Gets the color seperately in red, green and blue and then applies a bright effect to them.
     * 
     * @param color The color in integer
     * @param adjustment The number how should the color adjusted.
     * @return The color in integer
     */
    public static int getTintColor(int color, int adjustment) {

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Each pass moves every channel a quarter of the way toward 255, e.g. r=100 with
        // adjustment 2 gives 138 then 167. Zero or negative adjustment returns the color
        // unchanged.
        double adj = 0.25;
        for (int i = 0; i < adjustment; i++){
            // The compound += casts the double back to int each pass, truncating, so channels
            // approach 255 but never exceed it.
            r += (255 - r) * adj;
            g += (255 - g) * adj;
            b += (255 - b) * adj;   
        }
        
        return Color.rgb(r, g, b);
    }

    /**
     * Set the top bar style.
     * 
     * This changes the background color of the toolbar and the hamburger
     * button on the left side.
     * 
     * @param activity The activity context that calls this method.
     * @param toolbar The toolbar that is going to be changed.
     * @param toggle The ActionBarDrawerToggle instance that should be changed.
     */
    public static void setToolBarStyle(BaseActionBarActivity activity, Toolbar toolbar, ActionBarDrawerToggle toggle, boolean showTitleBarImage) {
        AppSetting setting;
        
        int topBarColor = getTopBarColor(activity);

        toolbar.setBackgroundColor(topBarColor);

        int topBarTextColor = getTopBarTextColor(activity);

        toolbar.setTitleTextColor(topBarTextColor);

        toggle.getDrawerArrowDrawable().setColor(topBarTextColor);

        setting = AppSetting.defaultSetting();
        
        if (setting != null){
            RelativeLayout container = toolbar.findViewById(R.id.titleBarImageViewContainer);
            if (container != null) {
                // titleBarType is dereferenced without a null check. When image mode is on but
                // titleBarImageFile is null, the container keeps whatever visibility it already
                // had.
                if (showTitleBarImage && setting.titleBarType.equals("image")) {
                    if (setting.titleBarImageFile != null) {
                        container.setVisibility(View.VISIBLE);
                        setToolbarBackgroundImage(container, setting.titleBarImageFile);
                    }
                } else {
                    container.setVisibility(View.GONE);
                }
            }
        }
        
        CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(activity);
        
        if (customerInfo != null) {
            if (customerInfo.appIcon != null && customerInfo.appIcon.length() > 0) {
                setToolbarLogo(toolbar, customerInfo.appIcon);
                // A non-empty customer icon replaces the default logo; the download is
                // asynchronous, so the default logo is never set in this path.
                return;
            }
        }
        
        toolbar.setLogo(R.drawable.toolbar_icon);        
        
    }
    
    /**
     * Downloads the image and turns it to logo.
     * 
     * @param toolbar The toolbar that is holding the logo that needs to be changed
     * @param imageFile The image file to specify what image to load.
     */
    public static void setToolbarLogo(final Toolbar toolbar, String imageFile) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        DisplayImageOptions options = builder.build();
        
        ImageLoader.getInstance().loadImage(APIHttpClient.getAbsoluteUrl(imageFile), options, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The logo is forced to 120x120 px whatever the source size, then inset 4dp on
                // each side.
                loadedImage = Bitmap.createScaledBitmap(loadedImage, 120, 120, false);
                Drawable d = new BitmapDrawable(toolbar.getResources(), loadedImage);
                // Wrapping in a LayerDrawable allows the inset padding around the logo without
                // changing the bitmap.
                LayerDrawable ld = new LayerDrawable (new Drawable[]{d});
                int px = dpToPixels(toolbar.getContext(), 4);
                ld.setLayerInset (0, px, px, px, px);
                toolbar.setLogo(ld);
            }
            @Override
            public void onLoadingStarted(String arg0, View arg1) {
            }
            @Override
            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
            }
            @Override
            public void onLoadingCancelled(String arg0, View arg1) {
            }
        });
    }
    
    /**
     * Download the image and turns it to the background of the relativelayout.
     * 
     * @param container The relative layout that require the background image
     * @param imageFile Imagefile to specifiy the image that is going to be downloaded from the server.
     */
    public static void setToolbarBackgroundImage(final RelativeLayout container, String imageFile) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        DisplayImageOptions options = builder.build();
        
        ImageLoader.getInstance().loadImage(APIHttpClient.getAbsoluteUrl(imageFile), options, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageView imageView = container.findViewById(R.id.titleBarImageView);
                // If the layout has no titleBarImageView this throws inside the loader callback.
                imageView.setImageBitmap(loadedImage);
            }
            @Override
            public void onLoadingStarted(String arg0, View arg1) {
            }
            @Override
            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
            }
            @Override
            public void onLoadingCancelled(String arg0, View arg1) {
            }
        });
    }
    
    /**
     * Get the font color of the top action bar.
     * The method checks if there is a default application settings,
     * if not a default color will be ued.
     * 
     * @param context The context calling this method
     * @return The integer that determines the color.
     */
    public static int getTopBarTextColor(Context context) {
        AppSetting setting;

        setting = AppSetting.defaultSetting();

        if (setting != null) {
            if (setting.titleBarTextColor != null) {
                // This branch returns the parsed setting color; the resource color is used only
                // when the setting or its field is null.
                return getColorFromString(setting.titleBarTextColor);
            }
        }

        return ContextCompat.getColor(context, R.color.actionbar_textcolor);
    }

    /**
     * Get the color of the top action bar.
     * The method checks if there is a default application settings,
     * if not a default color will be ued.
     *
     * @param context The context calling this method
     * @return The integer that determines the color.
     */
  
    public static int getTopBarColor(Context context) {
        AppSetting setting;

        setting = AppSetting.defaultSetting();

        if (setting != null) {
            if (setting.colorTone != null) {
                return getColorFromString(setting.colorTone);
            }
        }

        return ContextCompat.getColor(context, R.color.actionbar_color);
    }

    /**
     * Get the color of the button.
     * The method checks if there is a default application settings,
     * if not a default color will be ued.
     *
     * @param context The context calling this method
     * @return The integer that determines the color.
     */
    public static int getButtonColor(Context context) {
        AppSetting setting;

        setting = AppSetting.defaultSetting();

        if (setting != null) {
            if (setting.buttonColor != null) {
                return getColorFromString(setting.buttonColor);
            }
        }

        // When no button color is set, the action bar color resource is the fallback, so buttons
        // match the bar.
        return ContextCompat.getColor(context, R.color.actionbar_color);
    }

    /**
     * Get the text color of the button.
     * The method checks if there is a default application settings,
     * if not a default color will be ued.
     *
     * @param context The context calling this method
     * @return The integer that determines the color.
     */
    public static int getButtonTextColor(Context context) {
        AppSetting setting;

        setting = AppSetting.defaultSetting();

        if (setting != null) {
            if (setting.buttonTextColor != null) {
                return getColorFromString(setting.buttonTextColor);
            }
        }

        return ContextCompat.getColor(context, R.color.actionbar_textcolor);
    }

    /**
     * Get the color of the arrow button.
     * The method checks if there is a default application settings,
     * if not a default color will be ued.
     *
     * @param context The context calling this method
     * @return The integer that determines the color.
     */
    public static int getArrowColor(Context context) {
        AppSetting setting;

        setting = AppSetting.defaultSetting();

        if (setting != null) {
            if (setting.arrowColor != null) {
                return getColorFromString(setting.arrowColor);
            }
        }

        return ContextCompat.getColor(context, R.color.actionbar_color);
    }

    /**
     * Gets the color in int from the hex-code string.
     * 
     * @return color in int
     */
    public static int getColorFromString(String hexColor) {
        int color = -1;

        if (hexColor != null) {
            // Every '#' is stripped, so "#FF0000" parses as "FF0000".
            hexColor = hexColor.replace("#", "");
            // Subtracting 0x1000000 sets the alpha byte to FF for a six-digit RGB, e.g. "FF0000"
            // becomes 0xFFFF0000. An eight-digit ARGB value overflows parseInt and throws
            // NumberFormatException, as do non-hex strings. Null returns -1, which is opaque
            // white.
            color = Integer.parseInt(hexColor, 16) - 16777216;
        }

        return color;
    }

    /**
     * Set the drawable style of the button.
     *
     * Apply the text color and background color
     * to a button.
     */
    public static void setButtonStyle(Button button, Context context) {
        button.setBackgroundColor(UIHelpers.getButtonColor(context));
        button.setTextColor(getButtonTextColor(context));
    }

    /**
     * Sets the drawable style of the arrow
     *
     * Apply the color and tone
     * to a arrow button.
     */
    public static void setArrowStyle(ImageView image, Context context) {
        // MULTIPLY darkens toward the tint, so a white arrow takes the exact arrow color.
        image.setColorFilter(getArrowColor(context), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Sets the keyboard invisible.
     */
    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = ((InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Sets the background for the application.
     */
    public static void setAppBackground(Activity activity, final View view) {
        final AppCompatImageView backgroundImageView = activity
                .findViewById(R.id.backgroundImageView);
        final AppSetting setting = AppSetting.defaultSetting();
        if (setting != null) {
            if (setting.customAppBackground) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.cacheInMemory(false);
                builder.cacheOnDisk(true);
                builder.considerExifParams(true);
                DisplayImageOptions options = builder.build();

                ImageLoader.getInstance().loadImage(APIHttpClient.getAbsoluteUrl(setting.appBackgroundFile), options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String uri, View v, Bitmap bitmap) {
                        backgroundImageView.setImageBitmap(bitmap);
                        // The view's own background is cleared only once the image has loaded, so
                        // a failed load leaves the original background in place.
                        ViewCompat.setBackground(view, null);
                    }

                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }

        }
    }

    /**
     * Toggles fullscreen mode.
     *
     * When enabled, hides the action bar and makes the window fullscreen;
     * otherwise shows the action bar and leaves fullscreen.
     */
    public static void toggleFullscreen(boolean enabled, AppCompatActivity activity) {
        if (activity != null) {
            if (enabled) {
                // getSupportActionBar may be null for activities without an action bar, and this
                // would then throw.
                activity.getSupportActionBar().hide();
                // FORCE_NOT_FULLSCREEN is cleared first because it would override FLAG_FULLSCREEN.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                View decorView = activity.getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                decorView.setSystemUiVisibility(uiOptions);
            } else {
                activity.getSupportActionBar().show();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // LAYOUT_IN_SCREEN is added on exit but never cleared when entering fullscreen
                // again, so it stays set once toggled off.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

                View decorView = activity.getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    /**
     * Updates the unread badges of the tabs.
     */
    public static void updateTabBadges(Activity activity) {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;

            if (mainActivity.tabsEnabledForCustomer()) {
                // Tab indices are fixed: 0 holds messages and 1 holds chat; the tab order must
                // match.
                mainActivity.setTabBadge(0, Messages.countAllUnreadMessages());
                mainActivity.setTabBadge(1, ChatMessages.countAllUnread());
                mainActivity.refreshTabs();
            }
        }
    }
}
