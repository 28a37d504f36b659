// Replacement for the nekocode BadgeDrawable (library not served): a rounded badge with one text.
package cn.nekocode.badge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The badge is as big as its text plus the padding; it is drawn at the left of its bounds and
 * centred vertically.
 */
public class BadgeDrawable extends Drawable {

    public static final int TYPE_ONLY_ONE_TEXT = 2;

    public static class Config {
        public int type = TYPE_ONLY_ONE_TEXT;
        public String text1 = "";
        public float textSize = 24;
        public int badgeColor = 0xffff0000;
        public int textColor = 0xffffffff;
        public float cornerRadius = 8;
        public float paddingLeft, paddingTop, paddingRight, paddingBottom, paddingCenter;
    }

    public static class Builder {
        private final Config mConfig = new Config();

        /**
         * The type is kept in Config but nothing reads it, so draw() always lays out text1 alone,
         * whereas in the library the type chooses between a number, one text and two texts.
         */
        public Builder type(int type) {
            mConfig.type = type;
            return this;
        }

        /**
         * center is the gap between two texts, so with one text it is not used.
         */
        public Builder padding(float left, float top, float right, float bottom, float center) {
            mConfig.paddingLeft = left;
            mConfig.paddingTop = top;
            mConfig.paddingRight = right;
            mConfig.paddingBottom = bottom;
            mConfig.paddingCenter = center;
            return this;
        }

        public Builder cornerRadius(float radius) {
            mConfig.cornerRadius = radius;
            return this;
        }

        public Builder textSize(float size) {
            mConfig.textSize = size;
            return this;
        }

        public Builder textColor(int color) {
            mConfig.textColor = color;
            return this;
        }

        public Builder badgeColor(int color) {
            mConfig.badgeColor = color;
            return this;
        }

        public Builder text1(String text) {
            mConfig.text1 = text;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(mConfig);
        }
    }

    private final Config mConfig;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BadgeDrawable(Config config) {
        mConfig = config;
        mPaint.setTextSize(config.textSize);
    }

    private float textWidth() {
        return mConfig.text1 == null ? 0 : mPaint.measureText(mConfig.text1);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(mConfig.paddingLeft + textWidth() + mConfig.paddingRight);
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        return (int) Math.ceil(mConfig.paddingTop + metrics.descent - metrics.ascent + mConfig.paddingBottom);
    }

    @Override
    public void draw(Canvas canvas) {
        float width = getIntrinsicWidth();
        float height = getIntrinsicHeight();
        float left = getBounds().left;
        float top = getBounds().top + (getBounds().height() - height) / 2;

        mPaint.setColor(mConfig.badgeColor);
        canvas.drawRoundRect(new RectF(left, top, left + width, top + height), mConfig.cornerRadius, mConfig.cornerRadius, mPaint);

        if (mConfig.text1 != null) {
            mPaint.setColor(mConfig.textColor);
            canvas.drawText(mConfig.text1, left + mConfig.paddingLeft, top + mConfig.paddingTop - mPaint.getFontMetrics().ascent, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
