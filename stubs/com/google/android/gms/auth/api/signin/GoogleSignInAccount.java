// Stand-in for Google Sign-In's GoogleSignInAccount (Play services are not part of this build): the stand-in never signs anyone in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mIdToken;

    GoogleSignInAccount(String idToken) {
        mIdToken = idToken;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
