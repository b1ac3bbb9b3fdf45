package app.core;

/**
 * Import screen; the first commit says nothing of its content, so it shows its title and
 * returns RESULT_OK, the one result its caller (NonPremiumSubscriptionActivity) reads.
 */
public class ImportActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.activity_home_titled;
    }

    @Override
    protected void loadContentViews() {
        getSupportActionBar().setTitle(R.string.import_title);
        setResult(RESULT_OK);
    }

    @Override
    protected String getUpstreamViewName() {
        return "Import View";
    }
}
