package app.core;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces grid items by an eighth of the item width (left and right) and height (top and bottom).
 */
final class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int horizontal;
    private final int vertical;

    SpacingDecoration(int itemWidth, int itemHeight) {
        this.horizontal = itemWidth / 8;
        this.vertical = itemHeight / 8;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(horizontal, vertical, horizontal, vertical);
    }
}
