// Stand-in for Google Play services' Status (Play services are not part of this build): the outcome of a call.
package com.google.android.gms.common.api;

public class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
