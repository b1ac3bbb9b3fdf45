package app.core;

import android.view.View;

/**
 * Edits the entry with the "uuid" extra (CardViewActivity's edit menu). Saving returns 5000;
 * deleting and the favourite mark stay with EntryDetailActivity.
 */
public class EntryEditActivity extends EntryDetailActivity {

    @Override
    protected void loadContentViews() {
        super.loadContentViews();
        setTitle(R.string.entry_edit_title);
        findViewById(R.id.entry_delete).setVisibility(View.GONE);
        findViewById(R.id.entry_favorite).setVisibility(View.GONE);
    }

    @Override
    protected String getUpstreamViewName() {
        return "Entry Edit View";
    }

    @Override
    int savedResultCode() {
        return 5000;
    }
}
