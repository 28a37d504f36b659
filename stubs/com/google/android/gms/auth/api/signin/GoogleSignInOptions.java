// Stand-in for Google Sign-In's GoogleSignInOptions (Play services are not part of this build): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.internal.Preconditions;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String mServerClientId;
    private final boolean mRequestEmail;

    GoogleSignInOptions(String serverClientId, boolean requestEmail) {
        mServerClientId = serverClientId;
        mRequestEmail = requestEmail;
    }

    public static final class Builder {
        private String mServerClientId;
        private boolean mRequestEmail;

        public Builder(GoogleSignInOptions options) {
            mServerClientId = options.mServerClientId;
            mRequestEmail = options.mRequestEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            Preconditions.checkNotEmpty(serverClientId);
            Preconditions.checkArgument(mServerClientId == null || mServerClientId.equals(serverClientId), "two different server client ids provided");
            mServerClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mServerClientId, mRequestEmail);
        }
    }
}
