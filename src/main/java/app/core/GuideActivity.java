/*
 * Shows the onboarding pager, whose pages and count come from GuidePages, with a page indicator
 * tinted in the highlight color. When the user is logged in, the toolbar shows only the logo;
 * otherwise the action bar is hidden. The continue button shows only on the last page and only for
 * a logged-in user. Pressing it stores the guide as seen, opens the home screen and closes this
 * one.
 */
package app.core;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class GuideActivity extends BaseActivity {
    private Button continueButton;
    private ViewPager pager;
    private GuidePagerAdapter pagerAdapter;

    public String getUpstreamViewName() {
        return null;
    }

    public int getContentView() {
        return R.layout.activity_guide;
    }

    public void loadContentViews() {
        // Login state is read once here, so logging in or out while the screen is open does not
        // change the toolbar.
        if (AccountManager.getInstance().isLoggedIn()) {
            this.getSupportActionBar().show();
            this.findViewById(R.id.toolbar_back).setVisibility(View.GONE);
            this.findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
            this.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
        } else {
            this.getSupportActionBar().hide();
            this.findViewById(R.id.layout_default).setVisibility(View.GONE);
        }

        this.pager = this.findViewById(R.id.view_pager_guide);
        this.continueButton = this.findViewById(R.id.btn_guide_continue);
        this.pagerAdapter = new GuideActivity.GuidePagerAdapter(this.getSupportFragmentManager());
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public final void onPageScrollStateChanged(final int state) {
            }

            public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            final public void onPageSelected(final int position) {
                // Checked on every page change, so swiping back from the last page hides the
                // button again. INVISIBLE keeps the button's space in the layout.
                if (position == GuideActivity.this.pagerAdapter.getCount() - 1 && AccountManager.getInstance().isLoggedIn()) {
                    GuideActivity.this.continueButton.setVisibility(View.VISIBLE);
                } else {
                    GuideActivity.this.continueButton.setVisibility(View.INVISIBLE);
                }

            }
        });
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            final public void onClick(final View v) {
                Prefs.put("user_guide", "seen");
                GuideActivity.this.startActivity(new Intent(GuideActivity.this, HomeActivity.class));
                GuideActivity.this.finish();
            }
        });
        final PageIndicator indicator = this.findViewById(R.id.page_indicator);
        indicator.setViewPager(this.pager);
        indicator.setFillColor(ContextCompat.getColor(this, R.color.brand_highlight));
    }

    final class GuidePagerAdapter extends FragmentPagerAdapter {
        final private GuideActivity guide;

        public GuidePagerAdapter(final FragmentManager fm) {
            super(fm);
            this.guide = GuideActivity.this;
        }

        /**
         * Each position goes straight to GuidePages.get, so the adapter keeps no pages of its own.
         */
        final public BaseFragment getItem(final int i) {
            return GuidePages.get(i);
        }

        final public int getCount() {
            return GuidePages.count();
        }
    }
}
