/*
 * Tracks a vertical drag across both touch callbacks using downY, dragging and refreshing.
 * onInterceptTouchEvent watches the child's gesture and claims it once a pull starts. onTouchEvent
 * then finishes the gesture and, on a long enough release, shows the spinner and calls the
 * listener. The spinner stays until the caller passes false to setRefreshing.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh around one scrolling child (a WebView here): pulling down while the child is at
 * its top shows a spinner and calls the listener. It does nothing while disabled.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private final ProgressBar spinner;
    private final int touchSlop;
    private float downY;
    private boolean dragging;
    private boolean refreshing;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Added in the constructor, so it is the first child and any children from the layout come
        // after it, which is why getTarget skips it.
        spinner = new ProgressBar(context);
        spinner.setVisibility(View.GONE);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        LayoutParams params = new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = size / 2;
        addView(spinner, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        // The content child is added after the spinner and would draw over it, so the spinner is
        // moved to the front.
        spinner.bringToFront();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * The child that scrolls: the first one that is not the spinner.
     */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private boolean canStartPull() {
        View target = getTarget();
        // The child counts as at its top when it cannot scroll up; with no child, a pull can start
        // whenever the view is enabled and not refreshing.
        return isEnabled() && !refreshing && (target == null || !target.canScrollVertically(-1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the touch slop starts a pull; with an 8 px slop that
                // is more than 8 px below downY. Returning true then takes the rest of the gesture
                // from the child, which gets a cancel.
                if (!dragging && canStartPull() && event.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Reached when no child took the down event; claiming it only when a pull may
                // start lets the later moves come here.
                return canStartPull();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canStartPull() && event.getY() - downY > touchSlop) {
                    dragging = true;
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                // A pull of more than three touch slops starts the refresh.
                if (dragging && event.getY() - downY > touchSlop * 3) {
                    // With an 8 px slop the release must be more than 24 px below downY; the
                    // spinner then stays until the caller ends the refresh.
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
