// Stand-in for Google Play services' GooglePlayServicesUtilLight (Play services are not part of this build): no error can be fixed by the user.
package com.google.android.gms.common;

public class GooglePlayServicesUtilLight {

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
