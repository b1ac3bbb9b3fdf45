/*
 * Hides the promotion banner by looking it up in the fragment's current view at click time, rather
 * than holding the banner view itself.
 */
package app.core;

import android.view.View;

/**
 * Close button of the card list's promotion banner: hides the banner.
 */
final class PromotionClickListener implements View.OnClickListener {
    private final EntryListFragment fragment;
    private final PromotionHelper helper;

    PromotionClickListener(EntryListFragment fragment, PromotionHelper helper) {
        this.fragment = fragment;
        this.helper = helper;
    }

    @Override
    public void onClick(View view) {
        // getView() is null before the fragment's view exists or after it is destroyed. In that
        // case the tap does nothing.
        View root = fragment.getView();
        if (root != null) {
            root.findViewById(R.id.promotion_banner).setVisibility(View.GONE);
        }
    }
}
