/*
 * Feeds a RecyclerView with one ImageView per entry of IconFactory.STYLES, each showing the icon
 * built for that style and tagged with the style's name. Views are sized from dimension resources,
 * and a click hands the view itself to the listener, which reads the style from its tag.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The style grid of CardIconEditActivity: one icon per style of IconFactory, tagged with the
 * style's name; a tap reports it to the listener.
 */
final class StyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final OnIconSelectedListener listener;
    private final IconFactory iconFactory;

    StyleAdapter(Context context, OnIconSelectedListener listener, IconFactory iconFactory) {
        this.context = context;
        this.listener = listener;
        this.iconFactory = iconFactory;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.card_icon_item_width),
                context.getResources().getDimensionPixelSize(R.dimen.card_icon_item_height)));
        // The listener gets the view, not a position; because the tag is reset at each bind, a
        // recycled view reports the style it shows now.
        view.setOnClickListener(v -> listener.onStyleSelected(v));
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String style = IconFactory.STYLES[position];
        holder.itemView.setTag(style);
        ((ImageView) holder.itemView).setImageDrawable(iconFactory.create(style, null, "").drawable);
    }

    @Override
    public int getItemCount() {
        return IconFactory.STYLES.length;
    }
}
