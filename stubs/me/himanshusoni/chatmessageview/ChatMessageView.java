// Replacement for the himanshu-soni ChatMessageView (library not served): a layout that holds one chat bubble.
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Lays out its children like a RelativeLayout; when the layout gives it no background it draws a
 * rounded light-grey bubble behind them.
 */
public class ChatMessageView extends RelativeLayout {

    public ChatMessageView(Context context) {
        this(context, null);
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library: no arrow, no custom attributes.
        if (getBackground() == null) {
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(0xffeeeeee);
            bubble.setCornerRadius(12 * getResources().getDisplayMetrics().density);
            setBackground(bubble);
        }
    }
}
