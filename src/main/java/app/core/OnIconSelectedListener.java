package app.core;

import android.view.View;

/**
 * Taps in the style and colour grids of CardIconEditActivity; the tapped view's tag names the
 * style or the colour.
 */
public interface OnIconSelectedListener {

    void onStyleSelected(View selectedView);

    void onColorSelected(View selectedView);
}
