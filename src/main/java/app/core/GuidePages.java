/*
 * Holds string resource ids, one per guide page; count bounds the indices get accepts, and each
 * page and its title read the same id back from the fragment's arguments.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The guide's pages, one text each.
 */
final class GuidePages {
    private static final int[] TEXTS = {R.string.guide_page_1, R.string.guide_page_2, R.string.guide_page_3};

    static int count() {
        return TEXTS.length;
    }

    static BaseFragment get(int i) {
        Page page = new Page();
        Bundle args = new Bundle();
        // The resource id, not the text, goes into the arguments, so a recreated fragment rebuilds
        // from them; i outside 0 to count()-1 throws.
        args.putInt("text", TEXTS[i]);
        page.setArguments(args);
        return page;
    }

    public static final class Page extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getActivity());
            text.setText(getArguments().getInt("text"));
            return text;
        }

        @Override
        public String getTitle(Context context) {
            // Resolves the same id the page displays, so title and text always match.
            return context.getString(getArguments().getInt("text"));
        }
    }
}
