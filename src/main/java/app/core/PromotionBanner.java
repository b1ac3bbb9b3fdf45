package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The card list's promotion banner: the gift text and its close button (layout card_list).
 */
public class PromotionBanner extends LinearLayout {
    public PromotionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
