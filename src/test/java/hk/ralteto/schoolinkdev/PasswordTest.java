/*
 * Tests the password screens: the password gate in front of a protected message type, changing the
 * password from Settings, and the forget-password and technical-support enquiry forms. Each test
 * starts MainActivity on the landing screen it needs, fills form fields, presses buttons, waits
 * with settle, and then reads the dialogs the app showed through dialogTexts as well as the test
 * server's stored users and enquiries. send and submit wrap the form steps: send fills all three
 * change-password fields and presses send. submit presses the form's button and then confirms the
 * dialog that follows, so every enquiry needs both clicks. passwordHash scans the server's users
 * for one ID.
 */
package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.SettingsFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the message-type password gate, changing the password, the forget-password and support forms. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    AppTestSupport app;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Only builds the support object; each test picks start or startOnTheMessageList itself.
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Opening a type behind the password asks for it; a wrong one keeps asking, the right one is kept. */
    @Test
    public void messageTypePasswordGate() {
        // the school lands on the messages screen, where the teacher's types are listed
        activity = app.startOnTheMessageList();
        // Logged in on the message-list landing screen, where MainFragment lists the teacher's
        // message types.
        app.login("teacher1", "teacher123");
        MainFragment main = (MainFragment) activity.mContent;
        // Surveys is the protected type, so tapping it opens the password dialog instead of the
        // message list.
        AppTestSupport.tapListItem(((MainFragment.MessageTypesFragment) main.pageAdapter.fragments.get(0)).listView, "Surveys");

        Dialog gate = ShadowDialog.getLatestDialog();
        EditText password = gate.findViewById(R.id.password);
        password.setText("wrong");
        gate.findViewById(R.id.confirmButton).performClick();
        AppTestSupport.settle();
        // A wrong password keeps the dialog open and shows the failure text inside it, not in a
        // separate dialog.
        assertTrue(gate.isShowing());
        assertEquals(activity.getString(R.string.change_password_failed_message), ((TextView) gate.findViewById(R.id.resultMessage)).getText().toString());

        password.setText("teacher123");
        gate.findViewById(R.id.confirmButton).performClick();
        AppTestSupport.settle();
        assertFalse(gate.isShowing());
        // The accepted password is kept encoded under messagePassword in shared preferences, so
        // the check compares it with APIHelper.encodePassword of the same text.
        assertEquals(APIHelper.encodePassword("teacher123"), PreferenceHelper.getSharedPreferences(activity).getString("messagePassword", null));
    }

    /** The same type opened from the home menu asks too; cancelling goes back to the landing screen. */
    @Test
    public void messageTypePasswordGateFromTheHomeMenu() {
        activity = app.start();
        app.login("teacher1", "teacher123");
        // Reaches the same protected type through the home menu, where the gate must appear as
        // well.
        app.tapHomeMenu("Surveys");
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());

        gate.findViewById(R.id.cancel).performClick();
        AppTestSupport.settle();
        assertFalse(gate.isShowing());
        // Cancelling returns to the home menu, the landing screen that start uses.
        assertTrue(app.content() instanceof AppMenuFragment);
    }

    /** Settings > change password: the app's own mismatch check, the server's refusal, then the change. */
    @Test
    public void changePasswordFromSettings() {
        activity = app.start();
        app.login("parent1", "parent123");
        app.tapSideMenu(activity.getString(R.string.menu_settings));
        AppTestSupport.tapListItem(((SettingsFragment) activity.mContent).listView, activity.getString(R.string.setting_account_change_password));
        ChangePasswordFragment form = (ChangePasswordFragment) activity.mContent;

        // New and confirm differ, so the app's own check shows the mismatch message before
        // anything is sent.
        send(form, "parent123", "new123", "new124");
        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.change_password_confirm_password_mismatch)));
        // A wrong current password is refused by the server, which shows the failed message.
        send(form, "wrong", "new123", "new123");
        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.change_password_failed_message)));
        // After both failures the server still holds the hash of the old password for user 101,
        // parent1.
        assertEquals(APIHelper.encodePassword("parent123"), passwordHash(101));

        send(form, "parent123", "new123", "new123");
        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.change_password_sucess_message)));
        // The neutral button dismisses the success dialog, and the app then goes back to Settings.
        AppTestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(APIHelper.encodePassword("new123"), passwordHash(101));
        // Reads the fragment in frame_content directly, to check the screen the fragment manager
        // actually shows.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof SettingsFragment);
    }

    /** Forget password from the login page: the field check, the server refusing an empty form, then the enquiry. */
    @Test
    public void forgetPasswordForm() {
        activity = app.start();
        ((LoginFragment) activity.mContent).forgetPasswordButton.performClick();
        AppTestSupport.settle();
        ForgetPasswordFragment form = (ForgetPasswordFragment) activity.mContent;
        // Moving focus from the user name field to the parent name field makes the user name lose
        // focus, which is what triggers the required-field error on the empty field.
        form.usernameLayout.getEditText().requestFocus();
        form.parentNameLayout.getEditText().requestFocus();
        assertEquals(activity.getString(R.string.contact_form_error_required), form.usernameLayout.getError().toString());

        // Every field is empty here; the app still sends, and the server's refusal is shown as the
        // error message.
        submit(form);
        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.contact_form_error_message)));
        AppTestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        form.usernameLayout.getEditText().setText("parent1");
        submit(form);
        assertTrue(AppTestSupport.dialogTexts().contains(activity.getString(R.string.contact_form_success_message_email)));
        AppTestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        // A successful enquiry returns to the login page once its dialog is dismissed.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof LoginFragment);
        // Index 0 is expected to be this submission, the one that succeeded.
        JsonObject enquiry = app.server.state("enquiries").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("forgetPassword", enquiry.get("enquiryType").getAsString());
        assertEquals("parent1", enquiry.get("username").getAsString());
    }

    /** Technical support from the login page: the question reaches the school. */
    @Test
    public void technicalSupportForm() {
        activity = app.start();
        ((LoginFragment) activity.mContent).technicalSupportButton.performClick();
        AppTestSupport.settle();
        TechnicalSupportFragment form = (TechnicalSupportFragment) activity.mContent;
        form.parentEmailLayout.getEditText().setText("parent1@demoschool.example");
        form.technicalSupportLayout.getEditText().setText("Messages do not open");
        // submit accepts this form, so TechnicalSupportFragment must be a subclass of
        // ForgetPasswordFragment.
        submit(form);

        JsonObject enquiry = app.server.state("enquiries").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("technical", enquiry.get("enquiryType").getAsString());
        assertEquals("Messages do not open", enquiry.get("technicalSupport").getAsString());
    }

    /**
     * Settles once after the click; any dialog raised is left open for the caller to read and
     * dismiss.
     */
    static void send(ChangePasswordFragment form, String current, String next, String confirm) {
        form.currentPasswordField.setText(current);
        form.newPasswordField.setText(next);
        form.confirmPasswordField.setText(confirm);
        form.sendButton.performClick();
        AppTestSupport.settle();
    }

    /**
     * Presses the form's button, settles, then confirms the dialog that follows with its positive
     * button, which sends the enquiry to the server.
     */
    static void submit(ForgetPasswordFragment form) {
        form.submitButton.performClick();
        AppTestSupport.settle();
        AppTestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Linear search of the server's users by userID; with no match it returns null, so the
     * equality checks fail instead of throwing.
     */
    String passwordHash(int userID) {
        for (JsonElement user : app.server.state("users").getAsJsonArray()) {
            if (user.getAsJsonObject().get("userID").getAsInt() == userID) {
                return user.getAsJsonObject().get("passwordHash").getAsString();
            }
        }
        return null;
    }
}
