package app.core;

/**
 * Upgrade screen opened from the main screen; its caller hands it nothing, so it shows its title.
 */
public class UpgradeActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.drawer_screen;
    }

    @Override
    protected void loadContentViews() {
        setTitle(R.string.nav_upgrade);
        ((android.widget.TextView) findViewById(R.id.screen_text)).setText(R.string.nav_upgrade);
    }

    @Override
    protected String getUpstreamViewName() {
        return "Upgrade view";
    }
}
