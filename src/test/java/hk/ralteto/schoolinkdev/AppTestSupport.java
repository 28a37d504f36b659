package hk.ralteto.schoolinkdev;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;

/**
 * What the app's job tests share: the school server replacement on a free loopback port, the
 * settings that point the app at it, MainActivity started from the manifest, and a login through
 * the login page.
 */
public class AppTestSupport {
    public SchoolServer server;
    public ActivityController<MainActivity> controller;

    /** Starts the server replacement and points the app's settings at it. */
    public AppTestSupport() throws Exception {
        server = SchoolServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("apiBaseUrl", server.getBaseUrl())
                .putString("oauthBaseUrl", server.getBaseUrl())
                .commit();
    }

    /** Starts MainActivity the way the launcher does and waits for its first screen. */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Lets the server's replies and the main looper's work run for a while. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Types the user name and password into the login page and presses Login. */
    public void login(String userName, String password) {
        Activity activity = controller.get();
        ((EditText) activity.findViewById(R.id.username)).setText(userName);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        settle();
        settle();
    }

    /**
     * Opens the side menu, taps the item showing this title and closes the drawer at once (no
     * drawer animation runs here); the app's drawer listener then shows the chosen screen.
     */
    public void tapSideMenu(String title) {
        MainActivity activity = controller.get();
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false);
        settle();
        tapListItem(activity.mFrag.getListView(), title);
        activity.mDrawerLayout.closeDrawer(GravityCompat.START, false);
        settle();
    }

    /** Taps the first row of a list whose view shows this text. */
    public static void tapListItem(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (texts(item).contains(text)) {
                list.performItemClick(item, i, i);
                break;
            }
        }
        settle();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog shown last. */
    public static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** The texts of the dialog shown last. */
    public static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }
}
