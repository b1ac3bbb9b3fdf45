/*
 * Shows one dashboard category of entries, chosen by the "strength" intent extra, using the static
 * lists held on EntryStore. loadContentViews styles the header and action bar title for that
 * category, then either builds a flat row list with buildAdapter or, for the reused case, sorts
 * the grouped map by group size and builds header-plus-entries rows with buildGroupedAdapter.
 * EntryAdapter inflates a fresh row for each position: section rows show a masked key that a
 * toggle icon reveals or hides, and entry rows open EntryDetailActivity with a shared-element
 * transition on the icon. A result code of 6000 coming back from any started activity recreates
 * this activity.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import com.telteno.key.internal.pojo.Entry;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DashboardDetailsActivity extends BaseActivity {

    /**
     * Set only by buildAdapter or buildGroupedAdapter; it stays null when the selected list is
     * null or empty, or when strength matches no case.
     */
    private EntryAdapter adapter;
    /**
     * Category selector read from the intent: 0 all, 1 shared, 2 expired, 3 reused groups, 4 weak;
     * a missing extra gives 0.
     */
    private int strength;
    private ListView listView;
    /**
     * Id of the entry whose detail button was tapped last, written in EntryAdapter.onClick.
     */
    private String selectedId;

    // A list row: kind 1 carries a SectionHeader, kind 2 an Entry
    final class ListItem {
        int kind;
        Object payload;

        public ListItem(int kind, Object payload) {
            this.kind = kind;
            this.payload = payload;
        }
    }

    /**
     * count is the number of entries in the group and key is the group's map key, which the header
     * row keeps hidden behind dots until toggled.
     */
    final class SectionHeader {
        int count;
        String key;

        public SectionHeader(int count, String key) {
            this.count = count;
            this.key = key;
        }
    }

    /**
     * Keeps its own reference to the row list, and getCount reads that list; the adapter also
     * serves as the click listener for every entry row's detail button.
     */
    final class EntryAdapter extends ArrayAdapter<ListItem> implements View.OnClickListener {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<ListItem> items;

        public EntryAdapter(Context context, ArrayList<ListItem> items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused for rows of kind 1 or 2; a new row is inflated on every
            // call. A null item or any other kind returns convertView unchanged, which may be
            // null.
            View view = convertView;
            IconFactory iconFactory;
            Drawable iconDrawable;
            EntryHolder holder;
            SectionHolder sectionHolder;
            SectionHeader section;
            ListItem item = this.items.get(position);
            if (item == null) {
                view = convertView;
            } else {
                if (item.kind == 2) {
                    // Inflated without a parent, so the row's root layout params from the XML are
                    // not applied against the list.
                    view = this.inflater.inflate(R.layout.item_dashboard_entry, null);
                    Entry entry = (Entry) item.payload;
                    if (entry.isDeleted()) {
                        // A deleted entry gets the bare inflated row, with no holder tag, icon,
                        // label or click listener.
                        return view;
                    } else {
                        holder = new EntryHolder();
                        holder.iconView = view.findViewById(R.id.dashboard_entry_icon);
                        holder.serviceLabel = view.findViewById(R.id.dashboard_entry_service);
                        holder.serviceLabel.setTextColor(ContextCompat.getColor(this.context, R.color.dashboard_dark));
                        holder.detailButton = view.findViewById(R.id.dashboard_detail_button);
                        // onClick finds this holder through the button's parent tag, so the detail
                        // button must sit directly inside a RelativeLayout that is the row root.
                        view.setTag(holder);
                        // A new IconFactory is built for each row, and its result is used only for
                        // the drawable.
                        iconFactory = new IconFactory(this.context);
                        iconDrawable = iconFactory.create(entry.getStyle(), entry.getColor(), entry.getService()).drawable;
                        holder.iconView.setImageDrawable(iconDrawable);
                        holder.serviceLabel.setText(entry.getService());
                        holder.entryId = entry.getId();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Position 3 gives "share3", so each visible row has its own
                            // transition name for the shared-element animation started in onClick.
                            holder.iconView.setTransitionName("share" + String.valueOf(position));
                        }
                        holder.detailButton.setOnClickListener(this);
                    }
                } else if (item.kind == 1) {
                    section = (SectionHeader) item.payload;
                    view = this.inflater.inflate(R.layout.item_dashboard_group, null);
                    sectionHolder = new SectionHolder();
                    sectionHolder.label = view.findViewById(R.id.dashboard_label);
                    sectionHolder.keyField = view.findViewById(R.id.dashboard_key);
                    sectionHolder.toggleIcon = view.findViewById(R.id.dashboard_key_toggle);
                    view.setTag(sectionHolder);
                    // A group of 3 entries shows "3 " followed by the group label string.
                    sectionHolder.label.setText(section.count + " " + DashboardDetailsActivity.this.getResources().getString(R.string.dashboard_group_label));
                    sectionHolder.keyField.setText("........");
                    // 129 lacks one of the two bits of 144 (129 & 144 = 128), so the toggle below
                    // treats a freshly built row as masked.
                    sectionHolder.keyField.holder.editText.setInputType(129);
                    sectionHolder.keyValue = section.key;
                    // A new listener is created per header row and captures that row's
                    // sectionHolder, which is where the real key is read from.
                    sectionHolder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            boolean shown = true;
                            // Looks up the holder through the icon's parent tag, so the toggle
                            // icon must also be a direct child of the RelativeLayout row root.
                            SectionHolder holder = (SectionHolder) ((RelativeLayout) v.getParent()).getTag();
                            // Shown means both bits of 144 are set: 131217 & 144 = 144 counts as
                            // shown, 129 & 144 = 128 does not.
                            if ((holder.keyField.holder.editText.getInputType() & 144) != 144) {
                                shown = false;
                            }
                            // Hiding again restores the dots placeholder and input type 129, so
                            // the next tap takes the reveal path.
                            if (shown) {
                                holder.keyField.setText("........");
                                holder.keyField.holder.editText.setInputType(129);
                                holder.toggleIcon.setImageResource(R.drawable.visibility);
                                return;
                            }
                            // sectionHolder is the holder captured when this row was built, so this
                            // reveals that row's own key.
                            holder.keyField.setText(sectionHolder.keyValue);
                            FieldLayout.Holder mask = holder.keyField.holder;
                            mask.editText.setInputType(131217);
                            // Resets to the default typeface unless the field's holder asks to
                            // keep its own.
                            if (!mask.keepTypeface) {
                                mask.editText.setTypeface(Typeface.DEFAULT);
                            }
                            holder.toggleIcon.setImageResource(R.drawable.visibility_off);
                        }
                    });
                } else {
                    view = convertView;
                }
            }
            return view;
        }

        @Override
        public final void onClick(View v) {
            String transitionName = "";
            // Reads the holder from the row root's tag set in getView, which is why the button
            // must be a direct child of that row.
            EntryHolder holder = (EntryHolder) ((RelativeLayout) v.getParent()).getTag();
            Intent intent = new Intent(DashboardDetailsActivity.this, EntryDetailActivity.class);
            DashboardDetailsActivity.this.selectedId = holder.entryId;
            // The detail screen receives the entry id under "uuid" and its favourite state under
            // "isfavorite".
            intent.putExtra("uuid", DashboardDetailsActivity.this.selectedId);
            intent.putExtra("isfavorite", ResultReceiver.isFavorite(DashboardDetailsActivity.this.selectedId));
            // Before API 21 transitionName stays "", so no transition name extra is sent and the options get
            // an empty name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionName = holder.iconView.getTransitionName();
                intent.putExtra("transitionname", transitionName);
            }
            // Request code 10002 is passed, but onActivityResult below checks only the result
            // code.
            ActivityCompat.startActivityForResult(DashboardDetailsActivity.this, intent, 10002, ActivityOptionsCompat.makeSceneTransitionAnimation(DashboardDetailsActivity.this, holder.iconView, transitionName).toBundle());
        }
    }

    /**
     * View references for one entry row, plus the entry id that onClick forwards to the detail
     * screen.
     */
    static final class EntryHolder {
        ImageView detailButton;
        ImageView iconView;
        String entryId;
        TextView serviceLabel;
    }

    /**
     * keyValue holds the real group key while keyField shows only the dots placeholder.
     */
    static final class SectionHolder {
        TextView label;
        MaskedTextView keyField;
        ImageView toggleIcon;
        String keyValue;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_dashboard_details;
    }

    @Override
    protected String getUpstreamViewName() {
        return "Dashboard details View";
    }

    @Override
    protected void loadContentViews() {
        // With no intent nothing is loaded: listView is never looked up and no adapter is set.
        Intent intent = getIntent();
        if (intent != null) {
            int count;
            this.strength = intent.getIntExtra("strength", 0);
            this.listView = findViewById(R.id.dashboard_list);
            // Each case loads its list, styles the header for the non-empty or empty state, and
            // sets a title with the count; a value outside 0 to 4 matches no case and leaves the
            // list without an adapter.
            switch (this.strength) {
                case 0:
                    ArrayList<Entry> allEntries = EntryStore.all;
                    count = 0;
                    // A null list leaves the header untouched and count at 0, but the title is
                    // still set, ending in "(0)".
                    if (allEntries != null) {
                        count = allEntries.size();
                        if (allEntries.size() > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_all));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_all);
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(R.string.dashboard_all_header);
                            buildAdapter(allEntries);
                        } else {
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_empty);
                            TextView headerTitle = findViewById(R.id.dashboard_header_title);
                            headerTitle.setText(R.string.dashboard_empty_header);
                            headerTitle.setTextColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            headerTitle.setTypeface(null, Typeface.BOLD);
                            TextView emptyText = findViewById(R.id.dashboard_empty_text);
                            emptyText.setText(R.string.dashboard_all_empty);
                            emptyText.setVisibility(View.VISIBLE);
                            // The hidden view also gives up its space.
                            findViewById(R.id.dashboard_label).setVisibility(View.GONE);
                        }
                    }
                    // Twelve entries give the all-entries title followed by " (12)".
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_all_title) + " (" + count + ")");
                    break;
                case 1:
                    ArrayList<Entry> sharedEntries = EntryStore.shared;
                    count = 0;
                    if (sharedEntries != null) {
                        count = sharedEntries.size();
                        if (sharedEntries.size() > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_green));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_shared);
                            // The shared header string is formatted with "KEY" as its argument.
                            String sharedHeader = getResources().getString(R.string.dashboard_shared_header, "KEY");
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(sharedHeader);
                            buildAdapter(sharedEntries);
                        } else {
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_empty);
                            TextView headerTitle = findViewById(R.id.dashboard_header_title);
                            headerTitle.setText(R.string.dashboard_empty_header);
                            headerTitle.setTextColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            headerTitle.setTypeface(null, Typeface.BOLD);
                            TextView emptyText = findViewById(R.id.dashboard_empty_text);
                            emptyText.setText(R.string.dashboard_shared_empty);
                            emptyText.setVisibility(View.VISIBLE);
                            findViewById(R.id.dashboard_label).setVisibility(View.GONE);
                        }
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_shared_title) + " (" + count + ")");
                    break;
                case 2:
                    ArrayList<Entry> expiredEntries = EntryStore.expired;
                    count = 0;
                    if (expiredEntries != null) {
                        count = expiredEntries.size();
                        if (expiredEntries.size() > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_expired));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_expired);
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(R.string.dashboard_expired_header);
                            buildAdapter(expiredEntries);
                        } else {
                            // The empty expired list is styled apart from the other empty states:
                            // green header, its own image and the HTML info text instead of the
                            // shared empty text.
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_green));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_expired_none);
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(R.string.dashboard_expired_empty);
                            findViewById(R.id.dashboard_label).setVisibility(View.GONE);
                            TextView expiredText = findViewById(R.id.dashboard_expired_text);
                            expiredText.setVisibility(View.VISIBLE);
                            String expiredInfo = String.format(getResources().getString(R.string.dashboard_expired_info), new Object[]{"KEY"});
                            // Html.fromHtml with a mode flag exists from API 24; older devices use
                            // the one-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                expiredText.setText(Html.fromHtml(expiredInfo, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                expiredText.setText(Html.fromHtml(expiredInfo));
                            }
                        }
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_expired_title) + " (" + count + ")");
                    break;
                case 3:
                    AbstractMap map = EntryStore.grouped;
                    // The reused count comes from the "reused" extra, not from the map size, so
                    // the title and the empty check follow whatever the caller passed.
                    int reusedCount = intent.getIntExtra("reused", 0);
                    if (map != null) {
                        count = reusedCount;
                        if (reusedCount > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_reused));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_reused);
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(R.string.dashboard_reused_header);
                            // The entry set is copied into a list so it can be sorted; groups of
                            // sizes 2, 5 and 3 come out as 5, 3, 2.
                            LinkedList groups = new LinkedList(map.entrySet());
                            Collections.sort(groups, new CountComparator());
                            buildGroupedAdapter(groups);
                        } else {
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_empty);
                            TextView headerTitle = findViewById(R.id.dashboard_header_title);
                            headerTitle.setText(R.string.dashboard_empty_header);
                            headerTitle.setTextColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            headerTitle.setTypeface(null, Typeface.BOLD);
                            TextView emptyText = findViewById(R.id.dashboard_empty_text);
                            emptyText.setText(R.string.dashboard_reused_empty);
                            emptyText.setVisibility(View.VISIBLE);
                            findViewById(R.id.dashboard_label).setVisibility(View.GONE);
                        }
                    } else {
                        // A null map shows "(0)" in the title even when the "reused" extra is
                        // positive.
                        count = 0;
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_reused_title) + " (" + count + ")");
                    break;
                case 4:
                    ArrayList<Entry> weakEntries = EntryStore.weak;
                    count = 0;
                    if (weakEntries != null) {
                        count = weakEntries.size();
                        if (weakEntries.size() > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_weak);
                            String weakHeader = getResources().getString(R.string.dashboard_weak_header, "KEY");
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(weakHeader);
                            buildAdapter(weakEntries);
                        } else {
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_empty);
                            TextView headerTitle = findViewById(R.id.dashboard_header_title);
                            headerTitle.setText(R.string.dashboard_empty_header);
                            headerTitle.setTextColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            headerTitle.setTypeface(null, Typeface.BOLD);
                            TextView emptyText = findViewById(R.id.dashboard_empty_text);
                            emptyText.setText(R.string.dashboard_weak_empty);
                            emptyText.setVisibility(View.VISIBLE);
                            findViewById(R.id.dashboard_label).setVisibility(View.GONE);
                        }
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_weak_title) + " (" + count + ")");
                    break;
            }
            // When no adapter was built this passes null, and the list shows no rows.
            this.listView.setAdapter(this.adapter);
        }
    }

    /**
     * One kind-2 row per entry, in the list's own order.
     */
    private void buildAdapter(ArrayList<Entry> entries) {
        ArrayList rows = new ArrayList();
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            rows.add(new ListItem(2, entries.get(i)));
        }
        this.adapter = new EntryAdapter(this, rows);
    }

    /**
     * Each group adds one header row and then its entries: groups of 3 and 2 entries give 1 + 3 +
     * 1 + 2 = 7 rows.
     */
    private void buildGroupedAdapter(List<Map.Entry<String, ArrayList<Entry>>> grouped) {
        ArrayList rows = new ArrayList();
        for (Map.Entry<String, ArrayList<Entry>> section : grouped) {
            ArrayList<Entry> entries = section.getValue();
            rows.add(new ListItem(1, new SectionHeader(entries.size(), section.getKey())));
            for (Entry entry : entries) {
                rows.add(new ListItem(2, entry));
            }
        }
        this.adapter = new EntryAdapter(this, rows);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins for the label and header are reapplied through BaseActivity.setMargins after
        // each configuration change.
        setMargins(findViewById(R.id.dashboard_label));
        setMargins(findViewById(R.id.dashboard_header));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with result 6000 recreates the activity, which rebuilds the screen from
        // the current EntryStore lists.
        if (resultCode == 6000) {
            ActivityCompat.recreate(this);
        }
    }
}
