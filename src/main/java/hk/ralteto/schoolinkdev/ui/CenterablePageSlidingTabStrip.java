package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A PagerSlidingTabStrip that keeps the current title in the middle of the strip, for pagers of
 * many dated pages where the neighbours should stay visible on both sides.
 */
public class CenterablePageSlidingTabStrip extends PagerSlidingTabStrip {

    public CenterablePageSlidingTabStrip(Context context) {
        super(context);
    }

    public CenterablePageSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Adds the swipe offset as a share of this tab's width. Left 300, width 100 and offset
            // 0.5 give a center of 400.
            int center = tab.getLeft() + tab.getWidth() / 2 + (int) (offset * tab.getWidth());
            // Shifts by half the strip width. On a 600-pixel strip, a center of 400 scrolls to
            // 100.
            scrollTo(center - getWidth() / 2, 0);
        }
    }
}
