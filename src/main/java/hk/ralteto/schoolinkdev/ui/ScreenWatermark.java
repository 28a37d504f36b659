package hk.ralteto.schoolinkdev.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A line of faint text laid over the whole activity content, for example the user name across a
 * confidential screen. Set the public fields, then show(); dismiss() takes it away again. It does
 * not take touches.
 */
public class ScreenWatermark extends View {

    /**
     * Changing a public field does not redraw by itself; call show() or invalidate() afterwards.
     */
    public int textColor;
    /**
     * In scaled pixels (sp).
     */
    public int textSize;
    public String text = "";
    /**
     * Horizontal placement as a Gravity value; only its horizontal part is used.
     */
    public int gravity = Gravity.CENTER_HORIZONTAL;
    /**
     * Degrees, turning the text about its own centre.
     */
    public float rotation;

    private float verticalPosition = 0.5f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * textColor and textSize start from the style's android:textColor and android:textSize.
     */
    public ScreenWatermark(Context context, AttributeSet attrs, int styleRes) {
        super(context, attrs, 0, styleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.textColor}, 0, styleRes);
        // Falls back to 18sp, turned into pixels, when the style gives no textSize.
        float px = a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        // Stored back in sp and rounded, so 36px at scaled density 2 gives 18.
        textSize = Math.round(px / getResources().getDisplayMetrics().scaledDensity);
        // Falls back to translucent black when the style gives no textColor.
        textColor = a.getColor(1, 0x33000000);
        a.recycle();
        // Neither clickable nor focusable, so touches and focus reach the content underneath.
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Where the text's centre line sits, as a fraction of the height (0 top, 1 bottom).
     */
    public void setVerticalPosition(float position) {
        verticalPosition = position;
        invalidate();
    }

    public void show() {
        // Added only once and only to an Activity's content; otherwise show() just redraws.
        if (getParent() == null && getContext() instanceof Activity) {
            ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
            if (content != null) {
                // Added last, so it is drawn above the content's other children.
                content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        invalidate();
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text == null || text.isEmpty()) {
            return;
        }
        paint.setColor(textColor);
        // The sp size is turned into pixels on each draw, so a new textSize applies on the next
        // redraw.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
        float textWidth = paint.measureText(text);
        float x;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                // x is the centre of the text; LEFT puts the centre half a width in, so the text
                // starts at 0.
                x = textWidth / 2;
                break;
            case Gravity.RIGHT:
                x = getWidth() - textWidth / 2;
                break;
            default:
                x = getWidth() / 2f;
                break;
        }
        float y = getHeight() * verticalPosition;
        canvas.save();
        // Turns about the text's centre; save and restore keep the rotation off later drawing.
        canvas.rotate(rotation, x, y);
        // Moves the baseline so the text is centred on y: ascent −20 and descent 5 move it down
        // 7.5.
        canvas.drawText(text, x - textWidth / 2, y - (paint.descent() + paint.ascent()) / 2, paint);
        canvas.restore();
    }
}
