/*
 * Runs the login screen for the app. onViewCreated binds the views, and onActivityCreated then
 * styles the page from the stored default customer, sets up Google sign-in and builds the startup
 * page buttons. The password, Google and guest paths each post to a login endpoint and meet in
 * checkLoginStatus. From there control passes through device registration, getAppMenuItems and
 * getMessageTypes, and getMessageTypes picks the next fragment. The failure paths reset the shared
 * selectedCustomer, the login-type flags, the enabled state of the buttons and the progress
 * indicator before the user can try again.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.internal.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.AppManager.CompletionCallback;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Every registered click goes through the single onClick, which dispatches on the view ID.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Bundle key under which a page ID is passed to StartupPageListFragment; StartupPageFragment
	 * receives its page ID under the literal "pageID" instead.
	 */
	private static final String STARTUP_PAGE_ID = "parentPageID";
	/**
	 * newInstance stores the customer under this key, but onActivityCreated takes selectedCustomer
	 * from CustomerInfo.getDefaultCustomer, not from the arguments.
	 */
	private static final String CUSTOMER_INFO_KEY = "selectedCustomer";

	/**
	 * Created in the constructor because activity result launchers have to be registered before
	 * the fragment is created; onClick launches it for the Google button.
	 */
	public ActivityResultLauncher<Intent> googleSignInResultLauncher;

	public LinearLayout startupPageButtons;

	public ImageView schoolLogo;
	public ImageButton ralteToLogo;
	public TextView loginTitle;
	public EditText username, password;
	public Button loginButton,
				   guestLoginButton,
				   googleLogInButton,
				   forgetPasswordButton,
				   technicalSupportButton,
				   aboutButton;
	public TextView retypeDomain;
	public View mainView;
	public ScrollView scrollView;

	/**
	 * Stays null unless setupCustomerSelect runs, and normalLogin treats a non-null value as
	 * meaning a school has to be chosen.
	 */
	public Spinner selectCustomer = null;
	/**
	 * Backs the spinner with an offset of one: spinner position p maps to customerList.get(p - 1),
	 * because position 0 is the prompt.
	 */
	public List<CustomerInfo> customerList = new ArrayList<>();

	/**
	 * Set in onActivityCreated and read by the click handlers, by the routing in getMessageTypes
	 * and when login fails; the local variable of the same name in normalLogin does not change it.
	 */
	public CustomerInfo selectedCustomer;
	public GoogleSignInClient mGoogleApiClient;
	/**
	 * Set true once Google sign-in succeeds and reset by the failure paths; while true, a login
	 * response is followed by a Google sign-out and the forced change-password screen is skipped.
	 */
	public boolean isGoogleLogin = false;
	/**
	 * Read with isGoogleLogin to skip the forced change-password screen, and reset to false on the
	 * failure paths.
	 */
	public boolean isFacebookLogin = false;


	public LoginFragment() {
		super();

		googleSignInResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Any result code other than RESULT_OK, such as a cancelled sign-in, is
					// ignored, so the button state and flags stay as they were.
					if(result.getResultCode() == Activity.RESULT_OK) {
						GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(result.getData());
						handleSignInResult(signInResult);
					}
				}
		);
	}
	/**
	 * A null result re-enables the Google button and clears the flag. On success the button is
	 * disabled, progress is shown and the account's ID token is posted to the Google login
	 * endpoint through login(). Otherwise the status code is logged and the client is signed out.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
		if (result == null)
		{
			googleLogInButton.setEnabled(true);
			isGoogleLogin = false;
			return;
		}

		Log.d("SchooLinkLog", "handleSignInResult:" + result.isSuccess());
		if (result.isSuccess()) // OK
		{
			GoogleSignInAccount acct = result.getSignInAccount();
			googleLogInButton.setEnabled(false);
			isGoogleLogin = true;
			showProgress();

			String tokenId = acct.getIdToken();
			Map<String, String> params = new WeakHashMap<String, String>();
			params.put("idToken", tokenId);

			login("/api/googleLogin", params);
		}
		else
		{
			Log.d("SchooLinkLog", "handleSignInResult:" + result.getStatus().getStatusCode());
			// Sign out
			mGoogleApiClient.signOut();
		}
	}

	public static LoginFragment newInstance(CustomerInfo customerInfo) {
		Bundle args = new Bundle();
		args.putSerializable(CUSTOMER_INFO_KEY, customerInfo);

		LoginFragment fragment = new LoginFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Sets the screen name on the analytics tracker, so later hits from this screen are
		// recorded under "Login".
		tracker.set("&cd", "Login");

		// Configure Google sign-in with the web client ID
		GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		// The sign-in result carries an ID token for this web client ID, and handleSignInResult
		// sends that token to the server.
		String serverClientId = getString(R.string.default_web_client_id);
		// Requesting the id token fails if a different server client id was already set on this
		// builder.
		gsoBuilder.requestIdToken(serverClientId);
		gsoBuilder.requestEmail();
		GoogleSignInOptions gso = gsoBuilder.build();
		// Client for Google sign-in with the options above
		Preconditions.checkNotNull(gso);
		// Only created here, so the Google paths in onClick, handleSignInResult and login depend
		// on onActivityCreated having run first.
		mGoogleApiClient = new GoogleSignInClient(getActivity(), gso);

		// Click listeners
		loginButton.setOnClickListener(this);
		googleLogInButton.setOnClickListener(this);
		forgetPasswordButton.setOnClickListener(this);
		technicalSupportButton.setOnClickListener(this);
		guestLoginButton.setOnClickListener(this);

		// All the styling below needs a default customer; when it is null, only the retype-domain
		// check and the startup page fetch run.
		selectedCustomer = CustomerInfo.getDefaultCustomer(getActivity());
		if (selectedCustomer != null)
		{
			setTitle(selectedCustomer.getName());

			// With more than one related customer, a school spinner is shown and the title becomes
			// the app name instead of the school name.
			customerList = CustomerInfo.getCustomerList(selectedCustomer.customerID);
			// Multiple schools select
			if (customerList.size() > 1)
				setupCustomerSelect();

			// School Logo
			if (selectedCustomer.customerLogo != null && !selectedCustomer.customerLogo.isEmpty()) {
				// The logo is loaded only when the customer has a non-empty logo path; it is
				// cached in memory and on disk, and EXIF orientation is applied.
				ImageLoader loader = ImageLoader.getInstance();
				String logoUrl = CloudFrontHelper.getResourceUrl(getActivity(), selectedCustomer.customerLogo);
				DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
				optionsBuilder.cacheInMemory(true);
				optionsBuilder.cacheOnDisk(true);
				optionsBuilder.considerExifParams(true);
				loader.displayImage(
						logoUrl,
						schoolLogo,
						optionsBuilder.build()
				);
			}

			// Logo/button visibility
			if (!selectedCustomer.showRalteToLogo)
			{
				ralteToLogo.setVisibility(View.GONE);
			}
			else
			{
				ralteToLogo.setOnClickListener(this);
			}

			if (!selectedCustomer.showAboutButtonInApp)
			{
				aboutButton.setVisibility(View.GONE);
			}
			else
			{
				aboutButton.setOnClickListener(this);
			}

			// Basic title setup
			if (customerList.size() > 1)
				loginTitle.setText(selectedCustomer.getAppName());
			else
				loginTitle.setText(selectedCustomer.getName());

			// Setup background colour
			scrollView.setBackgroundColor(UIHelpers.getColorFromString(selectedCustomer.loginPageColor));

			// Allow/disallow Password Options
			if (selectedCustomer.allowResetPassword)
				forgetPasswordButton.setVisibility(View.VISIBLE);
			// allowResetPassword and allowForgetPassword both reveal the forgot-password button;
			// onClick then opens the forget screen if allowed and otherwise the reset screen.
			if (selectedCustomer.allowForgetPassword)
			{
				forgetPasswordButton.setVisibility(View.VISIBLE);
				technicalSupportButton.setVisibility(View.VISIBLE);
			}
			if (selectedCustomer.allowGuestLogin)
			{
				guestLoginButton.setVisibility(View.VISIBLE);

				// skipLoginPage only has an effect together with guest login: the whole view is
				// hidden and the guest login starts at once, without a tap.
				if (selectedCustomer.skipLoginPage)
				{
					mainView.setVisibility(View.INVISIBLE);
					guestLogin();
				}
			}
			if (selectedCustomer.allowGoogleLogin)
				googleLogInButton.setVisibility(View.VISIBLE);
		}

		// Allow retype domain
		if (CustomerInfo.getFirstCustomer().loginPageType == 3)
		{
			retypeDomain.setVisibility(View.VISIBLE);
			retypeDomain.setOnClickListener(this);
		}
		else
		{
			retypeDomain.setVisibility(View.GONE);
		}

		// Whether the fetch succeeds or fails, the buttons are rebuilt from the local StartupPage
		// store, so a failed fetch still shows any pages stored earlier. Both callbacks move to
		// the UI thread before touching views.
		APIHttpClient.getJsonObject("/api/getStartupPages", new AppManager.StartupPagesCallback(new CompletionCallback()
		{
			@Override
			public void onSuccess()
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						setupStartupPageButtons();
					}
				});
			}

			@Override
			public void onFailure()
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						setupStartupPageButtons();
					}
				});
			}
		}));
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	// for guest login
	public void guestLogin()
	{
		// Posts only the device type. If the request throws, the error dialog is shown, the
		// controls are reset and the stored default customer ID is set to 0. If it answers,
		// customer info is fetched again before checkLoginStatus sees the response.
		loginButton.setEnabled(false);
		showProgress();

		Map<String, String> params = new WeakHashMap<String, String>();
		params.put("deviceType", SystemHelper.getDeviceType(getActivity()));
		APIHttpClient.post("/api/guestUserLogin", params, new APIHttpClient.FutureCallback()
		{
			@Override
			public void onException(int statusCode, Exception e)
			{
				e.printStackTrace();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Show a dialog for simple failure
						UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);

						loginButton.setEnabled(true);
						hideProgress();
						CustomerInfo.setDefaultCustomerID(getActivity(), 0);
					}
				});
			}

			@Override
			public void onGetData(int statusCode, Object data)
			{
				final JsonObject object = (JsonObject) data;

				AppManager.fetchCustomerInfo(application, new CompletionCallback()
				{
					@Override
					public void onSuccess()
					{
						// Runs on the callback's thread rather than the UI thread;
						// checkLoginStatus posts its own dialogs to the UI thread.
						checkLoginStatus(object);
					}

					@Override
					public void onFailure()
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);

								loginButton.setEnabled(true);
								hideProgress();
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The root view is kept so that onActivityCreated can hide the whole page when
		// skipLoginPage is set.
		mainView = view;
		scrollView = view.findViewById(R.id.loginContainer);
		startupPageButtons = view.findViewById(R.id.startupPageButtons);
		schoolLogo = view.findViewById(R.id.schoolLogo);
		ralteToLogo = view.findViewById(R.id.ralteToLogo);
		loginTitle = view.findViewById(R.id.loginTitle);
		username = view.findViewById(R.id.username);
		password = view.findViewById(R.id.password);
		loginButton = view.findViewById(R.id.loginButton);
		googleLogInButton = view.findViewById(R.id.googleLogInButton);
		forgetPasswordButton = view.findViewById(R.id.forgetPasswordButton);
		technicalSupportButton = view.findViewById(R.id.technicalSupportButton);
		guestLoginButton = view.findViewById(R.id.guestLoginButton);
		aboutButton = view.findViewById(R.id.aboutButton);
		retypeDomain = view.findViewById(R.id.retypeDomain);

		UIHelpers.setButtonStyle(loginButton, getContext());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// onResume runs after onActivityCreated, so this title replaces the customer name that
		// onActivityCreated set.
		setTitle(R.string.app_name);
		disableSlidingMenu();
	}

	/**
	 * Sends the device ID and the stored push token (null if none has been saved) to the server,
	 * then moves on without waiting for that call to finish.
	 */
	public void afterRegisterDevice() {
		String udid = SystemHelper.getDeviceUdid(getActivity());
		SharedPreferences sharedPreferences = PreferenceHelper.getSharedPreferences(getActivity());
		String gcmToken = sharedPreferences.getString("gcm-token", null);

		AppManager.updateUserDevice(getActivity(), udid, gcmToken);

		getAppMenuItems();
	}

	/**
	 * Expects a boolean "success". On success it stores the user, turns away accounts that would
	 * be left with nothing to show, stores related users and handles the device, and every success
	 * path ends in getAppMenuItems. On failure it records the result in analytics, logs the whole
	 * response and shows the failure dialog.
	 */
	public void checkLoginStatus(JsonObject object)
	{
		if (object.get("success").getAsBoolean())
		{
			tracker.send(new HitBuilders.EventBuilder().set("&ec", "Login").set("&ea", "Result").setValue(1).build());

			JsonObject data = object.getAsJsonObject("data");

			// user data
			JsonObject userObject = data.getAsJsonObject("user");
			AppUser user = AppUser.createOrUpdateUser(userObject, true);

			JsonArray relatedUsers = data.getAsJsonArray("relatedUsers");

			// For example, a user whose user tab is hidden and who has zero related users is
			// deleted locally and gets the error dialog instead of being logged in.
			if (user.hideUserTab() && relatedUsers.size() == 0)
			{
				user.delete();

				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// Show a dialog for simple failure
						UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_error_title, R.string.login_fragment_error_message, null);

						loginButton.setEnabled(true);
						hideProgress();
					}
				});

				return;
			}

			// customer data
			application.customer = CustomerInfo.getDefaultCustomer(getContext());

			AppManager.checkAndShowAppPolicies(application, getActivity());
			AppUser.handleJSONArray(relatedUsers);

			// Three device cases: a device in the response replaces the local udid; with no local
			// udid the device is registered first, and if that fails only the menu load runs;
			// otherwise the existing device is updated.
			if (object.has("device")) {
				JsonObject deviceObject = object.get("device").getAsJsonObject();

				// update local udid by server returned value
				String udid = deviceObject.get("udid").getAsString();
				// apply() writes in the background, and afterRegisterDevice is called straight
				// after it.
				PreferenceHelper.getSharedPreferences(getActivity()).edit().putString("udid", udid).apply();
				afterRegisterDevice();
			}
			else if (SystemHelper.getDeviceUdid(getActivity()) == null) {
				// register device
				AppManager.registerUserDevice(getActivity(), new CompletionCallback() {
					@Override
					public void onSuccess() {
						afterRegisterDevice();
					}

					@Override
					public void onFailure() {
						getAppMenuItems();
					}
				});
			}
			else {
				afterRegisterDevice();
			}
		}
		else
		{
			tracker.send(new HitBuilders.EventBuilder().set("&ec", "Login").set("&ea", "Result").setValue(0).build());
			Log.e("SchooLinkLog", object.toString());

			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// Show a dialog for simple failure
					UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);

					loginButton.setEnabled(true);
					hideProgress();
				}
			});
		}
	}

	/**
	 * With the spinner shown, position 0 (the prompt) stops the login with a dialog. Otherwise the
	 * chosen customer becomes the default before the request, for example position 2 picks
	 * customerList.get(1). The password is encoded by APIHelper before it is posted.
	 */
	public void normalLogin()
	{
		if (selectCustomer != null)
		{
			if (selectCustomer.getSelectedItemPosition() == 0)
			{
				UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.login_fragment_select_school_message, new Runnable() {
					@Override
					public void run()
					{
						selectCustomer.requestFocus();
					}
				});
				return;
			}

			// This local variable shadows the field, so if the request throws, login() sets the
			// default customer back to the field's customer.
			CustomerInfo selectedCustomer = customerList.get(selectCustomer.getSelectedItemPosition() - 1);
			CustomerInfo.setDefaultCustomerID(application, selectedCustomer.customerID);
		}

		loginButton.setEnabled(false);
		showProgress();

		Map<String, String> params = new WeakHashMap<String, String>();
		params.put("username", username.getText().toString());
		params.put("password", APIHelper.encodePassword(password.getText().toString()));

		login("/api/userLogin", params);
	}
	/**
	 * Last step of the login chain. If it throws, every login control and flag is reset. If it
	 * answers, it stores the message types, starts a message fetch, hides the keyboard and
	 * progress, sends a broadcast to the push boot receiver and then chooses the next screen.
	 */
	public void getMessageTypes() {
		APIHttpClient.getJsonObject("/api/getMessageTypes", new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int i, Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);

						loginButton.setEnabled(true);
						googleLogInButton.setEnabled(true);
						isGoogleLogin = false;
						isFacebookLogin = false;
						hideProgress();
					}
				});
			}

			@Override
			public void onGetData(int i, Object o) {
				JsonObject jsonObject = (JsonObject) o;

				MessageTypes.handleJsonArray(jsonObject.get("data").getAsJsonArray());
				((MainActivity) getActivity()).fetchMessages(false);

				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

				hideProgress();

				Intent pushIntent = new Intent(getActivity(), PushBootReceiver.class);
				getActivity().sendBroadcast(pushIntent);

				// Guests go to the landing screen when the customer has the send-message module.
				// Otherwise pages are fetched and the about-school screen opens whether the fetch
				// succeeds or fails.
				if(AppUser.getDefaultUser().isGuest) {
					if(selectedCustomer.hasSendMessageModule()) {
						goToLanding();
					}else {
						AppManager.fetchPages(new CompletionCallback() {
							@Override
							public void onSuccess() {
								enableSlidingMenu();
								switchFragment(new AboutSchoolFragment());
							}

							@Override
							public void onFailure() {
								enableSlidingMenu();
								switchFragment(new AboutSchoolFragment());
							}
						});
					}
				}else if (!isGoogleLogin && !isFacebookLogin && selectedCustomer.changePasswordOnLogin && selectedCustomer.allowChangePassword && AppUser.getDefaultUser().canChangePassword())
				{
					// Normal password login (disable for third-party login)
					ChangePasswordFragment fragment = new ChangePasswordFragment();
					// The password change is offered but can be skipped, because showSkipButton is
					// set.
					fragment.showSkipButton = true;
					switchFragment(fragment);
				}else {
					// Go to landing
					goToLanding();
				}
			}
		});
	}

	public void onLoginFailed() {

	}
	/**
	 * Shared by the password and Google paths. If the request throws, the failure is recorded, the
	 * Google client is signed out, the controls and flags are reset and the field's customer
	 * becomes the default again. If it answers, the response goes to checkLoginStatus and then the
	 * Google client is signed out.
	 */
	public void login(String url, Map<String, String> params)
	{
		APIHttpClient.post(url, params, new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int code, Exception exception)
			{
				tracker.send(new HitBuilders.EventBuilder().set("&ec", "Login").set("&ea", "Result").setValue(0).build());

				if (isGoogleLogin) {
					mGoogleApiClient.signOut();
				}

				// Show a dialog for simple failure
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);

						loginButton.setEnabled(true);
						googleLogInButton.setEnabled(true);
						isGoogleLogin = false;
						isFacebookLogin = false;
						hideProgress();
						onLoginFailed();
						CustomerInfo.setDefaultCustomerID(application, selectedCustomer.customerID);
					}
				});
			}

			@Override
			public void onGetData(int code, Object data) {
				JsonObject object = (JsonObject) data;

				// checkLoginStatus runs before the Google sign-out, so the login chain starts
				// whatever the sign-out does.
				checkLoginStatus(object);

				if (isGoogleLogin) {
					mGoogleApiClient.signOut();
				}
			}
		});
	}

	/**
	 * The menu items are fetched first. getMessageTypes runs on both outcomes, so a failed menu
	 * fetch does not block login; after a success, fetchPages also starts, with no callback.
	 */
	public void getAppMenuItems()
	{
		CompletionCallback getMenuItemsCallback = new CompletionCallback() {
			@Override
			public void onSuccess() {
				getMessageTypes();
				AppManager.fetchPages(null);
			}

			@Override
			public void onFailure() {
				getMessageTypes();
			}
		};

		RestClient.getRestJsonObject("/rest/appMenuItems", new AppManager.AppMenuItemCallback(getMenuItemsCallback));
	}

	public void updateUserDevices() {
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View view)
	{
		int viewID = view.getId();
		if (viewID == R.id.loginButton)
		{
			normalLogin();
		}
		else if (viewID == R.id.googleLogInButton)
		{
			// Signing out first clears the account the client remembers, so the sign-in flow asks
			// the user to pick an account again.
			mGoogleApiClient.signOut();
			Intent signInIntent = mGoogleApiClient.getSignInIntent();

			googleSignInResultLauncher.launch(signInIntent);
		}
		else if (viewID == R.id.forgetPasswordButton)
		{
			if (selectedCustomer.allowForgetPassword)
			{
				pushFragment(new ForgetPasswordFragment());
			}
			else if (selectedCustomer.allowResetPassword)
			{
				pushFragment(new ResetPasswordFragment());
			}
		}
		else if (viewID == R.id.technicalSupportButton)
		{
			pushFragment(new TechnicalSupportFragment());
		}
		else if (viewID == R.id.guestLoginButton)
		{
			guestLogin();
		}
		else if (viewID == R.id.aboutButton)
		{
			pushFragment(new AboutSchoolFragment());
		}
		else if (viewID == R.id.ralteToLogo)
		{
			// Opens the website for the logo in an external app that can view the link.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.company.example"));
			startActivity(intent);
		}
		else if (viewID == R.id.retypeDomain)
		{
			// Drops the extra customers and the default customer, both stored and in the
			// application, then returns to the startup screen to enter a domain again.
			CustomerInfo.clearExtraCustomers();
			CustomerInfo.setDefaultCustomerID(getActivity(), 0);
			application.customer = null;

			switchFragment(new StartupFragment());
		}
	}

	/**
	 * Removes the old buttons before rebuilding, because this runs from both fetch callbacks and
	 * each call would otherwise add duplicates. Each button is 180dp wide with a 15dp top margin,
	 * and only the last one gets a bottom margin; with three pages, each button has 15dp above it
	 * and another 15dp sits below the third.
	 */
	public void setupStartupPageButtons()
	{
		startupPageButtons.removeAllViews();

		int buttonWidth = UIHelpers.dpToPixels(getActivity(), 180);
		int buttonSpace = UIHelpers.dpToPixels(getActivity(), 15);
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

		List<StartupPage> startupPages = StartupPage.findAllPages();
		for (int count = 0; count < startupPages.size(); count++)
		{
			final StartupPage page = startupPages.get(count);

			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonParams.topMargin = buttonSpace;
			buttonParams.bottomMargin = (count == startupPages.size() - 1 ? buttonSpace : 0);
			buttonParams.gravity = Gravity.CENTER_HORIZONTAL;

			// Inflated without a parent, so the layout root's own layout attributes are not
			// applied; buttonParams supplies the size and margins when the button is added.
			Button button = (Button) layoutInflater.inflate(R.layout.button_login_page, null);
			button.setText(page.getPageTitle());
			button.setTextColor(UIHelpers.getColorFromString(page.textColor));
			button.setBackgroundColor(UIHelpers.getColorFromString(page.buttonColor));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Pages with sub-pages open a list of them. Pages without sub-pages open in an
					// external browser when openInApp is false, and in an in-app page screen
					// otherwise.
					if (StartupPage.findSubPages(page.pageID).size() > 0)
					{
						Fragment fragment = new StartupPageListFragment();
						Bundle args = new Bundle();
						args.putInt(STARTUP_PAGE_ID, page.pageID);
						fragment.setArguments(args);

						pushFragment(fragment);
					}
					else if(!page.openInApp)
					{
						// Open in external browser
						Intent webBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink()));
						startActivity(webBrowser);
					}
					else
					{
						Fragment fragment = new StartupPageFragment();
						Bundle args = new Bundle();
						args.putInt("pageID", page.pageID);
						fragment.setArguments(args);

						pushFragment(fragment);
					}
				}
			});

			startupPageButtons.addView(button, buttonParams);
		}
	}
	/**
	 * Uses getView(), so it can only run after the view exists. The adapter reports
	 * customerList.size() + 1 items: for three customers the count is 4, and position 3 shows
	 * customerList.get(2).
	 */
	public void setupCustomerSelect()
	{
		selectCustomer = getView().findViewById(R.id.selectCustomer);
		selectCustomer.setVisibility(View.VISIBLE);

		selectCustomer.setBackgroundColor(UIHelpers.getTopBarColor(getContext()));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.ui_spinner_item) {
			@Override
			public String getItem(int position)
			{
				if (position == 0)
					return getString(R.string.login_fragment_select_school);
				else
					return customerList.get(position - 1).getName();
			}

			@Override
			public int getCount()
			{
				return customerList.size() + 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				TextView spinnerText = (TextView) view.findViewById(android.R.id.text1);

				spinnerText.setHintTextColor(UIHelpers.getTopBarTextColor(getContext()));
				spinnerText.setTextColor(UIHelpers.getTopBarTextColor(getContext()));

				// Position 0 shows the prompt as a centred hint with empty text, so it looks like
				// a placeholder; real entries are left-aligned. The text and hint use the top
				// bar's text colour.
				if (position == 0)
				{
					spinnerText.setText("");
					spinnerText.setHint(getItem(position));
					spinnerText.setGravity(Gravity.CENTER_HORIZONTAL);
				} else {
					spinnerText.setGravity(Gravity.LEFT);
				}

				return view;
			}
		};
		// The drop-down rows also take their text from getItem, so the prompt is listed as the
		// first entry there too.
		adapter.setDropDownViewResource(R.layout.ui_spinner_dropdown_item);
		selectCustomer.setAdapter(adapter);
	}
}
