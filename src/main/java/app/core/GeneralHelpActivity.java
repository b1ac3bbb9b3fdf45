package app.core;

/**
 * General help screen opened from the main screen; its caller hands it nothing, so it shows its title.
 */
public class GeneralHelpActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.drawer_screen;
    }

    @Override
    protected void loadContentViews() {
        setTitle(R.string.nav_help);
        ((android.widget.TextView) findViewById(R.id.screen_text)).setText(R.string.nav_help);
    }

    @Override
    protected String getUpstreamViewName() {
        return "General help view";
    }
}
