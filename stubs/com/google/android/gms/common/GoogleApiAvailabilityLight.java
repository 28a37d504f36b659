// Stand-in for Google Play services' GoogleApiAvailabilityLight (Play services are not part of this build).
package com.google.android.gms.common;

public class GoogleApiAvailabilityLight {

    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
}
