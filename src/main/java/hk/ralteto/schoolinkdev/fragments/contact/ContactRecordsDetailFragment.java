/*
 * Shows one locally stored contact record, found by the "recordID" argument, and lets a permitted
 * user mark it as read. onCreateView binds the views and onActivityCreated fills them from the
 * record, showing the mark-read button only when the record is unread and the user may view
 * records. onClick asks for confirmation, posts the mark request, copies the returned read time
 * and reader into the local record, saves it and hides the button.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.WeakHashMap;

public class ContactRecordsDetailFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Taken from the "recordID" argument; Bundle.getInt gives 0 when the caller did not set that
	 * key.
	 */
	public int recordId;
	
	public TextView relatedUserView;
	public TextView timeView;
	public TextView contentView;
	public ImageView attachmentView;
	public Button markReadButton;
	public ContactRecords record;
	public AppUser currentUser;
	public DisplayImageOptions displayOptions;
    public ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);
		setTitle (R.string.contact_records_history_title);
		
		// Images are cached on disk only, not in memory, and EXIF orientation is honoured when
		// decoding.
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(false);
		optionsBuilder.cacheOnDisk(true);
		optionsBuilder.considerExifParams(true);
		displayOptions = optionsBuilder.build();
		
		currentUser = AppUser.getDefaultUser();
		
		recordId = getArguments().getInt ("recordID");
		// The record's fields are read straight after this lookup with no null check, so the id
		// must exist locally.
		record = ContactRecords.findRecord(recordId);
		
		relatedUserView.setText(record.relatedUser);
		timeView.setText(record.lastUpdateTime);
		contentView.setText(record.content);
		
		// The listener is attached only when the record is unread and the user can view records;
		// otherwise the button is removed from the layout with GONE.
		if (!record.isRead() && currentUser.canViewContactRecord()) {
			markReadButton.setOnClickListener (this);
		} else {
			markReadButton.setVisibility(View.GONE);
		}
		
		// A null or empty attachment path shows no image; otherwise getAbsoluteUrl turns the
		// stored path into a full URL for the image loader.
		if (record.attachmentFile != null) {
			if (!record.attachmentFile.equals("")) {
				imageLoader.displayImage(APIHttpClient.getAbsoluteUrl (record.attachmentFile), attachmentView, displayOptions);
			}
		}
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views are bound here, and onCreateView runs before onActivityCreated, which fills
		// them.
		View v = inflater.inflate(R.layout.fragment_contact_record_detail, null);
		RelativeLayout contactContainer = (RelativeLayout)v.findViewById(R.id.contactContainer);
		relatedUserView = (TextView)v.findViewById(R.id.relatedUserName);
		contentView = (TextView)v.findViewById(R.id.content);
		attachmentView = (ImageView)v.findViewById(R.id.attachment);
		timeView = (TextView)v.findViewById(R.id.lastUpdateTime);
		
		markReadButton = (Button)v.findViewById(R.id.markReadButton);
		UIHelpers.setButtonStyle(markReadButton, getContext());
		
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.markReadButton) {
			// The mark request is sent only after the user accepts the confirmation dialog.
			UIHelpers.showConfirmDialog (getActivity(), R.string.contact_records_detail_button, R.string.contact_records_confirm_mark, new Runnable() {
				@Override
				public void run() {
					WeakHashMap<String, String> params = new WeakHashMap<String, String>();
					params.put("userID", Integer.toString(currentUser.userID));
					params.put("recordID", Integer.toString(recordId));
					
					APIHttpClient.post ("/api/contactMarkRecord", params, new APIHttpClient.FutureCallback() {
						@Override
						public void onGetData(int status, Object data) {
							JsonObject json = (JsonObject)data;
							
							// Both a 200 status and a true success flag are needed; in any other
							// case the record is left unchanged and the button stays visible.
							if (status == 200 && json.get("success").getAsBoolean()) {
								JsonObject data2 = json.get("data").getAsJsonObject();
								
								record.readTime = APIHelper.getStringValue (data2.get("readTime"));
								record.readUserID = APIHelper.getIntValue (data2.get("readUserID"));
								// The read time and reader id are saved locally, so later lookups
								// of this record see the new values.
								record.save();
								
								// The callback may run off the UI thread, so hiding the button is
								// posted with runOnUiThread.
								runOnUiThread (new Runnable() {
									public void run() {
										markReadButton.setVisibility(View.GONE);
									}
								});
							}
						}
						
						// Failures are ignored, so the button stays and the user can try again.
						@Override
						public void onException(int status, Exception e) {
							
						}
					});
				}
			});
		}
	}
}
