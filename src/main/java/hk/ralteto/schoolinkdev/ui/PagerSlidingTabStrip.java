/*
 * Mirrors a ViewPager's state in a horizontal row of tappable titles. setViewPager hooks a
 * page-change listener and builds the titles. While the pager moves, onPageScrolled stores the
 * page and fraction, scrolls the strip through scrollToTab and redraws; onDraw reads those two
 * fields to place the indicator. A subclass changes how far the strip scrolls by overriding
 * scrollToTab.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrolling row of page titles for a ViewPager with a coloured line under the current page.
 * Its only child is the LinearLayout holding one TextView per page; tapping a title selects that
 * page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Child i is the title of page i, which both scrollToTab and onDraw rely on.
     */
    public final LinearLayout tabsContainer;
    public ViewPager pager;
    private int indicatorColor = Color.DKGRAY;
    private final Paint indicatorPaint = new Paint();
    private int currentPosition;
    private float currentOffset;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport stretches short title rows to the strip's width, and setWillNotDraw(false)
        // is needed for this ViewGroup's onDraw, and so the indicator, to run.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left of the current scroll and positionOffset the
                // fraction from 0 to 1 towards the next page; onDraw interpolates between these
                // two.
                currentPosition = position;
                currentOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the titles from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        // Without a pager or adapter the strip is left empty; call this again after the adapter's
        // pages change.
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null) {
            return;
        }
        int padding = dip(12);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Each title is only as wide as its text plus 12 dp on each side.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        // Deferred to a later message, because the new titles have not yet been laid out and would
        // report a left edge of 0.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToTab(currentPosition, 0);
            }
        });
        invalidate();
    }

    /**
     * Keeps the current title in view; the left edge of the title is brought to the left edge.
     */
    protected void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // The offset times the tab's width moves the strip along with the pager;
            // HorizontalScrollView clamps the result to its scroll range.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Moves both edges towards the next title: with the current title at 0 to 100, the next at
        // 100 to 180 and an offset of 0.5, the line spans 50 to 140. On the last page there is no
        // next title, so the line stays in place.
        if (next != null && currentOffset > 0) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        indicatorPaint.setColor(indicatorColor);
        // A 3 dp bar along the bottom edge, drawn in content coordinates, so title positions need
        // no scroll correction.
        canvas.drawRect(left, getHeight() - dip(3), right, getHeight(), indicatorPaint);
    }

    protected int dip(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
