/*
 * Opens a server-hosted web page for creating or editing a chat group once an OAuth access token
 * arrives, then waits for the page to signal that the group changed. newInstance stores the
 * optional group in the fragment arguments, and onTokenReceived reads it back to pick the add or
 * edit URL. shouldOverrideUrlLoading catches the page's "chat:onGroupUpdated:" link, reloads the
 * user's chat groups and pops the fragment once the reload finishes.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.os.Bundle;
import android.webkit.WebView;

import support.common.callback.notifier.CallbackNotifier;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;

public class ModifyChatGroupFragment extends BaseOAuthWebFragment {
	/**
	 * Null means create mode; it is filled from the arguments in onTokenReceived, not in
	 * newInstance.
	 */
	public ChatGroups chatGroups = null;
	
	/**
	 * Passing null leaves the "chatGroup" key out, so onTokenReceived later builds the add URL
	 * instead of the edit URL.
	 */
	static public ModifyChatGroupFragment newInstance(ChatGroups chatGroups) {
		Bundle args = new Bundle();
		if (chatGroups != null) {
			args.putSerializable("chatGroup", chatGroups);
		} 
		
		ModifyChatGroupFragment fragment = new ModifyChatGroupFragment ();
		fragment.setArguments (args);
		
		return fragment;
	}
	
	@Override
	public void onTokenReceived (String accessToken) {
		// With a null token nothing is loaded and the web view keeps its current content.
		if (accessToken != null) {
			AppUser currentUser = AppUser.getDefaultUser();
			String url;
			
			if (getArguments().containsKey("chatGroup")) {
				chatGroups = (ChatGroups) getArguments().getSerializable("chatGroup");
			}
			
			if (chatGroups == null) {
				// create
				StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
				url = CallbackNotifier.appendFormatted("/chat/addChatGroup?access_token=%s&userID=%d",
						new Object[]{accessToken, currentUser.userID}, builder);
			} else {
				StringBuilder builder = new StringBuilder().append(OAuthManager.getOAuthBaseUrl(application));
				// The edit path carries the group id as a path segment, ahead of the same token
				// and user query parameters as the add path.
				url = CallbackNotifier.appendFormatted("/chat/editChatGroup/%d/?access_token=%s&userID=%d",
						new Object[]{chatGroups.groupID, accessToken, currentUser.userID}, builder);
				
			}
			
			webView.loadUrl (url);
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Only "chat:" links are handled; any other URL returns false so the WebView loads it
		// normally.
		if (url.startsWith("chat:")) {
			// replace removes every occurrence of "chat:", not just the leading one.
			String query = url.replace("chat:", "");
			if (query.startsWith("onGroupUpdated:")) {
				showProgress();
				// Both callbacks hide the progress and pop, so the page closes even when the group
				// reload fails.
				ChatManager.loadChatGroups(AppUser.getDefaultUser().userID, new AppManager.CompletionCallback() {

					@Override
					public void onSuccess() {
						hideProgress();
						popFragment();
					}

					@Override
					public void onFailure() {
						hideProgress();
						popFragment();
					}
					
				});
				// Returning true stops the WebView from trying to navigate to the "chat:" URL
				// itself.
				return true;
			}
			
		}
		return false;
	}
}
