package app.core;

/**
 * Promotion screen the main screen opens when PromotionHelper.shouldShowPromotion(); its caller
 * hands it nothing, so it shows its title, and records that the promotion was shown.
 */
public class OnboardingActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.drawer_screen;
    }

    @Override
    protected void loadContentViews() {
        setTitle(R.string.nav_onboarding);
        PromotionHelper.markPromotionShown();
        ((android.widget.TextView) findViewById(R.id.screen_text)).setText(R.string.nav_onboarding);
    }

    @Override
    protected String getUpstreamViewName() {
        return "Onboarding view";
    }
}
