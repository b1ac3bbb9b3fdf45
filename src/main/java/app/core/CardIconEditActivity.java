/*
 * Lets the user pick a style and a color for a card icon, with a live preview, and hands the
 * choice back to the caller. loadContentViews reads style, color and title from the launching
 * intent, builds the first selection through IconFactory, and binds two grids to StyleAdapter and
 * ColorAdapter, which are both given this activity as an OnIconSelectedListener. Each selection
 * callback rebuilds the icon with one attribute changed and the other two kept, then refreshes the
 * preview. The Done item, the home button and the back key all leave through returnResult.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class CardIconEditActivity extends BaseActivity implements OnIconSelectedListener {

    private ImageView previewImage;
    private IconFactory iconProvider;
    private IconFactory.Icon selection;

    private StyleAdapter styleAdapter;
    private ColorAdapter colorAdapter;

    @Override
    protected int getContentView() {

        return R.layout.activity_card_icon_edit;
    }

    @Override
    protected void loadContentViews() {

        final Intent intent = getIntent();

        // With no launching intent the method stops here, so no provider, adapters, selection or
        // grid bindings are created.
        if (intent == null) {

            return;
        }

        this.iconProvider = new IconFactory(this);
        this.styleAdapter = new StyleAdapter(this, this, this.iconProvider);
        this.colorAdapter = new ColorAdapter(this, this);

        // The starting icon comes from the caller's extras; an extra that is absent reaches create
        // as null.
        this.selection = this.iconProvider.create(
                intent.getStringExtra("style"),
                intent.getStringExtra("color"),
                intent.getStringExtra("title"));

        this.previewImage = findViewById(R.id.previewImage);
        this.previewImage.setImageDrawable(selection.drawable);

        // One decoration instance, sized from the item width and height dimensions, is shared by
        // the style grid and the color grid.
        final SpacingDecoration decoration = new SpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.card_icon_item_width),
                getResources().getDimensionPixelSize(R.dimen.card_icon_item_height));

        GridRecyclerView gridView = findViewById(R.id.styleView);
        gridView.addItemDecoration(decoration);
        gridView.setHasFixedSize(true);

        // The grid gets the item count and item width before its adapter is attached, for the same
        // layout math used again for the color grid below.
        gridView.setMarginAndCount(this.styleAdapter.getItemCount(), getResources().getDimensionPixelSize(R.dimen.card_icon_item_width));
        gridView.setAdapter(this.styleAdapter);

        gridView = findViewById(R.id.colorView);
        gridView.addItemDecoration(decoration);
        gridView.setHasFixedSize(true);

        gridView.setMarginAndCount(this.colorAdapter.getItemCount(), getResources().getDimensionPixelSize(R.dimen.card_icon_item_width));
        gridView.setAdapter(this.colorAdapter);
    }

    @Override
    public final void onStyleSelected(final View selectedView) {

        // The tapped view's tag must hold a String style name, or the cast throws
        // ClassCastException; the color and title are carried over unchanged.
        this.selection = this.iconProvider.create(
                (String) selectedView.getTag(),
                this.selection.color,
                this.selection.title);

        this.previewImage.setImageDrawable(this.selection.drawable);
    }

    @Override
    public final void onColorSelected(final View selectedView) {

        this.selection = this.iconProvider.create(
                this.selection.style,
                (String) selectedView.getTag(),
                this.selection.title);

        this.previewImage.setImageDrawable(this.selection.drawable);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.card_icon_edit_action_bar, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {

        super.onConfigurationChanged(configuration);

        // Margins of the preview section are applied again after rotation or another configuration
        // change.
        setMargins(findViewById(R.id.previewSection));
    }

    @Override
    protected String getUpstreamViewName() {

        return "Card Icon Edit View";
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Done and home both return the result; every item, including unknown ones, is reported as
        // handled by returning true.
        switch (item.getItemId()) {

            case R.id.action_done:

                returnResult();
                break;

            case android.R.id.home:

                returnResult();
                break;

            default:
                return true;
        }

        return true;
    }

    /**
     * Sends back all five icon fields, including url and type, which this screen never changes
     * itself. The result is always RESULT_OK, so leaving by any of these paths counts as accepting
     * the current selection.
     */
    private void returnResult() {

        final Intent resultIntent = new Intent();

        resultIntent.putExtra("style", this.selection.style);
        resultIntent.putExtra("color", this.selection.color);
        resultIntent.putExtra("title", this.selection.title);
        resultIntent.putExtra("url", this.selection.url);
        resultIntent.putExtra("type", this.selection.type);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Back is consumed after the result is set. Other keys return false without calling super, so
     * the activity's default key handling does not run for them.
     */
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                returnResult();

                return true;

            default:
                break;
        }

        return false;
    }
}
