// Replacement for androidx.emoji2 EmojiEditText (emoji2-views not served): AppCompatEditText already handles emoji through EmojiCompat (emoji2-views-helper).
package androidx.emoji2.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EmojiEditText extends AppCompatEditText {

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
