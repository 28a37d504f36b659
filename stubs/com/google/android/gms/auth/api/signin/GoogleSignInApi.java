// Stand-in for Google Sign-In's GoogleSignInApi (Play services are not part of this build): every sign-in result says "not signed in".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    /** The status code of a sign-in the user did not complete. */
    public static final int SIGN_IN_CANCELLED = 12501;

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
    }
}
