/*
 * Forwards a list item click to the builder's item listener with the controller's dialog host and
 * the clicked position. It then dismisses the host unless the builder's keepOpenOnClick is set.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    private DialogController.DialogBuilder builder;
    private DialogController controller;

    ItemClickListener(DialogController.DialogBuilder builder, DialogController controller) {
        this.builder = builder;
        this.controller = controller;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.builder.itemClickListener.onClick(this.controller.dialogHost, position);
        if (!this.builder.keepOpenOnClick) {
            this.controller.dialogHost.dismiss();
        }
    }
}
