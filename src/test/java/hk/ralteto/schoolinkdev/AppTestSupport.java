package hk.ralteto.schoolinkdev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import schoolserver.SchoolServer;

/**
 * What the app's job tests share: the school server replacement on a free loopback port, the
 * settings that point the app at it, MainActivity started from the manifest, and a login through
 * the login page.
 */
public class AppTestSupport {
    public SchoolServer server;
    public ActivityController<MainActivity> controller;
    /** The services running, one per class, as the system keeps them (see runServices). */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The MQTT broker of startBroker, if started. */
    public Server broker;

    /** Starts the server replacement and points the app's settings at it. */
    public AppTestSupport() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl carries the port chosen.
        server = SchoolServer.start(0);
        // commit writes synchronously, so the URLs are in place before MainActivity first reads
        // them.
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

    /** Starts MainActivity for a school that lands on the message list (MainFragment). */
    public MainActivity startOnTheMessageList() {
        JsonObject customer = server.state("customer").getAsJsonObject();
        customer.getAsJsonObject("customerSetting").addProperty("landingPageType", 0);
        server.setState("customer", customer);
        return start();
    }

    /** Lets the server's replies and the main looper's work run for a while. */
    public static void settle() {
        // 30 rounds of 50 ms give about 1.5 s of real time for replies from the server's threads
        // to post to the main looper.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs whatever the last sleep let arrive.
        ShadowLooper.idleMainLooper();
    }

    /** Types the user name and password into the login page and presses Login. */
    public void login(String userName, String password) {
        Activity activity = controller.get();
        ((EditText) activity.findViewById(R.id.username)).setText(userName);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        settle();
        // A second settle gives the fetches that follow the login reply time to finish as well.
        settle();
    }

    /**
     * Opens the side menu, taps the item showing this title and closes the drawer at once (no
     * drawer animation runs here); the app's drawer listener then shows the chosen screen.
     */
    public void tapSideMenu(String title) {
        MainActivity activity = controller.get();
        // false skips the animation, so the drawer is open at once and its list is built before
        // the tap.
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false);
        settle();
        // The chosen screen is shown by the drawer listener on close, so the tap alone changes
        // nothing.
        tapListItem(activity.mFrag.getListView(), title);
        activity.mDrawerLayout.closeDrawer(GravityCompat.START, false);
        settle();
    }

    /** Taps the first row of a list (or grid, such as the home menu) whose view shows this text. */
    public static void tapListItem(AbsListView list, String text) {
        // getView builds every row fresh, so rows off screen are found too. If no row matches,
        // nothing is tapped and no error is raised.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (texts(item).contains(text)) {
                // The position is passed as the row id as well.
                list.performItemClick(item, i, i);
                break;
            }
        }
        settle();
    }

    /**
     * Taps the first view under root that shows this text (a button, radio button, check box...),
     * or the clickable row around a plain text.
     */
    public static boolean tapView(View root, String text) {
        // Only the whole text counts, not a part of it.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View target = root;
            // Walks up to the nearest clickable ancestor. If there is none, the topmost view
            // reached is clicked.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            settle();
            return true;
        }
        // Depth first, with children in order, so the first match in layout order is tapped.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapView(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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

    /** The screen the activity shows now. */
    public Fragment content() {
        return controller.get().getContent();
    }

    /** Taps the home menu item with this title and gives the screen it opens. */
    public Fragment tapHomeMenu(String title) {
        // Throws ClassCastException unless the home menu is the current screen.
        tapListItem(((AppMenuFragment) content()).gridView, title);
        return content();
    }

    /** The texts of every row an adapter view's adapter makes, laid out on screen or not. */
    public static List<String> rowTexts(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    /** The view of the tappable row whose first text is this title (form rows take taps on these views). */
    public static View formRow(AdapterView<?> list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = texts(row);
            // Both the first text and a click listener are needed, so a row that shows the title
            // only as a later value is skipped.
            if (!texts.isEmpty() && texts.get(0).equals(title) && row.hasOnClickListeners()) {
                return row;
            }
        }
        throw new AssertionError("No row " + title + " in " + rowTexts(list));
    }

    /** Picks the item with this label in the list dialog shown last. */
    public static void choose(String label) {
        ShadowAlertDialog dialog = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        for (int i = 0; i < dialog.getItems().length; i++) {
            if (dialog.getItems()[i].toString().equals(label)) {
                dialog.clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("No item " + label);
    }

    /** Answers the image picker the app opened last (gallery or camera) with this file. */
    public void answerPicker(File image) {
        ShadowActivity shadow = Shadows.shadowOf(controller.get());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        settle();
    }

    /**
     * Runs the services the app asked to start or stop, as the system does: a service is created
     * once and each start goes to its onStartCommand; a stop, or a stopSelf, destroys it. Repeats
     * while that work starts more.
     */
    public void runServices() {
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // At most 10 rounds. Starts still being requested after that are left unrun, with no
        // error.
        for (int round = 1; round <= 10; round++) {
            settle();
            // Stops are handled before starts in each round, so a service that is stopped and then
            // started again gets a new instance.
            for (Intent stop = shadow.getNextStoppedService(); stop != null; stop = shadow.getNextStoppedService()) {
                ServiceController<? extends Service> c = services.remove(stop.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                }
            }
            // Iterates over a copy because entries are removed inside the loop.
            for (String name : new ArrayList<>(services.keySet())) {
                if (Shadows.shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                }
            }
            Intent start = shadow.getNextStartedService();
            // Returns only when a round finds no new start. Stops requested by the last starts are
            // caught at the top of the next round.
            if (start == null) {
                return;
            }
            for (; start != null; start = shadow.getNextStartedService()) {
                String name = start.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    try {
                        // The service is built from its intent's class name and created once;
                        // later starts reuse the same controller.
                        c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, c);
                }
                // The start id is the round number, so starts of a service within one round share
                // an id.
                c.withIntent(start).startCommand(0, round);
            }
        }
    }

    /**
     * Starts an MQTT broker on a free loopback port and points the app's "mqttServerUri" setting
     * and the server replacement's chat publishing at it.
     */
    public String startBroker() throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        // Port 0 lets the system pick a free port; getPort reads the one chosen.
        config.setProperty("port", "0");
        // No websocket listener and no persistence, and anonymous clients are allowed, so the app
        // connects without credentials.
        config.setProperty("websocket_port", "disabled");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("allow_anonymous", "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(config));
        String uri = "tcp://127.0.0.1:" + broker.getPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mqttServerUri", uri).commit();
        // The server then publishes new chat messages to this same broker.
        server.setBroker(uri);
        return uri;
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Views that are hidden or gone are skipped together with everything under them, and empty
        // texts are never added.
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
            // Runs the lifecycle in order. controller is null when no test started the activity.
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        // The broker is stopped before the server that publishes to it.
        if (broker != null) {
            broker.stopServer();
        }
        server.stop();
    }
}
