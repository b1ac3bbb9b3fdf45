/*
 * Shows the vault's non-deleted entries as a sorted list or grid of cards, with live search and a
 * promotion banner. reloadEntries builds unique display keys and a key-to-entry map. updateAdapter
 * wraps a copy of those keys in a new EntryAdapter, and the search listener edits that copy in
 * place with fine-grained notifications. Tapping a card opens CardViewActivity with a
 * shared-element transition, and a result naming a new entry makes onResume scroll to it. The
 * fragment listens on the event bus only between onResume and onPause.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;
import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.pojo.Entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class EntryListFragment extends BaseFragment {

    // When set, the search field is expanded the next time the options menu is created
    public static boolean expandSearchOnResume = false;
    /**
     * Points at whichever of the two RecyclerViews in card_list is currently shown;
     * setupRecyclerView reassigns it on every layout switch.
     */
    RecyclerView recyclerView;
    private EntryAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    // Entry name to scroll to once the list is shown again
    private String pendingScrollTarget = "";
    /**
     * Maps each display key in sortedKeys to its entry. onBindViewHolder and the search filter
     * look entries up here, so it must be rebuilt together with sortedKeys.
     */
    private ConcurrentHashMap<String, Entry> entriesByKey;
    /**
     * Full key list, sorted case-insensitively. The instance is reused across reloads, and the
     * adapter works on its own copy, so filtering never changes it.
     */
    private ArrayList<String> sortedKeys;
    /**
     * True in grid mode. onCreateView forces it to false on phones, and the switch menu item flips
     * it.
     */
    private boolean gridLayout = true;
    private ItemClickListener clickListener = new ItemClickListener() {
        @Override
        public final void onItemClick(View view) {
            // The tag is the EntryViewHolder set in its constructor, and the clicked view is the
            // row's itemView, so the cast holds.
            EntryListFragment.EntryAdapter.EntryViewHolder holder =
                    (EntryListFragment.EntryAdapter.EntryViewHolder) view.getTag();
            // open entry
            String transitionName = "";
            Intent intent = new Intent(getActivity(), CardViewActivity.class);
            intent.putExtra("uuid", holder.entryId);
            // Below Lollipop the transition name stays empty and no transition-name extra is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionName = holder.iconView.getTransitionName();
                intent.putExtra("transionname", transitionName);
            }
            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), holder.iconView,
                    transitionName).toBundle();
            // Request code 10002; the matching result arrives in onActivityResult.
            ActivityCompat.startActivityForResult(getActivity(), intent,
                    10002, bundle);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View list = inflater.inflate(R.layout.card_list, container, false);
        // check if tablet
        if (!getActivity().getResources().getBoolean(R.bool.is_tablet)) {
            gridLayout = false;
        }

        // Must run before setHasFixedSize because it assigns recyclerView. reloadEntries must also
        // precede updateAdapter, which returns early while sortedKeys is null.
        setupRecyclerView(list);
        recyclerView.setHasFixedSize(true);
        setHasOptionsMenu(true);
        reloadEntries();
        updateAdapter();
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PromotionHelper helper = PromotionHelper.getInstance();
        PromotionBanner promo = view.findViewById(R.id.promotion_banner);
        TextView giftText = promo.findViewById(R.id.promotion_gift_text);

        // The banner shows only once a day has passed since first open; otherwise it is hidden.
        if (PromotionHelper.isOneDayPassedSinceFirstOpen()) {
            promo.setVisibility(View.VISIBLE);
            // the expiry date is at most 30 days away
            if (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30) >=
                    PromotionHelper.getExpiryMillis()) {
                // The gift text is filled in only when the expiry is within 30 days. With the
                // expiry 20 days away, now plus 30 days passes it and the text is set; at 40 days
                // away the text is left unchanged.
                giftText.setText(String.format(getString(R.string.promo_gift),
                        PromotionHelper.getFormattedExpiryDate()));
            }
        } else {
            promo.setVisibility(View.GONE);
        }
        // The close button gets its listener whether or not the banner is shown.
        view.findViewById(R.id.promotion_close_button).setOnClickListener(new PromotionClickListener(this, helper));
    }

    /**
     * Shows one of the two RecyclerViews and hides the other. Only list mode installs a
     * LinearLayoutManager here; the grid branch sets no layout manager.
     */
    private void setupRecyclerView(View list) {
        if (!gridLayout) {
            recyclerView = list.findViewById(R.id.entry_recycler_list_content);
            recyclerView.setVisibility(View.VISIBLE);
            list.findViewById(R.id.entry_recycler_grid).setVisibility(View.GONE);
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
        } else {
            recyclerView = list.findViewById(R.id.entry_recycler_grid);
            recyclerView.setVisibility(View.VISIBLE);
            list.findViewById(R.id.entry_recycler_list_content).setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Replaces the adapter rather than updating it, which also drops any active search filter.
     * Does nothing before the first reload or while the fragment is detached from an activity.
     */
    private void updateAdapter() {

        if (null == sortedKeys) {
            return;
        }
        if (null == getActivity()) {
            return;
        }

        adapter = new EntryAdapter(getActivity(), clickListener, sortedKeys);
        // In grid mode recyclerView must be the GridRecyclerView chosen by setupRecyclerView,
        // which receives the item count and the card margin.
        if (gridLayout) {
            ((GridRecyclerView) recyclerView).setMarginAndCount(adapter.getItemCount(),
                    getResources().getDimensionPixelSize(R.dimen.card_margin));
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Bus event handler. It is delivered only while the fragment is registered, which is between
     * onResume and onPause.
     */
    @Subscribe
    public void onEntriesMergedUnderneath(EntriesMergedUnderneathEvent event) {
        reloadEntries();
        updateAdapter();
    }

    @Override
    public void onResume() {
        // Registers before reloading so that merges during the visible period reach this fragment.
        BusProvider.getInstance().register(this);
        super.onResume();
        reloadEntries();
        // Resets the adapter to the full key list, clearing any leftover search filter. adapter is
        // non-null here because onCreateView already built it.
        adapter.visibleKeys = new ArrayList<>(sortedKeys);
        adapter.notifyDataSetChanged();

        int index = 0;
        // The pending target is cleared only once it is found, so an unmatched name is tried again
        // on the next resume.
        if (!pendingScrollTarget.isEmpty()) {
            index = indexOfPendingTarget();
            if (index != -1) {
                recyclerView.scrollToPosition(index);
                pendingScrollTarget = "";
            }
        }
    }

    /**
     * Linear, case-insensitive search of sortedKeys for pendingScrollTarget that returns -1 when
     * the name is absent. A target "mail" matches the key "Mail", but a duplicate shown as "Mail
     * 2" is found only by that full key.
     */
    private int indexOfPendingTarget() {
        for (int i = 0; i < sortedKeys.size(); i++) {
            String key = sortedKeys.get(i);
            if (pendingScrollTarget.equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_card_list, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();


        // Consumes the one-shot flag so the search field expands only once.
        if (EntryListFragment.expandSearchOnResume) {
            item.expandActionView();
            EntryListFragment.expandSearchOnResume = false;
        }

        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        CharSequence title = actionBar.getTitle();
        // On phones with a title longer than 16 characters, settings moves to the overflow menu
        // and both item titles are coloured white.
        if (!getActivity().getResources().getBoolean(R.bool.is_tablet)) {
            if (title != null && title.length() > 16) {
                MenuItem settingsItem = menu.findItem(R.id.action_settings);
                settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                SpannableString searchTitle = new SpannableString(item.getTitle());
                searchTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, item.getTitle().length(), 0);
                item.setTitle(searchTitle);
                SpannableString settingsTitle = new SpannableString(settingsItem.getTitle());
                settingsTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, settingsItem.getTitle().length(), 0);
                settingsItem.setTitle(settingsTitle);
            }
        }

        // The grid/list switch is offered only on tablets.
        item = menu.findItem(R.id.action_switch_to_list);
        if (getActivity() != null) {
            item.setVisible(getActivity().getResources().getBoolean(R.bool.is_tablet));
        }

        // Styles SearchView's inner text field and plate, looked up by their support-library IDs.
        TextView searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.WHITE);
        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundResource(R.drawable.search_view_underline);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String query) {

                ArrayList<String> newKeys; //  match passed string

                // An empty query restores every key. The shared sortedKeys is only read below and
                // never changed.
                if (query.isEmpty()) {
                    newKeys = sortedKeys;
                } else {
                    newKeys = new ArrayList<>();
                    // Case-insensitive substring match against service, username, URL or notes;
                    // null fields never match.
                    query = query.toLowerCase();
                    for (String key : sortedKeys) {
                        Entry entry = entriesByKey.get(key);
                        if ((entry.getService() != null
                                && entry.getService().toLowerCase().contains(query))
                                || (entry.getUsername() != null
                                && entry.getUsername().toLowerCase().contains(query))
                                || (entry.getUrl() != null
                                && entry.getUrl().toLowerCase().contains(query))
                                || (entry.getNotes() != null
                                && entry.getNotes().toLowerCase().contains(query))) {
                            newKeys.add(key);
                        }
                    }
                }

                // Turns visibleKeys into filteredKeys in three passes, each notifying the adapter
                // so rows animate. Removal walks backwards so pending indexes stay valid,
                // insertion puts each missing key at its target index, and a final backward pass
                // moves misplaced keys. Example: visible [A,B,C] with filtered [C,A] removes B to
                // give [A,C], inserts nothing, then moves A from 0 to 1, giving [C,A].
                EntryListFragment.EntryAdapter adapter = EntryListFragment.this.adapter;
                ArrayList<String> filteredKeys = newKeys;
                for (int curIndex = adapter.visibleKeys.size() - 1; curIndex >= 0; --curIndex) {
                    if (!filteredKeys.contains(adapter.visibleKeys.get(curIndex))) {
                        adapter.visibleKeys.remove(curIndex);
                        adapter.notifyItemRemoved(curIndex);
                    }
                }
                for (int curIndex = 0; curIndex < filteredKeys.size(); curIndex++) {
                    String key = filteredKeys.get(curIndex);
                    if (!adapter.visibleKeys.contains(key)) {
                        adapter.visibleKeys.add(curIndex, key);
                        adapter.notifyItemInserted(curIndex);
                    }
                }
                for (int curIndex = filteredKeys.size() - 1; curIndex >= 0; --curIndex) {
                    String key = filteredKeys.get(curIndex);
                    int oldIndex = adapter.visibleKeys.indexOf(key);
                    if (oldIndex >= 0 && oldIndex != curIndex) {
                        String movedKey = adapter.visibleKeys.remove(oldIndex);
                        adapter.visibleKeys.add(curIndex, movedKey);
                        adapter.notifyItemMoved(oldIndex, curIndex);
                    }
                }

                recyclerView.scrollToPosition(0);
                // Returning true marks the query change as handled.
                return true;
            }

            @Override
            public final boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to SearchView's default behaviour.
                return false;
            }
        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The icon shows the layout the switch leads to: grid mode shows the list icon, and list
        // mode shows the grid icon.
        if (gridLayout) {
            menu.findItem(R.id.action_switch_to_list).setIcon(R.drawable.ic_menu_list);
        } else {
            menu.findItem(R.id.action_switch_to_list).setIcon(R.drawable.ic_menu_grid);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_settings) {
            ((MainActivity) getActivity()).showCardTypeDialog(this);
            return true;
        }

        if (menuItem.getItemId() == R.id.action_switch_to_list) {
            //change grid/list state
            if (gridLayout) {
                gridLayout = false;
            } else {
                gridLayout = true;
            }
            // Rebinds recyclerView to the other view, then builds a fresh adapter for it.
            // invalidateOptionsMenu makes onPrepareOptionsMenu swap the icon.
            setupRecyclerView(getView());
            updateAdapter();
            // redraw menu
            getActivity().invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void refreshEntries() {
        reloadEntries();
        updateAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a resultCode of 6000 with data can carry a new entry name to scroll to on resume.
        if (resultCode == 6000 && data != null) {
            String newEntryName = data.getStringExtra("newEntryName");
            if (newEntryName != null) {
                pendingScrollTarget = newEntryName;
            }
        }
    }

    /**
     * Rebuilds the keys from entries that are not deleted. A null service becomes " ". Duplicates
     * get a numbered suffix: three "Mail" entries give "Mail", "Mail 2", "Mail 3".
     */
    private void reloadEntries() {
        // Entries come from the shared vault held by AccountManager.
        ArrayList<Entry> entries = AccountManager.getInstance().vault.entries;
        if (null == sortedKeys) {
            sortedKeys = new ArrayList<>();
        } else {
            sortedKeys.clear();
        }

        if (this.entriesByKey == null) {
            this.entriesByKey = new ConcurrentHashMap<>();
        } else {
            entriesByKey.clear();
        }
        for (Entry entry : entries) {
            if (!entry.isDeleted()) {
                String key = entry.getService();
                // ConcurrentHashMap rejects null keys, so a null service is mapped to a single
                // space.
                if (key == null) {
                    key = " ";
                }
                int i = 2;
                String service = key;
                // The suffix loop also skips keys taken by real services: vault order "Mail 2",
                // "Mail", "Mail" yields "Mail 2", "Mail" and "Mail 3".
                while ((entriesByKey.get(key)) != null) {
                    key = service + " " + i;
                    i++;
                }
                sortedKeys.add(key);
                entriesByKey.put(key, entry);
            }
        }

        // Sorting happens after suffixing, so suffix numbers follow vault order rather than
        // alphabetical order.
        Collections.sort(sortedKeys, new Comparator() {
            @Override
            public final int compare(Object object1, Object object2) {
                return ((String) object1).compareToIgnoreCase((String) object2);
            }
        });
    }

    interface ItemClickListener {
        void onItemClick(View view);
    }

    /**
     * Binds cards from its own visibleKeys copy, which the search listener edits directly, and
     * resolves entries through the fragment's entriesByKey.
     */
    final class EntryAdapter extends RecyclerView.Adapter {
        ArrayList<String> visibleKeys;
        ItemClickListener itemClickListener;
        private Context context;
        private EntryListFragment owner;


        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            EntryViewHolder holder = (EntryViewHolder) viewHolder;
            Entry entry = owner.entriesByKey.get(visibleKeys.get(position));
            holder.entryId = entry.getId();
            // The title is the entry's service, not the suffixed key, so duplicates show the same
            // title.
            holder.titleView.setText(entry.getService());
            holder.style = entry.getStyle();
            IconFactory iconFactory = new IconFactory(this.context);
            holder.iconView.setImageDrawable(iconFactory
                    .create(entry.getStyle(), entry.getColor(),
                            entry.getService()).drawable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The transition name is "share" plus the position; the click listener reads the
                // same name back from the icon.
                String transitionName = "share"+String.valueOf(position);
                holder.iconView.setTransitionName(transitionName);
            }
            // The listener goes on the row's itemView, so the view passed on to onItemClick
            // carries the holder as its tag.
            holder.itemView.setOnClickListener(new EntryClickListener(this, position));
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
            View view = LayoutInflater.from(this.context)
                    .inflate(R.layout.card_item, parent, false);

            return new EntryViewHolder(view);
        }

        public EntryAdapter(Context context,
                            ItemClickListener listener,
                            ArrayList<String> keys) {
            super();
            owner = EntryListFragment.this;
            this.context = context;
            visibleKeys = new ArrayList<>(keys);
            itemClickListener = listener;
            // Stable IDs let RecyclerView track rows across the remove, insert and move
            // notifications sent by the search filter.
            setHasStableIds(true);
        }

        @Override
        public final int getItemCount() {
            return visibleKeys.size();
        }

        @Override
        public final long getItemId(int position) {
            // The ID is the key string's hashCode, so a row keeps its ID when the filter moves it.
            return visibleKeys.get(position).hashCode();
        }

        public final class EntryViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView iconView;
            String style;
            String entryId;
            private EntryAdapter adapter;

            public EntryViewHolder(View itemView) {
                super(itemView);
                this.adapter = EntryAdapter.this;
                titleView = itemView.findViewById(R.id.card_title);
                iconView = itemView.findViewById(R.id.card_icon);
                // The tag lets the click listener recover this holder from the clicked view.
                itemView.setTag(this);
            }
        }
    }
}
