package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView laid out as a grid: as many columns of android:columnWidth (96dp when not set)
 * plus the margin as fit its width, at most the item count.
 */
public class GridRecyclerView extends RecyclerView {

    private final GridLayoutManager grid;
    private final int columnWidth;
    private int count;
    private int margin;

    public GridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.columnWidth});
        columnWidth = a.getDimensionPixelSize(0, (int) (96 * context.getResources().getDisplayMetrics().density));
        a.recycle();
        grid = new GridLayoutManager(context, 1);
        setLayoutManager(grid);
    }

    public void setMarginAndCount(int count, int margin) {
        this.count = count;
        this.margin = margin;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int spans = Math.max(1, Math.min(Math.max(1, count), width / (columnWidth + margin)));
        if (grid.getSpanCount() != spans) {
            grid.setSpanCount(spans);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
