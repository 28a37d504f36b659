// Replacement for Caldroid's CaldroidListener, the callbacks of the CaldroidFragment stand-in.
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

/**
 * Told of the calendar's events; onChangeMonth gets the month now shown, 1 to 12.
 */
public abstract class CaldroidListener {

    /**
     * Caldroid calls this on a date tap; this fragment never does.
     */
    public abstract void onSelectDate(Date date, View view);

    public void onChangeMonth(int month, int year) {
    }
}
