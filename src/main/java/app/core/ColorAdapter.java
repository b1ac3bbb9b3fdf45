/*
 * Fills a RecyclerView grid with one plain View per entry of IconFactory.COLORS, sized from the
 * card icon item dimensions. onBindViewHolder tags and paints each view, and a tap hands the view
 * itself to listener.onColorSelected, which can read the colour from its tag.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The colour grid of CardIconEditActivity: one swatch per colour of IconFactory, tagged with the
 * colour string; a tap reports it to the listener.
 */
final class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final OnIconSelectedListener listener;

    ColorAdapter(Context context, OnIconSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.card_icon_item_width),
                context.getResources().getDimensionPixelSize(R.dimen.card_icon_item_height)));
        // Set once per created view, not per bind; the tag set in onBindViewHolder tells the
        // listener which colour a recycled view now shows.
        view.setOnClickListener(v -> listener.onColorSelected(v));
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
        // COLORS entry must be a valid colour string.
        String color = IconFactory.COLORS[position];
        holder.itemView.setTag(color);
        holder.itemView.setBackgroundColor(Color.parseColor(color));
    }

    @Override
    public int getItemCount() {
        return IconFactory.COLORS.length;
    }
}
