package app.core;

import android.app.PendingIntent;
import android.app.slice.Slice;
import android.graphics.drawable.Icon;

import androidx.autofill.inline.v1.InlineSuggestionUi;

/** Holder of {@link Presentation}, the content of an inline autofill suggestion. */
public final class InventoryResult {

    private InventoryResult() {
    }

    /** An inline suggestion's content as a Slice, built by androidx.autofill's InlineSuggestionUi. */
    public static final class Presentation {

        public final Slice slice;

        private Presentation(Slice slice) {
            this.slice = slice;
        }

        /** InlineSuggestionUi's content builder: set the fields, then build. */
        public static final class Builder {

            private final PendingIntent action;
            public CharSequence contentDescription;
            public CharSequence title;
            public CharSequence subtitle;
            public Icon icon;

            public Builder(PendingIntent action) {
                this.action = action;
            }

            public Presentation build() {
                InlineSuggestionUi.Content.Builder builder = InlineSuggestionUi.newContentBuilder(action);
                if (contentDescription != null) builder.setContentDescription(contentDescription);
                if (title != null) builder.setTitle(title);
                if (subtitle != null) builder.setSubtitle(subtitle);
                if (icon != null) builder.setStartIcon(icon);
                return new Presentation(builder.build().getSlice());
            }
        }
    }
}
