// Stand-in for Google Play services' OnCompleteListener (Play services are not part of this build).
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {

    void onComplete(@NonNull Task<TResult> task);
}
