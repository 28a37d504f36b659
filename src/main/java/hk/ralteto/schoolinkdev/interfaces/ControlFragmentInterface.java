/*
 * Single-method contract through which a caller hands an implementer the next Fragment.
 */
package hk.ralteto.schoolinkdev.interfaces;

import androidx.fragment.app.Fragment;

public interface ControlFragmentInterface {
    void pushFragment(Fragment nextFragment);
}
