/*
 * Fills five dashboard rows with a label and a count taken from EntryStore's collections. Each row
 * opens the details screen for its own index. The counts are computed when the view is created and
 * again on every resume, so they reflect changes made on other screens. ROWS, LABELS and the
 * counts array are parallel, and a row's index is also the "strength" value it sends.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.key.internal.pojo.Entry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The main screen's dashboard tab: counts of all, shared, expired, reused and weak entries; a tap
 * opens DashboardDetailsActivity with that category as "strength" 0..4 (reused also hands its
 * count as "reused").
 */
public class OverviewFragment extends BaseFragment {
    /**
     * The order here must match LABELS and the counts built in refreshEntries.
     */
    private static final int[] ROWS = {R.id.overview_all, R.id.overview_shared, R.id.overview_expired,
            R.id.overview_reused, R.id.overview_weak};
    private static final int[] LABELS = {R.string.overview_all, R.string.overview_shared,
            R.string.overview_expired, R.string.overview_reused, R.string.overview_weak};
    /**
     * Null until onCreateView runs, which refreshEntries checks for.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_overview, container, false);
        for (int i = 0; i < ROWS.length; i++) {
            // The anonymous listener needs a final copy of the loop index.
            final int strength = i;
            view.findViewById(ROWS[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DashboardDetailsActivity.class);
                    intent.putExtra("strength", strength);
                    // The reused count is computed at tap time, not taken from the last refresh.
                    if (strength == 3) intent.putExtra("reused", reusedCount());
                    startActivity(intent);
                }
            });
        }
        refreshEntries();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshEntries();
    }

    @Override
    public void refreshEntries() {
        // Before onCreateView there is no view to update, so this call does nothing.
        if (view == null) return;
        // A collection that is not loaded yet counts as 0.
        int[] counts = {size(EntryStore.all), size(EntryStore.shared), size(EntryStore.expired),
                reusedCount(), size(EntryStore.weak)};
        for (int i = 0; i < ROWS.length; i++) {
            ((TextView) view.findViewById(ROWS[i])).setText(getString(LABELS[i]) + " (" + counts[i] + ")");
        }
    }

    private static int size(Collection<?> list) {
        return list == null ? 0 : list.size();
    }

    /** Entries that share their password with another: all entries of the reused groups. */
    private static int reusedCount() {
        int count = 0;
        if (EntryStore.grouped != null) {
            // Sums the sizes of all groups. For example, groups of 2 and 3 entries give 5.
            for (Object group : EntryStore.grouped.values()) {
                count += ((ArrayList<Entry>) group).size();
            }
        }
        return count;
    }
}
