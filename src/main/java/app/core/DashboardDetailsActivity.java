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

/**
 * Shows the entries of one dashboard category picked by the "strength" extra (0 to 4). Each
 * category shows either a list or an empty-state message, and puts its count in the action bar
 * title.
 */
public class DashboardDetailsActivity extends BaseActivity {

    private EntryAdapter adapter;
    private int strength;
    private ListView listView;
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
     * Header row of one group in the grouped view. count is the number of entries under it; key is
     * kept for the header's show/hide toggle.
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
     * Every call to getView inflates a new row, so a holder and its listeners always belong to
     * exactly one position.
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
            // items is the same list handed to super, so both see the same rows.
            return this.items.size();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            IconFactory iconFactory;
            Drawable iconDrawable;
            EntryHolder holder;
            SectionHolder holder2;
            SectionHeader section;
            ListItem item = this.items.get(position);
            // A null item or an unknown kind returns convertView unchanged, which may itself be
            // null.
            if (item == null) {
                view = convertView;
            } else {
                if (item.kind == 2) {
                    view = this.inflater.inflate(R.layout.item_dashboard_entry, null);
                    Entry entry = (Entry) item.payload;
                    // A deleted entry gets the inflated layout with no holder, text or listener,
                    // so its row stays blank.
                    if (entry.isDeleted()) {
                        return view;
                    } else {
                        holder = new EntryHolder();
                        holder.iconView = (ImageView) view.findViewById(R.id.dashboard_entry_icon);
                        holder.serviceLabel = (TextView) view.findViewById(R.id.dashboard_entry_service);
                        holder.serviceLabel.setTextColor(ContextCompat.getColor(this.context, R.color.dashboard_dark));
                        holder.detailButton = (ImageView) view.findViewById(R.id.dashboard_detail_button);
                        // onClick finds this holder through the button's parent, so the detail
                        // button must sit directly in the row's RelativeLayout.
                        view.setTag(holder);
                        iconFactory = new IconFactory(this.context);
                        iconDrawable = iconFactory.create(entry.getStyle(), entry.getColor(), entry.getService()).drawable;
                        holder.iconView.setImageDrawable(iconDrawable);
                        holder.serviceLabel.setText(entry.getService());
                        holder.entryId = entry.getId();
                        if (Build.VERSION.SDK_INT >= 21) {
                            // The name carries the position so each row's icon has its own
                            // shared-element name; transition names exist only from API 21.
                            holder.iconView.setTransitionName("share" + String.valueOf(position));
                        }
                        holder.detailButton.setOnClickListener(this);
                    }
                } else if (item.kind == 1) {
                    section = (SectionHeader) item.payload;
                    view = this.inflater.inflate(R.layout.item_dashboard_group, null);
                    holder2 = new SectionHolder();
                    holder2.label = (TextView) view.findViewById(R.id.dashboard_label);
                    holder2.keyField = (MaskedTextView) view.findViewById(R.id.dashboard_key);
                    holder2.toggleIcon = (ImageView) view.findViewById(R.id.dashboard_key_toggle);
                    view.setTag(holder2);
                    holder2.label.setText(section.count + " " + DashboardDetailsActivity.this.getResources().getString(R.string.dashboard_group_label));
                    // The header starts masked with placeholder text; the real key lives only in
                    // keyValue until revealed.
                    holder2.keyField.setText("........");
                    holder2.keyField.holder.editText.setInputType(129);
                    holder2.keyValue = section.key;
                    holder2.toggleIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            boolean z = true;
                            SectionHolder holder = (SectionHolder) ((RelativeLayout) v.getParent()).getTag();
                            // The current state is read back from the input-type bits rather than
                            // kept in a flag: all 144 bits set means the key is showing.
                            if ((holder.keyField.holder.editText.getInputType() & 144) != 144) {
                                z = false;
                            }
                            if (z) {
                                holder.keyField.setText("........");
                                holder.keyField.holder.editText.setInputType(129);
                                holder.toggleIcon.setImageResource(R.drawable.visibility);
                                return;
                            }
                            // holder2 is the holder captured when this row was built, so this
                            // reveals that row's own key.
                            holder.keyField.setText(holder2.keyValue);
                            FieldLayout.Holder mask = holder.keyField.holder;
                            mask.editText.setInputType(131217);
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
            String str = "";
            // The row is found through the button's parent tag; selectedId keeps the chosen entry
            // on the activity.
            EntryHolder holder = (EntryHolder) ((RelativeLayout) v.getParent()).getTag();
            Intent intent = new Intent(DashboardDetailsActivity.this, EntryDetailActivity.class);
            DashboardDetailsActivity.this.selectedId = holder.entryId;
            intent.putExtra("uuid", DashboardDetailsActivity.this.selectedId);
            intent.putExtra("isfavorite", ResultReceiver.isFavorite(DashboardDetailsActivity.this.selectedId));
            // Before API 21 str stays "", so no transition name extra is sent and the options get
            // an empty name.
            if (Build.VERSION.SDK_INT >= 21) {
                str = holder.iconView.getTransitionName();
                intent.putExtra("transitionname", str);
            }
            // Request code 10002; only result code 6000 from the detail screen causes a refresh.
            ActivityCompat.startActivityForResult(DashboardDetailsActivity.this, intent, 10002, ActivityOptionsCompat.makeSceneTransitionAnimation(DashboardDetailsActivity.this, holder.iconView, str).toBundle());
        }
    }

    static final class EntryHolder {
        ImageView detailButton;
        ImageView iconView;
        String entryId;
        TextView serviceLabel;
    }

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
        Intent intent = getIntent();
        if (intent != null) {
            int count;
            // A missing extra falls back to 0.
            this.strength = intent.getIntExtra("strength", 0);
            this.listView = (ListView) findViewById(R.id.dashboard_list);
            // A value outside 0 to 4 matches no case, leaving adapter null and the title
            // unchanged.
            switch (this.strength) {
                case 0:
                    ArrayList<Entry> list = EntryStore.all;
                    count = 0;
                    // A null list leaves header, adapter and message untouched and only shows a
                    // count of 0.
                    if (list != null) {
                        count = list.size();
                        if (list.size() > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_all));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_all);
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(R.string.dashboard_all_header);
                            buildAdapter(list);
                        } else {
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_empty);
                            TextView textView = (TextView) findViewById(R.id.dashboard_header_title);
                            textView.setText(R.string.dashboard_empty_header);
                            textView.setTextColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            textView.setTypeface(null, 1);
                            TextView textView2 = (TextView) findViewById(R.id.dashboard_empty_text);
                            textView2.setText(R.string.dashboard_all_empty);
                            textView2.setVisibility(0);
                            // Visibility 8 is GONE, so the hidden view also gives up its space; 0
                            // above is VISIBLE.
                            findViewById(R.id.dashboard_label).setVisibility(8);
                        }
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_all_title) + " (" + count + ")");
                    break;
                case 1:
                    ArrayList<Entry> list2 = EntryStore.shared;
                    count = 0;
                    if (list2 != null) {
                        count = list2.size();
                        if (list2.size() > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_green));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_shared);
                            String format = getResources().getString(R.string.dashboard_shared_header, "KEY");
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(format);
                            buildAdapter(list2);
                        } else {
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_empty);
                            TextView textView3 = (TextView) findViewById(R.id.dashboard_header_title);
                            textView3.setText(R.string.dashboard_empty_header);
                            textView3.setTextColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            textView3.setTypeface(null, 1);
                            TextView textView4 = (TextView) findViewById(R.id.dashboard_empty_text);
                            textView4.setText(R.string.dashboard_shared_empty);
                            textView4.setVisibility(0);
                            findViewById(R.id.dashboard_label).setVisibility(8);
                        }
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_shared_title) + " (" + count + ")");
                    break;
                case 2:
                    ArrayList<Entry> list3 = EntryStore.expired;
                    count = 0;
                    if (list3 != null) {
                        count = list3.size();
                        if (list3.size() > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_expired));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_expired);
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(R.string.dashboard_expired_header);
                            buildAdapter(list3);
                        } else {
                            // The empty state for expired entries differs from the others: it also
                            // recolours the background and shows an HTML message in its own view.
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_green));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_expired_none);
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(R.string.dashboard_expired_empty);
                            findViewById(R.id.dashboard_label).setVisibility(8);
                            TextView textView5 = (TextView) findViewById(R.id.dashboard_expired_text);
                            textView5.setVisibility(0);
                            String format2 = String.format(getResources().getString(R.string.dashboard_expired_info), new Object[]{"KEY"});
                            // fromHtml with a flags argument exists only from API 24; older
                            // versions need the one-argument form.
                            if (Build.VERSION.SDK_INT >= 24) {
                                textView5.setText(Html.fromHtml(format2, 0));
                            } else {
                                textView5.setText(Html.fromHtml(format2));
                            }
                        }
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_expired_title) + " (" + count + ")");
                    break;
                case 3:
                    LinkedList linkedList;
                    AbstractMap map = EntryStore.grouped;
                    // The title count comes from the "reused" extra, not from the map. The map
                    // only decides whether the list is built, and a null map shows 0 whatever the
                    // extra says.
                    int intExtra = intent.getIntExtra("reused", 0);
                    if (map != null) {
                        count = intExtra;
                        if (intExtra > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_reused));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_reused);
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(R.string.dashboard_reused_header);
                            // The map's entries are copied into a list so the groups can be
                            // sorted, largest group first.
                            linkedList = new LinkedList(map.entrySet());
                            Collections.sort(linkedList, new CountComparator());
                            buildGroupedAdapter(linkedList);
                        } else {
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_empty);
                            TextView textView6 = (TextView) findViewById(R.id.dashboard_header_title);
                            textView6.setText(R.string.dashboard_empty_header);
                            textView6.setTextColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            textView6.setTypeface(null, 1);
                            TextView textView7 = (TextView) findViewById(R.id.dashboard_empty_text);
                            textView7.setText(R.string.dashboard_reused_empty);
                            textView7.setVisibility(0);
                            findViewById(R.id.dashboard_label).setVisibility(8);
                        }
                    } else {
                        count = 0;
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_reused_title) + " (" + count + ")");
                    break;
                case 4:
                    ArrayList<Entry> list4 = EntryStore.weak;
                    count = 0;
                    if (list4 != null) {
                        count = list4.size();
                        if (list4.size() > 0) {
                            findViewById(R.id.dashboard_header).setBackgroundColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_weak);
                            String format3 = getResources().getString(R.string.dashboard_weak_header, "KEY");
                            ((TextView) findViewById(R.id.dashboard_header_title)).setText(format3);
                            buildAdapter(list4);
                        } else {
                            ((ImageView) findViewById(R.id.dashboard_header_image)).setImageResource(R.drawable.dashboard_empty);
                            TextView textView8 = (TextView) findViewById(R.id.dashboard_header_title);
                            textView8.setText(R.string.dashboard_empty_header);
                            textView8.setTextColor(ContextCompat.getColor(this, R.color.dashboard_dark));
                            textView8.setTypeface(null, 1);
                            TextView textView9 = (TextView) findViewById(R.id.dashboard_empty_text);
                            textView9.setText(R.string.dashboard_weak_empty);
                            textView9.setVisibility(0);
                            findViewById(R.id.dashboard_label).setVisibility(8);
                        }
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_weak_title) + " (" + count + ")");
                    break;
            }
            // Set once after the switch, so each branch only builds the adapter. It is null for
            // empty, null or unknown categories.
            this.listView.setAdapter(this.adapter);
        }
    }

    /**
     * One entry row per entry, in the list's order.
     */
    private void buildAdapter(ArrayList<Entry> entries) {
        ArrayList arrayList = new ArrayList();
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            arrayList.add(new ListItem(2, entries.get(i)));
        }
        this.adapter = new EntryAdapter(this, arrayList);
    }

    /**
     * Each group gives a header followed by its entries. Groups of 3 and 2 give 7 rows: H E E E H
     * E E.
     */
    private void buildGroupedAdapter(List<Map.Entry<String, ArrayList<Entry>>> grouped) {
        ArrayList arrayList = new ArrayList();
        for (Map.Entry<String, ArrayList<Entry>> section : grouped) {
            ArrayList<Entry> entries = section.getValue();
            arrayList.add(new ListItem(1, new SectionHeader(entries.size(), section.getKey())));
            for (Entry entry : entries) {
                arrayList.add(new ListItem(2, entry));
            }
        }
        this.adapter = new EntryAdapter(this, arrayList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins of these two views are reapplied whenever the configuration changes.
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
        // Any other result, including a cancel, leaves the list as it is.
        if (resultCode == 6000) {
            ActivityCompat.recreate(this);
        }
    }
}
