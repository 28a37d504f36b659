// Replacement for androidx.emoji2 EmojiTextView (emoji2-views not served): AppCompatTextView already shows emoji through EmojiCompat (emoji2-views-helper).
package androidx.emoji2.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiTextView extends AppCompatTextView {

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
