/*
 * Fills the titled home layout with only the find-devices title in the action bar; the screen
 * loads no data and handles no input.
 */
package app.core;

/**
 * Find devices screen: it shows its title.
 */
public class FindDevicesActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.activity_home_titled;
    }

    @Override
    protected void loadContentViews() {
        getSupportActionBar().setTitle(R.string.find_devices_title);
    }

    @Override
    protected String getUpstreamViewName() {
        return "Find Devices View";
    }
}
