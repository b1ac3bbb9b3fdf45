package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A read-only field whose value is masked until revealed. The callers switch the input type of
 * holder.editText between 129 (masked) and 131217 (shown) and set the text; the android:text of
 * the layout is the first (masked) text. Taps go to the field itself.
 */
public class MaskedTextView extends FrameLayout {

    public final FieldLayout.Holder holder;

    public MaskedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EditText editText = new EditText(context);
        editText.setInputType(129);
        editText.setFocusable(false);
        editText.setClickable(false);
        editText.setLongClickable(false);
        editText.setBackground(null);
        if (attrs != null) {
            editText.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
        }
        addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder = new FieldLayout.Holder(editText, false);
    }

    public void setText(CharSequence text) {
        holder.editText.setText(text);
    }
}
