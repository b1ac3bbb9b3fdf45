/*
 * Click handler attached to each entry row. It forwards the clicked view to the adapter's item
 * listener when one is set and does nothing otherwise.
 */
package app.core;

import android.view.View;

final class EntryClickListener implements View.OnClickListener {
    private EntryListFragment.EntryAdapter adapter;
    private int position;

    EntryClickListener(EntryListFragment.EntryAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        if (adapter.itemClickListener != null) {
            adapter.itemClickListener.onItemClick(view);
        }
    }
}
