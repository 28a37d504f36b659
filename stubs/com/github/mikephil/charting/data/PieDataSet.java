// Stand-in for MPAndroidChart's PieDataSet (chart renderer not served): the slices of a pie and their colours.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {

    private final List<PieEntry> mEntries;
    private final String mLabel;
    private float mSliceSpace;
    private int[] mColors = {0xff888888};

    public PieDataSet(List<PieEntry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<PieEntry> getEntries() {
        return mEntries;
    }

    public void setSliceSpace(float sliceSpace) {
        // Unclamped here; MPAndroidChart clamps it to 0–20 dp, in pixels.
        mSliceSpace = sliceSpace;
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    /**
     * Slice n takes colour n, going round when there are more slices than colours.
     */
    public void setColors(int... colors) {
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }
}
