package app.core;

import android.widget.EditText;

/**
 * The parts of a masked field (MaskedTextView): the EditText that shows the value, and whether it
 * keeps its typeface when revealed (otherwise the callers reset it to the default typeface).
 */
public final class FieldLayout {

    public static final class Holder {
        public final EditText editText;
        public final boolean keepTypeface;

        Holder(EditText editText, boolean keepTypeface) {
            this.editText = editText;
            this.keepTypeface = keepTypeface;
        }
    }
}
