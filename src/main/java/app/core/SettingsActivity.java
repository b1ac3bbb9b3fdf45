package app.core;

/**
 * Settings screen opened from the main screen; its caller hands it nothing, so it shows its title.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.drawer_screen;
    }

    @Override
    protected void loadContentViews() {
        setTitle(R.string.nav_settings);
        ((android.widget.TextView) findViewById(R.id.screen_text)).setText(R.string.nav_settings);
    }

    @Override
    protected String getUpstreamViewName() {
        return "Settings view";
    }
}
