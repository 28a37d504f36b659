// Stand-in for Google Sign-In's GoogleSignInResult (Play services are not part of this build).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount mSignInAccount;
    private final Status mStatus;

    public GoogleSignInResult(GoogleSignInAccount signInAccount, Status status) {
        mSignInAccount = signInAccount;
        mStatus = status;
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    public Status getStatus() {
        return mStatus;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mSignInAccount;
    }
}
