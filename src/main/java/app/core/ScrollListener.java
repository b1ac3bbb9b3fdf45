/*
 * Refreshes the up and down indicators on every list scroll callback. It also offers two static
 * argument checks that throw with a descriptive message or return normally.
 */
package app.core;

import android.view.View;
import android.widget.AbsListView;

public final class ScrollListener implements AbsListView.OnScrollListener {
    private View upView;
    private View downView;
    private DialogController controller;

    ScrollListener(DialogController controller, View upView, View downView) {
        this.controller = controller;
        this.upView = upView;
        this.downView = downView;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        DialogController.updateScrollIndicators(view, this.upView, this.downView);
    }

    ScrollListener() {
    }

    /**
     * The key is checked first, so a pair with both null reports "null key in entry: null=null".
     */
    public static void checkEntry(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("null key in entry: null=".concat(String.valueOf(value)));
        } else if (value == null) {
            throw new NullPointerException("null value in entry: " + key + "=null");
        }
    }

    /**
     * Zero passes. For example, (-3, "count") throws "count cannot be negative but was: -3".
     * Returning the value lets the check wrap an argument inline.
     */
    public static int requireNonNegative(int value, String message) {
        if (value < 0) {
            throw new IllegalArgumentException(message + " cannot be negative but was: " + value);
        }
        return value;
    }

}
