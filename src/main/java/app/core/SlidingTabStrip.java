/*
 * Shows a horizontally scrolling row of tab labels for a ViewPager and underlines the selected
 * one. setViewPager builds one TextView per adapter page using the text size and layout mode
 * already set, so those setters must run before it. A tap sets the pager's current item, then
 * notifies the tab click listener. The selected field, seeded from the pager and updated by a
 * page-change listener, chooses which child dispatchDraw underlines and which colour it uses.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's tab row: one TextView per pager page (its title), the selected one underlined
 * in the indicator colour; a tap selects the page.
 */
public class SlidingTabStrip extends HorizontalScrollView {
    final LinearLayout tabContainer;
    private final Paint indicatorPaint = new Paint();
    /**
     * Colours are picked by tab index in turn; the default is a single opaque white.
     */
    private int[] indicatorColors = {0xFFFFFFFF};
    private int textSize;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private MainActivity.TabClickListener tabClickListener;
    private int selected;

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabContainer = new LinearLayout(context);
        // The container fills the viewport, so evenly distributed tabs span the whole width.
        addView(tabContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTabTextSize(int size) {
        textSize = size;
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setTabClickListener(MainActivity.TabClickListener listener) {
        tabClickListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        tabContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp in pixels: at density 2.0 each side gets 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(0xFFFFFFFF);
            tab.setPadding(padding, padding, padding, padding);
            // A size of 0 or less keeps the TextView's default; any other value is taken as raw
            // pixels.
            if (textSize > 0) tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Evenly distributed tabs get width 0 and weight 1, so they share the row equally;
            // otherwise each tab wraps its text.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tab.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                    if (tabClickListener != null) tabClickListener.onTabClick(position);
                }
            });
            tabContainer.addView(tab, params);
        }
        selected = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected = position;
                invalidate();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = tabContainer.getChildAt(selected);
        if (tab != null) {
            // The index wraps around the colour array: with two colours, tab 3 uses colour 1.
            indicatorPaint.setColor(indicatorColors[selected % indicatorColors.length]);
            // A 3 dp bar along the bottom edge, spanning the tab's left to right; getChildAt gives
            // null for an index with no tab, which skips drawing.
            float height = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
