package app.core;

/**
 * Redeem voucher screen opened from the main screen; its caller hands it nothing, so it shows its title.
 */
public class RedeemVoucherActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.drawer_screen;
    }

    @Override
    protected void loadContentViews() {
        setTitle(R.string.nav_redeem_voucher);
        ((android.widget.TextView) findViewById(R.id.screen_text)).setText(R.string.nav_redeem_voucher);
    }

    @Override
    protected String getUpstreamViewName() {
        return "Redeem voucher view";
    }
}
