/*
 * Runnable that hands a token, which may be null, to an OAuthListener; OAuthManager posts it with
 * runOnUiThread.
 */
package hk.ralteto.schoolinkdev.managers;

public class DeliverTokenTask implements Runnable {
	public final OAuthManager.OAuthListener listener;
	public final String token;

	public DeliverTokenTask(OAuthManager.OAuthListener paramOAuthListener, String paramString)
	{
		this.listener = paramOAuthListener;
		this.token = paramString;
	}

	@Override
	public void run()
	{
		this.listener.onTokenReceived(this.token);
	}
};
