/*
 * Lets a user write a contact record for a chosen related user, optionally attach a picture,
 * confirm with a password, and send everything as a multipart form. onCreateView binds the
 * widgets, and onActivityCreated fills the spinner from the related users. onClick either opens
 * the picture chooser or validates the form and asks for the password. submitRecord builds the
 * request and handles the reply: on success it stores the returned record and closes the form
 * after a message dialog.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.throrinstudio.android.common.libs.validator.Form;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseImagePickerFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ContactRecordsFormFragment extends BaseImagePickerFragment implements View.OnClickListener {
	public Spinner studentSpinner;
	public EditText contentEdit;
	public Button attachButton;
	public ImageView attachedImageView;
	public Button sendButton;
	public Form form;
	
	public DisplayImageOptions displayOptions;
    public ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * names and relatedUsers are kept index-aligned, so a spinner position in submitRecord picks
	 * the matching user.
	 */
	public List<String> names = new ArrayList<String>();
	public List<AppUser> relatedUsers;
	public AppUser currentUser;
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
		setTitle (R.string.contact_records_create_title);
		
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(false);
		optionsBuilder.cacheOnDisk(true);
		optionsBuilder.considerExifParams(true);
		displayOptions = optionsBuilder.build();
		
		application.getCustomer();
		currentUser = AppUser.getDefaultUser();
		
		relatedUsers = AppUser.getRelatedUsers();
		for (AppUser user : relatedUsers) {
			names.add (user.getName());
		}
		
		// With no related users and the user tab not hidden, the current user is inserted at index
		// 0 of both lists so they stay aligned; an empty list becomes one entry, the current user.
		if (!currentUser.hideUserTab() && (relatedUsers.size() <= 0)) {
			// This adds to the list object returned by getRelatedUsers.
			relatedUsers.add (0, currentUser);
			names.add (0, currentUser.getName());
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(),
				android.R.layout.simple_list_item_1, names);
		
		studentSpinner.setAdapter(adapter);
		attachButton.setOnClickListener (this);
		sendButton.setOnClickListener (this);
		
		form = new Form();
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contact_record_form, null);
		
		RelativeLayout contactContainer = (RelativeLayout)v.findViewById(R.id.contactContainer);
		studentSpinner = (Spinner)v.findViewById(R.id.selectStudent);
		contentEdit = (EditText)v.findViewById(R.id.content);
		attachButton = (Button)v.findViewById(R.id.chooseAttachment);
		attachedImageView = (ImageView)v.findViewById(R.id.attachedImage);
		sendButton = (Button)v.findViewById(R.id.sendButton);
		UIHelpers.setButtonStyle(sendButton, getContext());
		
		return v;
	}
	
	@Override
    public void onGetImage (String imagePath) {
        // The picked file path is turned into a file URI so the image loader can show it as the
        // attachment preview.
        Uri		uri = Uri.fromFile(new File(imagePath));
        
        imageLoader.displayImage(uri.toString(), attachedImageView, displayOptions);
    }
    
    @Override
    public void showChoosePictureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.contact_records_choose_attachment).setItems(new String[]{getString(R.string.choose_image_camera), getString (R.string.choose_image_gallery)},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 is the camera entry and item 1 the gallery entry, matching the order
					// of the items array.
					if (which == 0) {
						pickCameraImage();
					} else {
						pickImage();
					}
				}
			});
		
		builder.show();
    }
	
	public void submitRecord (String password) {
		// A negative position means nothing is selected, for example an empty spinner; the method
		// returns before any progress is shown.
		if (studentSpinner.getSelectedItemPosition() < 0) {
			return;
		}
		showProgress();
		
		int userId = AppUser.getDefaultUser().userID;
		// Indexes relatedUsers with the spinner position, which relies on the list staying aligned
		// with names.
		int relatedUserId = relatedUsers.get(studentSpinner.getSelectedItemPosition()).userID;
		
		MultipartBody.Builder builder = new MultipartBody.Builder().setType (MultipartBody.FORM);
		// Record fields are sent under bracketed ContactRecords names; the password goes as a
		// plain top-level field.
		builder.addFormDataPart("ContactRecords[submitUserID]", Integer.toString(userId));
		builder.addFormDataPart("ContactRecords[relatedUserID]", Integer.toString(relatedUserId));
		builder.addFormDataPart("ContactRecords[content]", contentEdit.getText().toString());
		// The confirmed password is passed through APIHelper.encodePassword before sending; an empty string is
		// sent when no password field was shown.
		builder.addFormDataPart("password", APIHelper.encodePassword (password));
		
		// The attachment part is added only when an image was picked, and is sent as image/png
		// under the file's own name.
		if (getFilePath() != null) {
			getFilePath();
			File file = new File (getFilePath());
			
			RequestBody fileBody = RequestBody.create (MediaType.parse("image/png"), file);
			builder.addFormDataPart("ContactRecords[attachmentFile]", file.getName(), fileBody);
		}
		
		APIHttpClient.post ("/api/contactSubmitRecord", builder.build(), new APIHttpClient.FutureCallback() {
			
			@Override
			public void onException(final int status, Exception e) {
				// Hiding progress is posted to the UI thread, while the error dialogs below are
				// opened directly from the callback.
				runOnUiThread (new Runnable() {
					public void run() {
						hideProgress();
					}
				});
				
				if (e != null) {
					// Status 403 shows the contact-record error, 500 shows the no-class message,
					// and any other status shows a generic network error. A null exception only
					// hides the progress.
					if (status == 403) {
						UIHelpers.showMessageDialog(getActivity(), R.string.contact_records_error_title, R.string.contact_records_error_message, null);
					} else if (status == 500) {
						UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.contact_records_error_no_class, null);
					} else {
						UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
					}
					
					e.printStackTrace();
				}
				
			}

			@Override
			public void onGetData(int status, Object data) {
				JsonObject json = (JsonObject)data;
				
				runOnUiThread (new Runnable() {
					public void run() {
						hideProgress();
					}
				});
				
				// A 200 reply with a success flag stores the returned record, shows the success
				// dialog and closes the form; otherwise an error is shown and the form stays open.
				if (status == 200) {
					boolean success = json.get("success").getAsBoolean();
					
					if (success) {
						JsonObject data2 = json.get("data").getAsJsonObject();
						// The returned record is stored through handleJsonObject before the dialog
						// opens, so it is in place by the time the form is popped.
						ContactRecords.handleJsonObject (data2);
						
						UIHelpers.showMessageDialog(getActivity(), R.string.contact_records_success_title, R.string.contact_records_success_message, new Runnable() {
							public void run() {
								// The form closes only when the success dialog runs this runnable.
								popFragment();
							}
						});
					} else {
						// A 200 reply whose success flag is false shows the same message as a 403
						// exception.
						UIHelpers.showMessageDialog(getActivity(), R.string.contact_records_error_title, R.string.contact_records_error_message, null);
					}
				}
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chooseAttachment) {
			showChoosePictureDialog();
		} else if (v.getId() == R.id.sendButton) {
			// The password dialog appears only when form validation passes.
			if (form.validate()) {
				UIHelpers.showPasswordConfirmDialog(getActivity(), R.string.contact_records_confirm_title, R.string.contact_records_confirm_message, new UIHelpers.ConfirmPasswordInterface() {
					
					@Override
					public void run() {
						// run forwards to onPasswordConfirmed with null, which submits an empty
						// password.
						onPasswordConfirmed (null);
					}

					@Override
					public void onPasswordConfirmed(EditText passwordView) {
						if (passwordView != null) {
							// The keyboard is hidden using the password field's window token
							// before the record is submitted.
							UIHelpers.hideKeyboard(getContext(), passwordView.getWindowToken());
							submitRecord (passwordView.getText().toString());
						} else {
							submitRecord ("");
						}
						
					}
				});
				
			}
				
		}
	}

}
