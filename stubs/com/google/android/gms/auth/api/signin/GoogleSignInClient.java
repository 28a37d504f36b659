// Stand-in for Google Sign-In's GoogleSignInClient (Play services are not part of this build): nobody is ever signed in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
    }

    /**
     * No app answers this intent here; whatever comes back reads as "not signed in".
     */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
