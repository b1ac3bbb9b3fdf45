/*
 * Deferred refresh of a controller list's up and down indicators. listView is read when run, not
 * at construction, so it reflects whatever list is attached by then.
 */
package app.core;

import android.view.View;

final class ScrollIndicatorUpdater implements Runnable {
    private DialogController controller;
    private View upView;
    private View downView;

    ScrollIndicatorUpdater(DialogController controller, View upView, View downView) {
        this.controller = controller;
        this.upView = upView;
        this.downView = downView;
    }

    @Override
    public final void run() {
        DialogController.updateScrollIndicators(this.controller.listView, this.upView, this.downView);
    }
}
