/*
 * Builds a red label with white bold text and, in the constructor, hooks it into the view tree
 * beside a target. The FrameLayout LayoutParams it then holds carry its corner gravity and
 * margins. The position and margin setters store a value and call applyLayout to rewrite those
 * params, while text, colour and visibility are changed on the TextView itself.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A small rounded label (count or price) drawn over a target view. The target is wrapped in a
 * FrameLayout that takes its place in the parent, unless the target is itself a FrameLayout, which
 * then holds the badge. The badge starts hidden.
 */
public class BadgeView extends TextView {

    /**
     * Codes for setBadgePosition; applyLayout maps each to a FrameLayout gravity, and any other
     * number falls back to top right.
     */
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;
    public static final int POSITION_CENTER_LEFT = 6;
    public static final int POSITION_CENTER_RIGHT = 7;

    /**
     * This drawable is the view's background, so setBadgeBackgroundColor recolours it in place.
     */
    private final GradientDrawable background = new GradientDrawable();
    private int badgePosition = POSITION_TOP_RIGHT;
    private int horizontalMargin;
    private int verticalMargin;

    public BadgeView(Context context, View target) {
        super(context);
        int padding = dip(5);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.DEFAULT_BOLD);
        background.setCornerRadius(dip(8));
        background.setColor(Color.RED);
        setBackground(background);
        horizontalMargin = dip(5);
        verticalMargin = dip(5);
        // GONE rather than INVISIBLE, so a hidden badge takes no room in its container.
        setVisibility(View.GONE);
        if (target != null) {
            attachTo(target);
        }
    }

    public static BadgeView create(Context context, View target) {
        return new BadgeView(context, target);
    }

    private void attachTo(View target) {
        FrameLayout container;
        if (target instanceof FrameLayout) {
            container = (FrameLayout) target;
        } else {
            // The new container takes over the target's index and LayoutParams, so it sits where
            // the target was and is as large as it was; the target has to be removed first,
            // because a view can have only one parent.
            ViewGroup parent = (ViewGroup) target.getParent();
            container = new FrameLayout(getContext());
            // With no parent the container is placed nowhere, and the target is only moved into
            // the detached container.
            if (parent != null) {
                int index = parent.indexOfChild(target);
                ViewGroup.LayoutParams params = target.getLayoutParams();
                parent.removeView(target);
                parent.addView(container, index, params);
            }
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Added after the target, so the FrameLayout draws the badge on top of it.
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        applyLayout();
    }

    private void applyLayout() {
        // Until the badge holds FrameLayout params, for example when it was built with a null
        // target, the setters only store their values; these take effect on a later setter call
        // once the badge is in a FrameLayout.
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                params.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                params.gravity = Gravity.CENTER;
                break;
            case POSITION_CENTER_LEFT:
                params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case POSITION_CENTER_RIGHT:
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            default:
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        // The same horizontal margin goes left and right and the same vertical one top and bottom,
        // so only the margins on the gravity's edges move the badge.
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        setLayoutParams(params);
    }

    public void setBadgePosition(int position) {
        badgePosition = position;
        applyLayout();
    }

    public void setHorizontalBadgeMargin(int margin) {
        horizontalMargin = margin;
        applyLayout();
    }

    public void setVerticalBadgeMargin(int margin) {
        verticalMargin = margin;
        applyLayout();
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    /**
     * Shows a price such as "$12.50".
     */
    public void setPaymentAmount(float amount) {
        // Locale.US keeps the dot as the decimal mark on any device; 3.456f gives "$3.46". The
        // badge stays hidden until show() is called.
        setText(String.format(Locale.US, "$%.2f", amount));
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private int dip(float value) {
        // Converts dp to pixels and truncates; 5 dp at density 1.5 is 7.5 px, which becomes 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
